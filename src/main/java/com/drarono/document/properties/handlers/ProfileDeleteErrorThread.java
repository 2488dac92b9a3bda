/*
 * Shows the user an error for a failed profile document deletion, built from the document's dialog
 * title and the caught error.
 */
package com.drarono.document.properties.handlers;

import com.drarono.document.properties.api.IDocInfo;
import com.drarono.document.properties.info.Util;
import com.drarono.document.properties.messages.Messages;

class ProfileDeleteErrorThread extends Thread {
	final ProfileDeleteJob job;
	private final IDocInfo selectedDoc;
	private final Throwable error;
	
	ProfileDeleteErrorThread(ProfileDeleteJob job, IDocInfo selectedDoc, Throwable error) {
		this.job = job;
		this.selectedDoc = selectedDoc;
		this.error = error;
	}
	
	/**
	 * ProfileDeleteJob passes this to Display.asyncExec, so the dialog opens on the UI thread and
	 * not in the Notes job.
	 */
	@Override
	public void run() {
		Util.errorDialog(Messages.get(Messages.ERR_DOC_DELETE, this.selectedDoc.getDialogTitle()), this.error);
	}
}
