/*
 * Deletes one profile document in a background Notes session job and reports the outcome through
 * the job status. The document is opened from the selected item's URL and removed permanently. On
 * any exception, an error dialog is queued on the UI thread and the job returns CANCEL_STATUS,
 * which deleteProfileDoc reads as failure.
 */
package com.drarono.document.properties.handlers;

import com.ibm.notes.java.api.util.NotesSessionJob;
import com.drarono.document.properties.Activator;
import com.drarono.document.properties.api.IDocInfo;
import com.drarono.document.properties.info.Util;
import com.drarono.document.properties.messages.Messages;

import java.util.logging.Level;

import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;

class ProfileDeleteJob extends NotesSessionJob {

	private final IDocInfo selectedDoc;
	private final Shell shell;
	
	ProfileDeleteJob(String name, IDocInfo selectedDoc, Shell shell) {
		super(name);
		this.selectedDoc = selectedDoc;
		this.shell = shell;
	}
	
	@Override
	protected IStatus runInNotesThread(Session notesSession, IProgressMonitor monitor) throws NotesException {
		Document doc = null;
		Exception error = null;
		try {
			// If the URL opens no document, nothing is removed and the job still ends with
			// OK_STATUS.
			doc = Util.openDoc(notesSession, this.selectedDoc.getUrl());
			if(doc != null) {
				doc.removePermanently(true);
			}
		} catch (Exception e) {
			error = e;
		} finally {
			try {
				doc.recycle();
			} catch (Exception e) {
			}
		}
		if(error != null) {
			ProfileDeleteErrorThread errorThread = new ProfileDeleteErrorThread(this, this.selectedDoc, error);
			try {
				// The dialog is queued rather than shown here because this method runs on the
				// Notes thread, not the display thread.
				this.shell.getDisplay().asyncExec(errorThread);
			} catch (Exception e) {
				Activator.getLogger().log(Level.WARNING, Messages.get(Messages.ERR_DISPLAY_DIALOG), e);
			}
			return Status.CANCEL_STATUS;
		}
		return Status.OK_STATUS;
	}
	
}
