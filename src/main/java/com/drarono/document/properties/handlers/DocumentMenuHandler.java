/*
 * Opens the document info dialog for the first selected document. execute first drops keyboard
 * triggers whose character is above 0x80 and then hands off to the shared selection logic.
 * processDoc builds the dialog and gets the current UI document before scheduling a Notes session
 * job. That job opens the document with the preferred MIME conversion, loads it and the UI
 * document into the dialog, and passes the opening of the dialog to the display thread.
 */
package com.drarono.document.properties.handlers;

import com.ibm.notes.java.api.util.NotesSessionJob;
import com.ibm.notes.java.ui.documents.NotesUIDocument;
import com.drarono.document.properties.Activator;
import com.drarono.document.properties.Prefs;
import com.drarono.document.properties.api.IDocumentDialog;
import com.drarono.document.properties.info.Util;
import com.drarono.document.properties.messages.Messages;

import java.util.List;
import java.util.logging.Level;

import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class DocumentMenuHandler extends AbstractDocumentMenuHandler implements IWorkbenchWindowActionDelegate
{
	/**
	 * Required by the window action delegate interface; shell and window come from execute or
	 * setActivePart instead.
	 */
	public void init(IWorkbenchWindow window)
	{
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// ignore key-press triggers whose character is above 0x80
		try
		{
			// Triggers that are not SWT events skip the character check.
			if (event.getTrigger() instanceof Event)
			{
				Event ev = (Event)event.getTrigger();
				// For example, a trigger character of 0xE9 is above 0x80, so the command does
				// nothing, while 0x41 continues to super.execute.
				if (ev.character > 0x80)
				{
					return null;
				}
			}
		}
		catch (Exception e)
		{
			// Don't really care if this check fails somehow
		}
		
		return super.execute(event);
	}

	@Override
	protected void processDoc(final Shell shell, final List<String> stUrls)
	{
		// The dialog and the UI document are obtained before the job is scheduled, and the job
		// reads them through final variables.
		final IDocumentDialog dialog = Activator.getDefault().getDialogFactory().createDocumentInfoDialog(shell, window);
		// Only the first URL is shown; displayDocInfo calls processDoc only with a non-empty list.
		final String url = stUrls.get(0);
		final NotesUIDocument uidoc = Util.getUiDoc();
		
		// pop up dialog window. Run in own thread

		NotesSessionJob job = new NotesSessionJob("doc info dialog") {

			@Override
			protected IStatus runInNotesThread(Session s, IProgressMonitor monitor) throws NotesException
			{
				boolean oldCM = s.isConvertMime();
				s.setConvertMime(Prefs.isConvertMime());
				Document doc = null;
				try
				{
					doc = Util.openDoc(s, url);
					dialog.setDocument(doc, uidoc);
				}
				catch (Exception e)
				{
					dialog.setException(e);
				}
				finally
				{
					// The MIME restore and the recycle share one try, so if doc is still null
					// after a failed open, the resulting NullPointerException is swallowed after
					// the setting has already been restored.
					try
					{
						s.setConvertMime(oldCM);
						doc.recycle();
					}
					catch (Exception ee)
					{

					}
				}
				
				// Open dialog in UI thread
				Thread t = new Thread() {
					@Override
					public void run()
					{
						// A recorded exception leads to a warning instead of the dialog; with no
						// exception, the dialog opens.
						boolean bWarned = Util.warnAboutDocOpenErrors(url, dialog.getException());

						// Finally, open (if not warned) in the SWT thread
						if (!bWarned)
						{
							dialog.open();
						}
					}
				};

				try
				{
					// The dialog must be opened on its display thread, so opening is queued there
					// with asyncExec; failures are only logged.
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
