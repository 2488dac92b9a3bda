/*
 * Stores the first selected document as a snapshot for a later compare. processDoc schedules a
 * Notes session job that opens the document, builds its DocInfo and saves it in the plugin's
 * shared previous-document slot. The job then asks the display thread to refresh the
 * compare-with-previous command so that its label and enabled state reflect the new document.
 * Errors from opening or reading the document go to warnAboutDocOpenErrors, and in that case
 * nothing is stored.
 */
package com.drarono.document.properties.handlers;

import com.ibm.notes.java.api.util.NotesSessionJob;
import com.drarono.document.properties.Activator;
import com.drarono.document.properties.api.IDocInfo;
import com.drarono.document.properties.info.DocInfo;
import com.drarono.document.properties.info.Util;

import java.util.List;
import java.util.logging.Level;

import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;

/**
 * Simply loads the selected doc into an IDocInfo, and stores it in an Activator.getDefault()
 * so that we can compare it later
 */
public class CompareLaterMenuHandler extends AbstractDocumentMenuHandler
{
	@Override
	protected void processDoc(final Shell shell, final List<String> stUrls)
	{
		// pop up dialog window. Run in own thread

		if (stUrls != null && stUrls.size() > 0)
		{
			NotesSessionJob job = new NotesSessionJob("doc compare later") {

				@Override
				protected IStatus runInNotesThread(Session session, IProgressMonitor monitor) throws NotesException
				{
					// Only the first URL is used; any other URLs in a multi-selection are ignored.
					String url = stUrls.get(0);

					Document doc = null;
					try
					{
						doc = Util.openDoc(session, url);

						IDocInfo info = new DocInfo(doc, true);
						// The URL is kept so that CompareWithPreviousMenuHandler can open this
						// document again and can reject a compare of the document with itself.
						info.setUrl(url);
						// Errors collected by DocInfo are rethrown so that they take the same
						// warning path as open failures, and setPreviousDoc is skipped.
						if (info.getError() != null)
						{
							throw info.getError();
						}
						
						Activator.getDefault().setPreviousDoc(info);
						
						// Update the graphic buttons on the editor views
						Display.getDefault().asyncExec(new Thread() {
							@Override
							public void run()
							{
								try
								{
									// Refreshing commands touches the workbench UI, so it runs
									// through asyncExec; a failure is only logged at FINE because
									// the document has already been stored.
									ICommandService service = (ICommandService) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(ICommandService.class);
									
									service.refreshElements("com.drarono.document.properties.commands.CompareWithPrevious", null);
								}
								catch (Exception e)
								{
									Activator.getLogger().log(Level.FINE, "Error refreshing commands", e);
								}
							}
						});
					}
					catch (Exception e)
					{
						Util.warnAboutDocOpenErrors(url, e);
					}
					finally
					{
						// Recycling frees the native Notes handle, and recycle errors are ignored
						// because the job is finishing.
						if (doc != null)
						{
							try
							{
								doc.recycle();
							}
							catch (Exception e)
							{
							}
						}
					}
					
					// OK is returned even after a failure, since the error has already been passed
					// to warnAboutDocOpenErrors.
					return Status.OK_STATUS;
				}
			};

			// schedule it for running
			job.schedule();							
		}
	}
}
