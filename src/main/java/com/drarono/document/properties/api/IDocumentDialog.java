package com.drarono.document.properties.api;

import com.ibm.notes.java.ui.documents.NotesUIDocument;

import java.util.List;

import lotus.domino.Document;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** 
 * Allows classes that depend on this plugin to define custom dialogs for display in the extension 
 * points
 */
public interface IDocumentDialog
{
	/**
	 * Opens the dialog box
	 * 
	 * @return the return code
	 * 
	 * @see org.eclipse.jface.window.Window#open()
	 */
	public int open();

	/**
	 * Close the dialog box
	 * 
	 * @return <code>true</code> if the window is (or was already) closed, and <code>false</code> if it is still open
	 */
	public boolean close();

	/**
	 * Returns the dialog's Display
	 */
	public Display getDisplay();

	/**
	 * Returns the dialog's shell
	 */
	public Shell getShell();

	/**
	 * Set any exception that occurred while initializing the dialog or gathering up data
	 */
	public void setException(Exception e);
	
	/**
	 * Get any exception that occurred in the NotesThread while populating the dialog
	 */
	public Exception getException();

	/**
	 * Opens a new document with a list of fields from the passed doc.
	 * 
	 * If doc is not live, and getExcpetion() != null, a warning will be triggered
	 */
	public void setDocument(Document doc, NotesUIDocument uiDoc);

	/**
	 * Opens a new document with a list of fields from the passed IDocInfo object. This can be more flexible than 
	 * a normal set of fields becuase the data can also have colors and/or images 
	 * 
	 * If doc is not live, and getExcpetion() != null, a warning will be triggered
	 */
	public void setDocInfo(IDocInfo docInfo);
	
	/**
	 * Returns any IDocInfo object set in this dialog. Note, it's okay to 
	 * return null here, if that's the desire of the implementation
	 */
	public IDocInfo getDocInfo();

	/**
	 * Returns the url of the doc loaded into the dialog, if any
	 */
	public String getDocUrl();

	/**
	 * Returns a list of any INotesFields selected in the dialog
	 */
	public List<INotesField> getSelectedFields();

	/**
	 * Refreshes the dialog contents, optionally passing it an IDocumentAction, which
	 * the implementor can call before, during, or after refreshing the contents of the dialog
	 */
	public void refreshDialog(IDocumentAction action);
}
