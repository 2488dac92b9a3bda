/*
 * Opens the compare dialog for two documents. processDoc creates the dialog and, when at least two
 * URLs are given, schedules a Notes session job. The job opens both documents with the session's
 * MIME conversion set from preferences, loads them into the dialog and recycles them. Control then
 * passes to the dialog's display thread, which opens the dialog unless warnAboutDocOpenErrors
 * reports a warning for a recorded exception.
 */
package com.drarono.document.properties.handlers;

import com.ibm.notes.java.api.util.NotesSessionJob;
import com.drarono.document.properties.Activator;
import com.drarono.document.properties.Prefs;
import com.drarono.document.properties.api.IDocumentCompareDialog;
import com.drarono.document.properties.info.Util;
import com.drarono.document.properties.messages.Messages;

import java.util.List;
import java.util.logging.Level;

import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;

/**
 * The class that implements the AbstractDocumentMenuHandler abstract class for opening up
 * a doc compare dialog.
 */
public class DocCompareMenuHandler extends AbstractDocumentMenuHandler
{
	@Override
	protected void processDoc(final Shell shell, final List<String> stUrls)
	{
		final IDocumentCompareDialog dialog = Activator.getDefault().getDialogFactory().createDocumentCompareDialog(shell);
		// A compare needs two URLs; with fewer, nothing is scheduled, and any URLs after the
		// second are ignored.
		if (stUrls.size() < 2)
		{
			return;
		}
		
		// pop up dialog window. Run in own thread

		NotesSessionJob job = new NotesSessionJob("doc compare dialog") {

			@Override
			protected IStatus runInNotesThread(Session s, IProgressMonitor monitor) throws NotesException
			{
				// The session's MIME setting is saved here and restored in finally, so the
				// preference applies only while these two documents are read.
				boolean oldCM = s.isConvertMime();
				s.setConvertMime(Prefs.isConvertMime());

				Document doc1 = null;
				Document doc2 = null;
				try
				{
					doc1 = Util.openDoc(s, stUrls.get(0));
					doc2 = Util.openDoc(s, stUrls.get(1));
					
					dialog.setDocuments(doc1, doc2);
				}
				catch (Exception e)
				{
					// The exception is kept on the dialog instead of being thrown, so the display
					// thread can warn about it instead of opening the dialog.
					dialog.setException(e);
				}
				finally
				{
					s.setConvertMime(oldCM);

					// Each document is recycled in its own try, so a failure recycling the first
					// one still lets the second be freed.
					if (doc1 != null)
					{
						try
						{
							doc1.recycle();
						}
						catch (Exception ee)
						{
						}
					}
					if (doc2 != null)
					{
						try
						{
							doc2.recycle();
						}
						catch (Exception ee)
						{
						}
					}					
				}
				
				// Open dialog in UI thread
				Thread t = new Thread() {
					@Override
					public void run()
					{
						boolean bWarned = Util.warnAboutDocOpenErrors(stUrls.get(0), dialog.getException());

						// Finally, open (if not warned) in the SWT thread
						if (!bWarned)
						{
							dialog.open();
						}
					}
				};

				try
				{
					// SWT widgets may only be used on the display thread, so opening goes through
					// asyncExec; the Thread serves only as a Runnable and is never started.
					dialog.getDisplay().asyncExec(t);
				}
				catch (Exception e)
				{
					Activator.getLogger().log(Level.WARNING, Messages.get(Messages.ERR_DISPLAY_DIALOG), e);
				}					
	
				return Status.OK_STATUS;
			}

		};

		// schedule it for running
		job.schedule();		
	}
}
