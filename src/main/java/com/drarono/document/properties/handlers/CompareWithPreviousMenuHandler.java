package com.drarono.document.properties.handlers;

import com.drarono.document.properties.Activator;
import com.drarono.document.properties.api.IDocInfo;
import com.drarono.document.properties.messages.Messages;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

/**
 * Opens an existing doc compare, with the last document to have the "Compare Later"
 * function run against it. If no "compare later" has been run, the menu option is disabled.
 */
public class CompareWithPreviousMenuHandler extends DocCompareMenuHandler implements IElementUpdater
{
	/**
	 * Disabled until a "Compare Later" has stored a document.
	 */
	@Override
	public boolean isEnabled()
	{
		if (Activator.getDefault().getPreviousDoc() == null)
		{
			return false;
		}
		
		return super.isEnabled();
	}
	
	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
		super.selectionChanged(action, selection);

		if (!action.isEnabled())
		{
			return;
		}

		// A null title means nothing is stored, so the action is turned off rather than
		// relabelled.
		String title = getLastDocTitle();
		if (title == null)
		{
			action.setEnabled(false);
		}
		else
		{
			action.setText(Messages.get(Messages.MENU_LABEL_COMPARE_WITH, title));
		}
	}

	@Override
	public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters)
	{
		String title = getLastDocTitle();
		if (title != null)
		{
			element.setText(Messages.get(Messages.MENU_LABEL_COMPARE_WITH, title));
		}
	}

	/**
	 * Returns null when nothing is stored. When the title equals the form name, the modified value
	 * is added to tell documents apart: title "Memo", form "Memo" gives "Memo from " plus
	 * getModified().
	 */
	private String getLastDocTitle()
	{
		String title = null;

		IDocInfo info = Activator.getDefault().getPreviousDoc();
		if (info != null)
		{
			title = info.getTitle();
			if (title.equals(info.getForm()))
			{
				title += " from " + info.getModified();
			}
		}

		return title;
	}

	@Override
	protected void processDoc(Shell shell, List<String> stUrls)
	{
		// Exactly one selected document is required. Anything else does nothing.
		if (stUrls == null || stUrls.size() != 1)
		{
			return;
		}

		IDocInfo info = Activator.getDefault().getPreviousDoc();
		if (info == null)
		{
			return;
		}
		
		// Don't compare the doc to itself
		if (info.getUrl().equals(stUrls.get(0)))
		{
			MessageDialog.openError(shell, Messages.get(Messages.MSG_TITLE_SAME_DOCUMENT), Messages.get(Messages.MSG_SAME_DOCUMENT));
			return;
		}

		// The existing doc we want to compare against will be the first doc, then the selected doc
		stUrls.add(stUrls.get(0));
		stUrls.set(0, info.getUrl());
		
		super.processDoc(shell, stUrls);
	}
}
