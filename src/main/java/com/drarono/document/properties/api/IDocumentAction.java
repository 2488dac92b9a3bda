package com.drarono.document.properties.api;

import lotus.domino.Document;

import org.eclipse.swt.widgets.Shell;

/**
 * Allows implementing classes to carry out specific actions on specific forms within the context of the GUI and an already-opened doc.
 */
public interface IDocumentAction
{
	/**
	 * Carry out this action. May be called in a non-UI thread - please use a
	 * threading utility to create and interact with UI components.
	 */
	public boolean run(Shell shell, Document doc) throws Exception;	
}
