/*
 * Supplies the default dialogs by constructing them directly. The info dialog gets the parent
 * shell and the workbench window, and the compare dialog gets only the shell.
 */
package com.drarono.document.properties.ui;

import com.drarono.document.properties.api.IDialogFactory;
import com.drarono.document.properties.api.IDocumentCompareDialog;
import com.drarono.document.properties.api.IDocumentDialog;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Simple implementation of the dialog factory interface.
 */
public class DefaultDialogFactory implements IDialogFactory {
    /* (non-Javadoc)
     * @see com.drarono.document.properties.api.IDialogFactory#createDocumentInfoDialog(org.eclipse.swt.widgets.Shell, org.eclipse.ui.IWorkbenchWindow)
     */
	   public IDocumentDialog createDocumentInfoDialog(Shell parent, IWorkbenchWindow window) {
        // A new dialog object on each call; nothing is cached or shared between calls.
        return new DocInfoDialog(parent, window);
    }

    /* (non-Javadoc)
     * @see com.drarono.document.properties.api.IDialogFactory#createDocumentCompareDialog(org.eclipse.swt.widgets.Shell)
     */
    public IDocumentCompareDialog createDocumentCompareDialog(Shell parent) {
        // DocCompareDialog owns the CompareDocWrapper sides that delegate their shell, display and
        // exception state back to it.
        return new DocCompareDialog(parent);
    }
}
