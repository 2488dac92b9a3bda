/*
 * Abstract base for one side of the document compare dialog. It reloads one Notes document into a
 * field table and refreshes the other side's table as well. Display, shell and the stored
 * exception all come from the owning DocCompareDialog, while subclasses supply the document state
 * through setDocument and getDocInfo. The table viewer, the other viewer and the title label must
 * all be set before refreshDialog runs, because it uses them without null checks. refreshDialog
 * first opens the document on a Notes thread with a fresh session. It then, after that thread is
 * ended, rebuilds the title, reloads the table and reselects the prior field by name.
 */
package com.drarono.document.properties.ui;

import com.ibm.notes.java.ui.documents.NotesUIDocument;
import com.drarono.document.properties.Prefs;
import com.drarono.document.properties.api.IDocInfo;
import com.drarono.document.properties.api.IDocumentAction;
import com.drarono.document.properties.api.IDocumentDialog;
import com.drarono.document.properties.api.INotesField;
import com.drarono.document.properties.info.FieldInfo;
import com.drarono.document.properties.info.Util;
import com.drarono.document.properties.messages.Messages;

import java.util.ArrayList;
import java.util.List;

import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class CompareDocWrapper implements IDocumentDialog
{
	private DocCompareDialog	parentDialog;
	private TableViewer			viewer;
	private TableViewer			otherViewer;
	private Label				title;

	public CompareDocWrapper(DocCompareDialog dlg)
	{
		parentDialog = dlg;
	}

	public void setTableViewer(TableViewer viewer)
	{
		this.viewer = viewer;
	}

	public void setOtherViewer(TableViewer viewer)
	{
		otherViewer = viewer;
	}

	public void setTitleLabel(Label label)
	{
		title = label;
	}

	public abstract void setDocument(Document doc, NotesUIDocument uidoc);

	public abstract void setDocInfo(IDocInfo info);

	public abstract IDocInfo getDocInfo();

	/**
	 * Does nothing: the owning compare dialog does the opening and closing, and this wrapper only
	 * fills one side of it.
	 */
	public int open()
	{
		return 0;
	}

	public boolean close()
	{
		return false;
	}

	public Display getDisplay()
	{
		return parentDialog.getDisplay();
	}

	public Shell getShell()
	{
		return parentDialog.getShell();
	}

	public void setException(Exception ex)
	{
		parentDialog.setException(ex);
	}

	public Exception getException()
	{
		return parentDialog.getException();
	}

	public String getDocUrl()
	{
		// Null until a subclass has document info, so warnAboutDocOpenErrors may receive a null
		// URL.
		return getDocInfo()==null?null:getDocInfo().getUrl();
	}

	/**
	 * The unchecked cast assumes the viewer's input rows are INotesField objects.
	 */
	@SuppressWarnings("unchecked")
	public List<INotesField> getSelectedFields()
	{
		return ((IStructuredSelection)viewer.getSelection()).toList();
	}

	public void refreshDialog(IDocumentAction docAction)
	{
		Document doc = null;
		Session s = null;
		// Clears any earlier failure on the parent dialog so getException reflects only this
		// refresh.
		setException(null);
		try
		{
			// Every sinitThread must be matched by the stermThread in the finally block, including
			// on the early returns below.
			NotesThread.sinitThread();
			s = NotesFactory.createSession();
			// Applied before the document is opened so the preference decides how MIME items are
			// read.
			s.setConvertMime(Prefs.isConvertMime());
			doc = Util.openDoc(s, getDocInfo());
			if (docAction != null)
			{
				// An action returning false aborts the refresh; the document is recycled and the
				// table keeps its old contents.
				if (!docAction.run(getShell(), doc))
				{
					doc.recycle();
					return;
				}
			}
			// The subclass must capture what it needs here, because the Domino document is
			// recycled right after.
			setDocument(doc, null);
			doc.recycle();
		}
		catch (Exception e)
		{
			try
			{
				if (doc != null)
					doc.recycle();
				doc = null;
			}
			catch (Exception ee)
			{
			}

			// Shows the generic loading-error dialog only when the open-error warning does not
			// handle the failure.
			if (!Util.warnAboutDocOpenErrors(getDocUrl(), e))
				Util.errorDialog(
						Messages.get(Messages.MSG_TITLE_ERR_LOADING_DOC), e);
			return;
		}
		finally
		{
			try
			{
				if (s != null)
					s.recycle();
			}
			catch (Exception e)
			{
			}
			NotesThread.stermThread();
		}
		// This UI update runs only after a successful load and after the Notes thread has been
		// ended.
		try
		{
			IDocInfo docInfo = getDocInfo();
			if (docInfo == null)
			{
				title.setText(Messages.get(Messages.MSG_TITLE_ERR_OPENING_DOC));
			}
			else
			{
				title.setText(Messages.get(Messages.LABEL_DATABASE) + ": " + docInfo.getDbPath() + "\n"
						+ Messages.get(Messages.LABEL_DOCUMENT) + ": " + docInfo.getTitle() + ";  "
						+ Messages.get(Messages.LABEL_MODIFIED) + ": " + docInfo.getModified());
			}

			// The index and the element are saved before setInput replaces the rows, so the same
			// field can be found again by name.
			int selPos = viewer.getTable().getSelectionIndex();
			FieldInfo selFi = (FieldInfo) ((IStructuredSelection)viewer.getSelection()).getFirstElement();
			List data = docInfo==null?new ArrayList<INotesField>():docInfo.getTableFields();

			// Redraw is turned off while the input is swapped so the table is not repainted row by
			// row.
			viewer.getTable().setRedraw(false);
			viewer.setInput(data);
			viewer.refresh();
			viewer.getTable().setRedraw(true);
			viewer.getTable().redraw();
			// The other side is refreshed too, since comparison markings depend on both documents.
			otherViewer.refresh();
			otherViewer.getTable().redraw();
			if (selPos >= 0)
			{
				// reselect the previously selected field by name in the refreshed table
				int maxPos = viewer.getTable().getItemCount() - 1;
				for (int i = 0; i <= maxPos; i++)
				{
					String compStr = viewer.getTable().getItem(i).getText(0);
					// Matches the first row whose first-column text equals the old selection
					// ignoring case; if none matches, selPos keeps the old index.
					if (selFi.getColumnText(0).equalsIgnoreCase(compStr))
					{
						selPos = i;
						break;
					}
				}
				// Clamps an unmatched old index to the last row; for example, old index 7 in a
				// table of 5 rows becomes 4.
				if (selPos > maxPos)
					selPos = maxPos;
				viewer.getTable().setSelection(selPos);
				// Passes the table's new selection back through the viewer so its selection
				// listeners are notified.
				viewer.setSelection(viewer.getSelection());
			}
		}
		catch (Exception e)
		{
			Util.errorDialog(
					Messages.get(Messages.MSG_TITLE_ERR_REFRESH_TABS), e);
		}
	}
}
