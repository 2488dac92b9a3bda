package com.drarono.document.properties.api;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Allows classes that depend on this plugin to define custom dialogs for display in the extension 
 * points
 */
public interface IDialogFactory
{
	/** Create a custom IDocumentDialog, which will be used for display to the plugin user */
	public IDocumentDialog createDocumentInfoDialog(Shell shell, IWorkbenchWindow window);
	
	/** Create a custom IDocumentCompareDialog, which will be used for display to the plugin user */
	public IDocumentCompareDialog createDocumentCompareDialog(Shell shell);
}
