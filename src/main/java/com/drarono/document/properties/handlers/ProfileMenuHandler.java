/*
 * Handles the profile menu command: it collects the profile documents of the database behind the
 * first selected URL, lets the user pick one, then opens or deletes it. Gathering runs in a Notes
 * session job that fills a ProfileSelectDialog, and every dialog step is queued onto the display
 * thread with asyncExec. A ProgressBarDialog appears for large collections and shares an
 * AtomicBoolean with the job, so a cancel stops the walk.
 */
package com.drarono.document.properties.handlers;

import com.ibm.notes.java.api.util.NotesSessionJob;
import com.drarono.document.properties.Activator;
import com.drarono.document.properties.Prefs;
import com.drarono.document.properties.api.IDocInfo;
import com.drarono.document.properties.api.IDocumentDialog;
import com.drarono.document.properties.info.Util;
import com.drarono.document.properties.messages.Messages;
import com.drarono.document.properties.ui.ProfileSelectDialog;
import com.drarono.document.properties.ui.ProgressBarDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class ProfileMenuHandler extends AbstractDocumentMenuHandler {
	
	private ProfileDocCollection docCollection;
	
	/**
	 * The collection is created lazily and then kept, so each run of the handler reuses the same
	 * object, set up again by init.
	 */
	protected ProfileDocCollection getProfileDocCollection() {
		if(this.docCollection == null) {
			this.docCollection = new ProfileDocCollection();
		}
		return this.docCollection;
	}

	@Override
	protected void processDoc(final Shell shell, final List<String> stUrls) {
		
		final ProfileSelectDialog dialog = new ProfileSelectDialog(shell, 
				this.getProfileDocCollection().getProfileDialogTitle(),
				this.getProfileDocCollection().getProfileDialogMessage() );
		
		// Only the first selected URL is used, so the list must hold at least one entry.
		final String url = stUrls.get(0);
		
		//progress bar dialog (if many profile documents are found)
		final ProgressBarDialog progressDialog = new ProgressBarDialog(shell);
		final AtomicBoolean progressBarCancelled = new AtomicBoolean(false);
		progressDialog.setCancelListener(progressBarCancelled);
		
		new NotesSessionJob("profile doc dialog") {

			@Override
			protected IStatus runInNotesThread(Session session, IProgressMonitor monitor) throws NotesException {
				
				try {
					getProfileDocCollection().init(session, url);

					final int count = getProfileDocCollection().getCount();
					if (count > 0) {
						//local databases need more documents than server ones before the progress dialog is shown
						final int minimumNumberThreshold = getProfileDocCollection().isLocalDb() ? 50 : 15;
						if(count > minimumNumberThreshold) {
							this.initProgressDialog(progressDialog, count);
						}
						
						for (Document pDoc = getProfileDocCollection().getFirstDocument(); pDoc != null; pDoc = getProfileDocCollection().getNextDocument()) {
							//add document to dialog (if prefs allow it)
							if (Prefs.showAllProfileDocs()) {
								dialog.addProfileDoc(pDoc);
							} else if(getProfileDocCollection().checkUserName(pDoc)) {
								dialog.addProfileDoc(pDoc);
							}
							
							//abort if user hit cancel
							if(progressBarCancelled.get()) {
								// The cancel check comes after the current document is added, so a
								// cancelled walk keeps that document and skips its tick.
								break;
							}
							
							this.tickProgressDialog(progressDialog);
						}
					}
					
				} catch (Exception ex) {
					// Errors are stored on the dialog instead of thrown, so the UI task below can
					// report them through Util.warnAboutDocOpenErrors.
					dialog.setException(ex);
				} finally {
					// This runs in finally so the Notes objects are released whether the walk
					// finished, broke on cancel or failed.
					getProfileDocCollection().recycle();
				}

				// open the selection dialog on the UI thread
				Thread uiTask = new Thread() {
					public void run() {
						// The progress dialog is closed in every case, even when it never opened
						// because the count stayed at or under the threshold.
						progressDialog.close();
						// Nothing more is shown when warnAboutDocOpenErrors returns true for the
						// stored exception or the user cancelled the progress bar.
						if (!Util.warnAboutDocOpenErrors(url, dialog.getException()) && !progressBarCancelled.get()) {
							if (dialog.getProfileDocCount() == 0) {
								MessageDialog.openError(shell, getProfileDocCollection().getNoProfilesTitle(), getProfileDocCollection().getNoProfilesMessage());
							} else {
								int result = dialog.open();
								// DELETE_CODE routes to deleteProfileDoc, and OK opens the info
								// dialog only when a document is selected; any other result does
								// nothing.
								if (result == ProfileSelectDialog.DELETE_CODE) {
									deleteProfileDoc(shell, dialog.getSelectedDoc());
								} else if (result == Dialog.OK && dialog.getSelectedDoc() != null) {
									openProfileDoc(shell, dialog.getSelectedDoc());
								}
							}
						}
					}
				};
				try {
					dialog.getDisplay().asyncExec(uiTask);
				} catch (Exception e) {
					Activator.getLogger().log(Level.WARNING, Messages.get(Messages.ERR_DISPLAY_DIALOG), e);
				}

				// The job itself reports OK in every case; errors reach the user through the
				// dialog task, not the job status.
				return Status.OK_STATUS;
			}
			
			//private methods for progress bar dialog
			private void initProgressDialog(final ProgressBarDialog progressDialog, final int count) {
				// asyncExec runs tasks in the order they are queued, so this open comes before the
				// tick tasks the loop queues later.
				progressDialog.getDisplay().asyncExec(new Thread() {
                    @Override
					public void run() {
                        try {
                            progressDialog.setText(getProfileDocCollection().getGatheringProfilesTitle(), getProfileDocCollection().getGatheringProfilesMessage());
                            progressDialog.setProgressBarLimits(0, count);
                            progressDialog.open();
                        } catch (Exception e) {
                            Activator.getLogger().log(Level.WARNING, Messages.get(Messages.ERR_DISPLAY_DIALOG), e);
                        }
                    }
                });
			}
			
			private void tickProgressDialog(final ProgressBarDialog progressDialog) {
				progressDialog.getDisplay().asyncExec(new Thread() {
                    @Override
					public void run() {
                        try {
                            progressDialog.tick();
                        } catch (Exception e) {
                            Activator.getLogger().log(Level.WARNING, Messages.get(Messages.ERR_DISPLAY_DIALOG), e);
                        }
                    }
                });
			}
		}.schedule();
	}
	
	public static void openProfileDoc(Shell shell, IDocInfo docInfo) {
		IDocumentDialog infoDialog = Activator.getDefault().getDialogFactory().createDocumentInfoDialog(shell, null);
		infoDialog.setDocInfo(docInfo);
		infoDialog.open();
	}
	
	/**
	 * Returns true only when a profile document was confirmed and the delete job ended with
	 * OK_STATUS. A null or non-profile selection, a declined confirmation, an interrupted wait or
	 * a failed job all give false.
	 */
	public static boolean deleteProfileDoc(Shell shell, IDocInfo selectedDoc) {
		if (selectedDoc == null) {
			return false;
		}
		if (!selectedDoc.isProfile()) {
			return false;
		}
		if (MessageDialog.openConfirm(shell, Messages.get(Messages.MSG_TITLE_CONFIRM_DOC_DELETE), Messages.get(Messages.MSG_CONFIRM_DOC_DELETE, selectedDoc.getDialogTitle()))) {
			ProfileDeleteJob deleteDocJob = new ProfileDeleteJob("profile doc delete", selectedDoc, shell);
			deleteDocJob.schedule();
			//wait for the delete job to finish
			try {
				// When called from the selection task, join blocks the UI thread until the Notes
				// delete job finishes.
				deleteDocJob.join();
			} catch (Exception e) {
				return false;
			}
			if (deleteDocJob.getResult() == Status.OK_STATUS) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
}
