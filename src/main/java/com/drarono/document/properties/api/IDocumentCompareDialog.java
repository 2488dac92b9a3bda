package com.drarono.document.properties.api;

import lotus.domino.Document;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Allows classes that depend on this plugin to define custom dialogs for display in the extension 
 * points
 */
public interface IDocumentCompareDialog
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
	 * Opens a new document compare, with a list of fields from the passed doc and another doc.
	 * 
	 * If doc is not live, and getExcpetion() != null, a warning will be triggered
	 */
	public void setDocuments(Document doc1, Document doc2);
	
	/**
	 * Opens a new document compare, with a list of fields from doc1 and a blank doc
	 * 
	 * If doc is not live, and getExcpetion() != null, a warning will be triggered
	 */
	public void setDocument1(Document doc1);
	
	/**
	 * Opens a new document compare, with a list of fields from doc2 and a blank doc
	 * 
	 * If doc is not live, and getExcpetion() != null, a warning will be triggered
	 */
	public void setDocument2(Document doc2);
}
