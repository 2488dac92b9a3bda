/*
 * Base for menu commands that act on Notes documents, usable both as a command handler and as an
 * object action delegate. Both entry points end in displayDocInfo, which turns the current
 * selection into a list of document URLs by trying several sources in turn, and passes a non-empty
 * list to the subclass's processDoc. The shell, window and selection fields are shared state:
 * setActivePart and selectionChanged fill them before run reads them, while execute fills shell
 * and window from the event and passes the event's selection directly.
 */
package com.drarono.document.properties.handlers;

import com.ibm.notes.java.ui.NotesUIElement;
import com.ibm.notes.java.ui.NotesUIWorkspace;
import com.ibm.notes.java.ui.documents.NotesUIDocument;
import com.ibm.workplace.noteswc.views.NotesView;
import com.drarono.document.properties.info.Util;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * The abstract implementation of a plugin handler class, allowing interactions with Domino objects/doclinks/URL's via the IObject and AbstractHandler
 * interfaces.
 */
public abstract class AbstractDocumentMenuHandler extends AbstractHandler implements IObjectActionDelegate
{
	/**
	 * Set by execute or setActivePart, and passed to processDoc as the parent for any dialog.
	 */
	protected Shell shell;
	protected IWorkbenchWindow window;
	/**
	 * Written only by selectionChanged; execute reads the selection from the event instead.
	 */
	protected ISelection selection;

	@Override
	public boolean isEnabled()
	{
		return super.isEnabled();
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		shell = HandlerUtil.getActiveShell(event);
		window = HandlerUtil.getActiveWorkbenchWindow(event);
		// The menu selection is preferred, and the current selection is the fallback when the
		// event carries no menu selection.
		ISelection selection = HandlerUtil.getActiveMenuSelection(event);
		if (selection == null)
		{
			selection = HandlerUtil.getCurrentSelection(event);
		}

		displayDocInfo(shell, selection);

		return null;
	}

	@Override
	public void setActivePart(IAction action,  IWorkbenchPart targetPart)
	{
		if (targetPart != null && targetPart.getSite() != null)
		{
			shell = targetPart.getSite().getShell();
			window = targetPart.getSite().getWorkbenchWindow();
		}
	}

	@Override
	public void run(IAction action)
	{
		displayDocInfo(shell, selection);
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
		this.selection = selection;
	}

	/**
	 * Tries each URL source in order and stops at the first one that yields any URLs: the
	 * selection, its adaptable items, the workspace's current element, the active part's UI
	 * document or view, and then the gutter view selection. Exceptions from the last three sources
	 * are swallowed so that the next source is still tried.
	 */
	protected void displayDocInfo(Shell shell, ISelection selection)
	{
		List<String> stUrls = Util.convertUrls(selection, false);
		if (stUrls.size() == 0)
		{
			stUrls = Util.convertAdaptableUrls(selection, false);
		}

		if (stUrls.size() == 0)
		{
			try
			{
				NotesUIElement npue = new NotesUIWorkspace().getCurrentElement();
				if (npue != null)
				{
					String url = npue.getUrl();
					// The assignment inside the condition keeps the converted URL; a null result
					// means the URL could not be converted, so nothing is added.
					if ((url = Util.convertUrl(url, false)) != null)
					{
						stUrls.add(url);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		if (stUrls.size() == 0)
		{
			try
			{
				// A part showing an open document adapts to NotesUIDocument, while a view part has
				// no UI document, so its context URL is used instead.
				IWorkbenchPart ewsp = window.getPartService().getActivePart();
				NotesUIDocument uidoc = (NotesUIDocument) ewsp.getAdapter(NotesUIDocument.class);
				if (uidoc != null)
				{
					String url = uidoc.getUrl();
					if ((url = Util.convertUrl(url, false)) != null)
					{
						stUrls.add(url);
					}
				}
				else if (ewsp instanceof NotesView)
				{
					NotesView ew = (NotesView) ewsp;
					String sUrl = ew.getContext().getUrl();
					sUrl = Util.convertUrl(sUrl, false);
					if (sUrl != null)
					{
						stUrls.add(sUrl);
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		if (stUrls.size() == 0)
		{
			try
			{
				// This replaces the list rather than adding to it, because the list is still empty
				// at this point.
				stUrls = Util.convertUrls(Util.getGutterViewSelection(), false);
			}
			catch (Exception e)
			{
			}
		}

		// When no source gave a URL, processDoc is skipped and the selection is converted again
		// with the flag set to true.
		if (stUrls.size() > 0)
		{
			processDoc(shell, stUrls);
		}
		else
		{
			stUrls = Util.convertUrls(selection, true);
		}
	}

	/** Does the work of the method once selection has occurred */
	protected abstract void processDoc(Shell shell, List<String> stUrls);
}
