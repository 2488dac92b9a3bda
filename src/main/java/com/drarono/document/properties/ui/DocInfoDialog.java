/*
 * Shows a non-modal, resizable dialog for one document held as an IDocInfo, with three tabs: a
 * field table with a preview pane, an info text and an attachments text. Content is loaded by
 * refreshDialog, which opens a session on the calling thread, opens the document by the current
 * doc info or by a URL, and passes it through setDocument and setDocInfo. It then either builds
 * the tabs or refills them in place. When the follow-docs check box is on, three listeners write
 * the latest selected document URL into lastSelection under a lock. A background job polls that
 * value every 250 ms and loads a URL once it has stayed the same for two polls. Closing the dialog
 * stops that tracking.
 */
package com.drarono.document.properties.ui;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.notes.java.ui.documents.NotesUIDocument;
import com.ibm.rcp.jface.viewers.AsyncStructuredViewer;
import com.ibm.rcp.swt.events.FocusChangedEvent;
import com.ibm.rcp.swt.events.IFocusChangedListener;
import com.drarono.document.properties.Activator;
import com.drarono.document.properties.Prefs;
import com.drarono.document.properties.api.IDialogAdditions;
import com.drarono.document.properties.api.IDocInfo;
import com.drarono.document.properties.api.IDocumentAction;
import com.drarono.document.properties.api.IDocumentDialog;
import com.drarono.document.properties.api.INotesField;
import com.drarono.document.properties.info.DocInfo;
import com.drarono.document.properties.info.FieldInfo;
import com.drarono.document.properties.info.Util;
import com.drarono.document.properties.messages.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.osgi.framework.Constants;

/**
 * Implements IDocumentDialog so that IDialogAdditions code can read the selected fields and the
 * doc info, report errors and trigger refreshes.
 */
public class DocInfoDialog extends Dialog implements IDocumentDialog {
		
	/**
	 * The shell captured in createDialogArea, used by getShell as its last fallback.
	 */
	private Shell shell;
	private IDocInfo docInfo;
	/**
	 * Set through setException and cleared at the start of every refreshDialog; an error held by
	 * docInfo takes precedence in getException.
	 */
	private Exception error;
	/**
	 * Stays null until createFieldsTab runs; refreshTabs uses that null to decide whether the tabs
	 * still have to be built.
	 */
	private TableViewer fieldTableViewer;

	private CTabFolder tabs;
	private CTabItem fieldsTab;
	private CTabItem filesTab;
	private CTabItem infoTab;
	private IWorkbenchWindow window;
	private ISelectionListener docSelectionListener;
	private Listener focusListener;
	/**
	 * Guards lastSelection, which UI listeners write and the refresh job reads from its own
	 * thread.
	 */
	private Object lastSelectionLock = new Object();
	/**
	 * First URL of the most recent selection, or null when the selection has no URL or tracking
	 * has stopped.
	 */
	private String lastSelection;
	/**
	 * The polling job; it exists only while document tracking is active.
	 */
	private Job refreshJob;
	/**
	 * Viewers that already carry gutterViewListener, so that each one gets it only once and it can
	 * be removed from each one on stop.
	 */
	private Set<AsyncStructuredViewer> gutterViews;
	private IFocusChangedListener gutterViewListener;
	
	public DocInfoDialog(Shell parentShell) {
		this(parentShell, null);
	}
	
	/**
	 * A null window hides the follow-docs check box; setBlockOnOpen(false) makes open return at
	 * once instead of running a modal loop.
	 */
	public DocInfoDialog(Shell parentShell, IWorkbenchWindow window) {
		super(parentShell);
		this.window = window;
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
		setBlockOnOpen(false);
		setDefaultImage(Activator.getDefault().getImage(Activator.ICON_IMAGE));
	}
	
	@Override
	public boolean close() {
		// Cancels the polling job and removes the workbench and display listeners before the shell
		// is disposed.
		stopTrackingDocumentSelections();
		return super.close();
	}
	
	@Override
	public Display getDisplay() {
		// Falls back to the default display when the dialog was created without a parent shell.
		return getParentShell() == null ? Display.getDefault() : getParentShell().getDisplay();
	}
	
	private void setShell(Shell shell) {
		this.shell = shell;
	}
	
	@Override
	public Shell getShell() {
		// Tries the JFace shell first, then the parent shell, then the shell captured in
		// createDialogArea, and throws only when all three are null.
		Shell s = super.getShell();
		if (s == null) {
			s = getParentShell();
		}
		if (s == null) {
			s = this.shell;
		}
		
		if (s == null) {
			throw new RuntimeException(Messages.get(Messages.ERR_NO_SHELL));
		} else {
			return s;
		}
	}
	
	@Override
	public void setException(Exception e) {
		error = e;
	}
	
	@Override
	public Exception getException() {
		// An error recorded inside the doc info is reported ahead of the dialog's own error.
		if (docInfo != null && docInfo.getError() != null) {
			return docInfo.getError();
		} else {
			return error;
		}
	}

	@Override
	public void setDocument(Document doc, NotesUIDocument uiDoc) {
		// Builds the DocInfo from the open document and the UI document and routes it through
		// setDocInfo, so open-doc tracking happens in one place.
		setDocInfo(new DocInfo(doc, false, uiDoc));
	}

	@Override
	public void setDocInfo(IDocInfo docInfo) {
		this.docInfo = docInfo;
		
		// The field is assigned before this block, so a missing or failing additions component
		// cannot keep the new doc info from being used.
		try {
			// track all open docs
			Activator.getDefault().getDialogAdditions().trackOpenDocs(this.docInfo);
		} catch (Throwable t) {
			// ignore, e.g. when no dialog additions are available
		}
	}

	@Override
	public IDocInfo getDocInfo() {
		return docInfo;
	}
	
	@Override
	public String getDocUrl() {
		return docInfo == null ? null : docInfo.getUrl();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// custom button bar instead of the default OK/Cancel buttons
		parent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Reuses the grid that JFace gives the button bar so that the logo, the button composite
		// and the Close button share one row.
		GridLayout layout = (GridLayout)parent.getLayout();
		layout.numColumns = 3;
		layout.makeColumnsEqualWidth = false;
		
		Image image = Activator.getDefault().getImage(Activator.LOGO_IMAGE);

		Label logoLink = new Label(parent, SWT.NONE);
		logoLink.setImage(image);
		logoLink.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		logoLink.setSize(image.getBounds().width, image.getBounds().height);
		GridData logoData = new GridData();
		logoData.heightHint = image.getBounds().height;
		logoData.widthHint = image.getBounds().width;
		logoData.verticalAlignment = SWT.CENTER;
		logoData.horizontalAlignment = SWT.CENTER;		
		logoData.horizontalIndent = 12;
		logoLink.setLayoutData(logoData);
		
		// A click on the logo opens Prefs.LOGO_URL with the system program on mouse-down; a launch
		// failure is shown in an error dialog instead of being thrown.
		logoLink.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent arg0) {
			}
			
			@Override
			public void mouseDown(MouseEvent arg0) {
				try {
					Program.launch(Prefs.LOGO_URL);
				} catch (Exception e) {
					Util.errorDialog(Messages.get(Messages.MSG_TITLE_ERR_OPEN_LINK),  e);
				}
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent arg0) {
			}
		});
		
		// Holds the follow-docs check box and any options added by the dialog additions.
		Composite buttonComposite = new Composite(parent,  SWT.NONE);
		GridLayout buttonLayout = new GridLayout(3, false);
		buttonLayout.verticalSpacing = 12;
		buttonLayout.marginWidth = 36;
		buttonComposite.setLayout(buttonLayout);
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		if (window != null) {
			// only show follow-docs button if we have a Workbench
			
			final Button trackButton = new Button(buttonComposite, SWT.CHECK);
			trackButton.setText("  " + Messages.get(Messages.DOC_INFO_SYNC_LABEL));
			trackButton.setSelection(false);
			trackButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// Each toggle starts or stops tracking and stores the choice, so the next
					// dialog starts in the same state.
					if (trackButton.getSelection()) {
						startTrackingDocumentSelections();
						Prefs.saveInfoFollowDocsEnabled(true);
					} else {
						stopTrackingDocumentSelections();
						Prefs.saveInfoFollowDocsEnabled(false);
					}
				}
			});
			
			// Programmatic setSelection sends no SWT event, so the listener is fired by hand to
			// start tracking exactly as a user click would.
			if (Prefs.isInfoFollowDocsEnabled()) {
				trackButton.setSelection(true);
				trackButton.notifyListeners(SWT.Selection, null);				
			}
		}
		

		IDialogAdditions da = Activator.getDefault().getDialogAdditions();
		// The additions may be absent; when present they can add their own controls to the button
		// composite.
		if (da != null) da.addInfoButtonBarOptions(this, buttonComposite);
		
		// Uses OK_ID, so JFace handles the press through okPressed, which ends in close and
		// therefore in stopTrackingDocumentSelections.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, false);
	}
	
	@Override
	protected Control createDialogArea(final Composite parent) {
		// Kept as the last fallback for getShell.
		setShell(parent.getShell());
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, true));
		tabs = new CTabFolder(composite, SWT.BORDER);
		tabs.marginHeight = 4;
		tabs.marginWidth = 2;
		tabs.setSimple(false);
		tabs.setUnselectedCloseVisible(false); // don't show close symbol for inactive tabs (only mouseover on active tab)
		tabs.setTabHeight(24);
		Display d = getDisplay();
		tabs.setBackground(d.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		tabs.setTabHeight(24);
		final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.horizontalIndent = 4;
		data.verticalIndent = 2;
		tabs.setLayoutData(data);
		tabs.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Switching tabs moves the keyboard focus to the new tab's viewer, if it has one,
				// and requests a garbage collection.
				setFocus();
				System.gc();
			}
		});
		
		// With no doc info the tabs are still built, just empty.
		if (docInfo == null || !docInfo.isStub()) {
			createTabs();
		} else {
			// load the full document first; refreshing then creates the tabs
			refreshDialog(null);
		}
		
		// Derives size hints for the tab folder from the shell. For example, a client area of
		// 900x700 with a 50-pixel button bar gives heightHint 700-50-51=599 and widthHint
		// 900+27-51=876. The resulting dialog-area bounds are then saved.
		parent.getShell().addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Rectangle parentSize = getShell().getClientArea();
				Rectangle buttonBarSize = getButtonBar().getBounds();
				// only resize once the button bar has a height
				if (buttonBarSize.height > 0) {
					int indent = 51;
					data.heightHint = parentSize.height - buttonBarSize.height - indent;
					data.widthHint = parentSize.width + 27 - indent;
					getShell().layout();
					
					Prefs.saveInfoDialogSize(getDialogArea().getBounds());
				}
			}
		});
		
		// The saved size comes from the resize listener above and is applied only when both width
		// and height are positive; otherwise the composite keeps its computed size.
		int[] dialogSize = Prefs.getInfoDialogSize();
		if (dialogSize[0] > 0 && dialogSize[1] > 0) {
			GridData dData = new GridData(SWT.FILL, SWT.FILL, true, true);
			dData.widthHint = dialogSize[0];
			dData.heightHint = dialogSize[1];
			composite.setLayoutData(dData);
		}
		
		setTitle();
		
		return composite;
	}

	private void setTitle() {
		// The title gets a document-specific suffix only when a doc info exists.
		String suffix = docInfo == null ? "" : (" - " + docInfo.getDialogTitle());
		getShell().setText(Messages.get(Messages.DOC_INFO_DIALOG_TITLE) + suffix);
	}
	
	private void createTabs() {
		// The creation order fixes the tab order, so index 0 selected below is the fields tab.
		fieldsTab = createFieldsTab(tabs);
		infoTab = createInfoTab(tabs);
		filesTab = createAttachmentsTab(tabs);
		
		tabs.pack(true);
		tabs.setSelection(0);
	}
	
	private void refreshTabs() {
		// The first refresh of a dialog opened on a stub builds the tabs instead of refilling
		// them.
		if (fieldTableViewer == null) {
			createTabs();
			return;
		}
		
		try {
			setTitle();
			// Both the index and the field are read before setInput replaces the rows.
			int selectedRow = fieldTableViewer.getTable().getSelectionIndex();
			FieldInfo selectedField = getSelectedField();
			
			List<?> fields = docInfo == null ? new ArrayList<FieldInfo>() : docInfo.getTableFields();
			// Redrawing is suspended while the rows are replaced, then turned back on and forced
			// once.
			fieldTableViewer.getTable().setRedraw(false);
			fieldTableViewer.setInput(fields);
			fieldTableViewer.refresh();
			fieldTableViewer.getTable().setRedraw(true);
			fieldTableViewer.getTable().redraw();
			
			// Looks for the old field by name, ignoring case. If "Subject" was at row 5 and is now
			// at row 2, row 2 is selected. Without a match the old index is kept and clamped: with
			// 4 rows, index 5 becomes 3.
			if (selectedRow >= 0) {				
				// try to keep the previously selected field selected after refreshing
				int lastRowIndex = fieldTableViewer.getTable().getItemCount() - 1;
				int newSelectedRow = selectedRow;
				for (int i=0; i <= lastRowIndex; i++) {
					String fName = fieldTableViewer.getTable().getItem(i).getText(0);
					if (selectedField.getColumnText(0).equalsIgnoreCase(fName)) {
						newSelectedRow = i;
						break;
					}
				}
				selectedRow = newSelectedRow;
				if (selectedRow > lastRowIndex) selectedRow = lastRowIndex;
				fieldTableViewer.getTable().setSelection(selectedRow);
				// Setting the viewer's selection from itself fires its selection listeners, so the
				// preview pane follows the row picked on the widget.
				fieldTableViewer.setSelection(fieldTableViewer.getSelection());
			}
			
			// Built the same way as in createInfoTab: an error line first, if any, then the
			// document info.
			String info = "";
			if (getException() != null) info += Messages.get(Messages.ERR_ERROR) + ": " + Util.formatError(getException()) + "\n";
			if (docInfo != null) info += docInfo.getInfo();
			((Text)infoTab.getData()).setText(info);

			// The text is cleared when there is no attachment info, so content from the previous
			// document does not remain.
			Text attachmentText = (Text)filesTab.getData();
			if (docInfo != null && docInfo.getAttachmentInfo() != null) {
				attachmentText.setText(docInfo.getAttachmentInfo());
			} else {
				attachmentText.setText("");
			}
		} catch (Exception e) {
			Util.errorDialog(Messages.get(Messages.MSG_TITLE_ERR_REFRESH_TABS), e);
		}		
	}
	
	@Override
	public void refreshDialog(IDocumentAction onBeforeFieldsLoad) {
		// Reloads the current document and refreshes the tabs synchronously on the calling thread.
		refreshDialog(null, onBeforeFieldsLoad, false);
	}
	
	
	/**
	 * Refresh the dialog with the doc for the provided url.
	 * @param url URL of the new doc to load - if null, reload current doc
	 * @param onBeforeFieldsLoad Run on the opened doc before refreshing; if it returns false, nothing is refreshed. See Javadocs of {@link IDocumentAction}
	 * @param asyncRefresh If true, refresh the tabs asynchronously on the display thread
	 */
	protected void refreshDialog(String url, IDocumentAction onBeforeFieldsLoad, final boolean asyncRefresh) {
		Document doc = null;
		Session session = null;
		// Cleared first so that an earlier failure is not shown next to the newly loaded document.
		setException(null);
		try {
			// Paired with stermThread in finally, so this method can run on the UI thread or on
			// the job's thread.
			NotesThread.sinitThread();
			session = NotesFactory.createSession();
			// The MIME conversion setting must be on the session before the document is opened.
			session.setConvertMime(Prefs.isConvertMime());
			if (url == null) {
				doc = Util.openDoc(session, getDocInfo());
			} else {
				doc = Util.openDoc(session, url);
			}
			if (onBeforeFieldsLoad != null) {
				// A false result vetoes the refresh: the document is released and the dialog is
				// left unchanged, while finally still releases the session.
				if (onBeforeFieldsLoad.run(getShell(), doc) == false) {
					doc.recycle();
					return;
				}			
			}
			// The document handle is recycled right after this call, so the DocInfo is built from
			// it while it is still valid.
			setDocument(doc, Util.getUiDoc());
			doc.recycle();
		} catch (Exception e) {
			try{ doc.recycle(); } catch(Exception e2){}
			// Shows a generic error only when warnAboutDocOpenErrors returns false; either way the
			// tabs keep their previous content.
			if (!Util.warnAboutDocOpenErrors(url, e)) {
				Util.errorDialog(Messages.get(Messages.MSG_TITLE_ERR_LOADING_DOC), e);
			}
			return;
		} finally {
			try{ if (session != null) session.recycle(); } catch(Exception e){}
			NotesThread.stermThread();
		}

		// Calls from the polling job come from a worker thread, so the widget work is posted to
		// the display thread; asyncExec only runs the object's run method there.
		if (asyncRefresh) {
			getDisplay().asyncExec(new Thread() {
			    public void run() {
			    	refreshTabs();
			    }
			});
		} else {
			refreshTabs();
		}
	}
	
	private CTabItem createFieldsTab(CTabFolder folder) {
		// Builds a sash with the field table on the left and the preview pane (plus optional edit
		// buttons) on the right.
		CTabItem fieldsTab = new CTabItem(folder, SWT.BORDER);
		fieldsTab.setText("  " + Messages.get(Messages.TAB_FIELDS) + "  ");
		
		Composite fieldComposite = new Composite(folder, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		fieldComposite.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		fieldComposite.setLayoutData(data);
		fieldsTab.setControl(fieldComposite);

		final SashForm sash = new SashForm(fieldComposite, SWT.HORIZONTAL);
		GridData sashData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Initial 800x400 size hint for the sash; later sizes come from the saved dialog size.
		sashData.heightHint = 400;
		sashData.widthHint = 800;
		sash.setLayoutData(sashData);
		
		Composite tableComposite = new Composite(sash, SWT.NONE);
		GridLayout tableLayout = new GridLayout(1, false);
		tableComposite.setLayout(tableLayout);
		GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableComposite.setLayoutData(tableData);
		
		FieldInfoTable table = new FieldInfoTable();
		fieldTableViewer = table.createTable(tableComposite, docInfo == null ? new ArrayList<FieldInfo>() : docInfo.getTableFields());

		Composite previewComposite = new Composite(sash, SWT.NONE);
		final GridLayout previewLayout = new GridLayout(1,  false);
		previewComposite.setLayout(previewLayout);
		final GridData previewData = new GridData(SWT.FILL, SWT.FILL, true, true);
		previewComposite.setLayoutData(previewData);
		
		// Edit buttons appear only when editing is allowed; their height matches the search-field
		// row of the table so the two sides line up.
		if (Prefs.allowEditing()) {
			createFieldEditButtons(
					previewComposite, 
					table.getSearchField().getParent().computeSize(SWT.DEFAULT,  SWT.DEFAULT).y 
			);
		}
		
		final Text previewText = new Text(previewComposite, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		GridData textData = new GridData(SWT.FILL, SWT.FILL, true, true);
		previewText.setLayoutData(textData);
		previewText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		
		previewText.addKeyListener(new TextFieldSelectAll());			
		
		fieldTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				FieldInfo fi = getSelectedField();
				if (fi == null) {
					previewText.setText("");
				} else {
					// The font is reset to the default first, so a binary field's monospace font
					// does not carry over to the next field.
					previewText.setFont(null);
					if (fi.isBinaryType()) {
						previewText.setFont(JFaceResources.getFont(JFaceResources.TEXT_FONT));
					}
					previewText.setText(fi.getPreviewText());
				}
				previewText.redraw();
			}
		});
		
		// remember where the sash was last (70:30 as fallback)
		sash.setWeights(Prefs.getInfoSashPaneSize(70, 30));
		// The weights are saved on every resize of the preview, which also happens when the user
		// drags the sash.
		previewText.addListener(SWT.Resize, new Listener() {
			@Override
			public void handleEvent(Event event) {
				Prefs.saveInfoSashPaneSize(sash.getWeights());
			}
		});
		
		// Stored as tab data so setFocus can find the viewer; the other two tabs store Text
		// controls, which setFocus skips.
		fieldsTab.setData(fieldTableViewer);
		return fieldsTab;
	}
	
	protected FieldInfo getSelectedField() {
		// Returns the first selected row, or null when nothing is selected.
		return (FieldInfo)((IStructuredSelection)fieldTableViewer.getSelection()).getFirstElement();
	}
	
	@Override
	public List<INotesField> getSelectedFields() {
		// Returns every selected row, not just the first one.
		return ((IStructuredSelection)fieldTableViewer.getSelection()).toList();
	}

	protected void createFieldEditButtons(Composite buttonComposite, int buttonHeight) {
		// Delegates to the dialog additions when present; otherwise no edit buttons are added.
		IDialogAdditions da = Activator.getDefault().getDialogAdditions();
		if (da != null) da.addInfoActionButtons(this, buttonComposite, buttonHeight);
	}
	
	private CTabItem createInfoTab(CTabFolder folder) {
		CTabItem infoTab = new CTabItem(folder, SWT.BORDER);
		infoTab.setText("  " + Messages.get(Messages.TAB_INFO) + "  ");
		
		Composite infoComposite = new Composite(folder, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		infoComposite.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		infoComposite.setLayoutData(data);
		infoTab.setControl(infoComposite);

		Text infoText = new Text(infoComposite, SWT.BORDER |SWT.READ_ONLY |SWT.MULTI |SWT.WRAP |SWT.V_SCROLL |SWT.CANCEL);
		GridData textdata = new GridData(SWT.FILL, SWT.FILL, true, true);
		textdata.widthHint = 300;
		infoText.setLayoutData(textdata);
		infoText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				
		// The info text combines an error line, if any, with the document info.
		String info = "";
		if (getException() != null) info += Messages.get(Messages.ERR_ERROR) + ": " + Util.formatError(getException()) + "\n";
		if (docInfo != null) info += docInfo.getInfo();
		infoText.setText(info);
		infoText.addKeyListener(new TextFieldSelectAll());		
		
		// Shows the bundle's version header, extended with the version of the dialog additions
		// when they report one.
		String version = "plugin version " + Activator.getDefault().getBundle().getHeaders().get(Constants.BUNDLE_VERSION).toString();
		try {
			IDialogAdditions da = Activator.getDefault().getDialogAdditions();
			String additionsVersion = da != null ? da.getVersion() : null;
			if (additionsVersion != null) version += "; " + additionsVersion;
		} catch (Throwable t) {
			// ignore, e.g. when no dialog additions are available
		}		

		Label versionLabel = new Label(infoComposite, SWT.WRAP);
		GridData versiondata = new GridData(SWT.FILL, SWT.CENTER, true, false);
		versionLabel.setLayoutData(versiondata);
		versionLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
		versionLabel.setText(version);

		// The Text control is stored as tab data so refreshTabs can refill it.
		infoTab.setData(infoText);
		return infoTab;
	}
	
	private CTabItem createAttachmentsTab(CTabFolder folder) {
		CTabItem attachmentsTab = new CTabItem(folder, SWT.BORDER);
		attachmentsTab.setText("  " + Messages.get(Messages.TAB_ATTACHMENTS) + "  ");
		
		Composite attachmentsComposite = new Composite(folder, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		attachmentsComposite.setLayout(layout);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		attachmentsComposite.setLayoutData(data);
		attachmentsTab.setControl(attachmentsComposite);
		
		Text attachmentsText = new Text(attachmentsComposite, SWT.BORDER |SWT.READ_ONLY |SWT.MULTI |SWT.WRAP |SWT.V_SCROLL |SWT.CANCEL);
		GridData textdata = new GridData(SWT.FILL, SWT.FILL, true, true);
		textdata.widthHint = 300;
		attachmentsText.setLayoutData(textdata);
		attachmentsText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		// The text stays empty when the document has no attachment info.
		if (docInfo != null && docInfo.getAttachmentInfo() != null) {
			attachmentsText.setText(docInfo.getAttachmentInfo());
		}
		attachmentsText.addKeyListener(new TextFieldSelectAll());
		attachmentsTab.setData(attachmentsText);
		return attachmentsTab;
	}
	
	private void setLastSelection(ISelection selection) {
		List<String> urls = Util.convertUrls(selection, false);
		synchronized (lastSelectionLock) {
			// Only the first converted URL is kept; an empty result stores null, which the polling
			// job ignores.
			lastSelection = urls.size() > 0 ? urls.get(0) : null;
		}
	}
	
	private String getLastSelection() {
		synchronized (lastSelectionLock) {
			return lastSelection;
		}
	}
	
	/**
	 * Synchronized on the dialog because it runs from both the selection listener and the mouse-up
	 * filter. Only providers not seen before are handled: their current selection is recorded, and
	 * the focus listener is added if they are AsyncStructuredViewer instances.
	 */
	private synchronized void addActiveGutterViewListener() {
		try {
			ISelectionProvider sp = Util.getGutterViewSelectionProvider();
			if (sp != null && !gutterViews.contains(sp)) {
				setLastSelection(Util.getGutterViewSelection());
				if (sp instanceof AsyncStructuredViewer) {
					AsyncStructuredViewer gv = (AsyncStructuredViewer)sp;
					gutterViews.add(gv);
					gv.addPostFocusChangedListener(gutterViewListener);
				}
			}
		} catch (Throwable t) {
			Activator.getLogger().log(Level.WARNING, Messages.get(Messages.ERR_PIM_LISTENER), t);
		}
	}
	
	private synchronized void startTrackingDocumentSelections() {
		// Runs at most once per tracking session and only when a workbench window exists.
		if (docSelectionListener == null && window != null) {
			// Seeded with the current selection so a document already selected is picked up on the
			// first polls.
			setLastSelection(window.getSelectionService().getSelection());

			// listener 1 of 3
			// follows workbench selections and registers listener 2 on gutter views
			docSelectionListener = new ISelectionListener() {
				@Override
				public void selectionChanged(IWorkbenchPart part, ISelection selection) {
					try {
						setLastSelection(selection);
						// The gutter-view listener is registered only when the part's class name
						// contains this marker.
						if (part != null && part.getClass().toString().contains("CSIViewPart")) {
							addActiveGutterViewListener();
						}
					} catch (Exception e) {
						Activator.getLogger().log(Level.WARNING, Messages.get(Messages.ERR_SELECTION_LISTENER), e);
					}
				}
			};		

			// listener 2 of 3
			// follows focus changes inside the gutter views
			gutterViewListener = new IFocusChangedListener() {
				@Override
				public void focusChanged(FocusChangedEvent event) {
					try {
						// A DocumentSummary attached to the focused widget is used directly as the
						// selection.
						if (event.getFocusWidget() != null && event.getFocusWidget().getData() instanceof DocumentSummary) {
							setLastSelection(new StructuredSelection(event.getFocusWidget().getData()));
						} else {
							// fall back to the gutter view's current selection (or null if none)
							setLastSelection(Util.getGutterViewSelection());
						}
					} catch (Exception e) {
						Activator.getLogger().log(Level.WARNING, Messages.get(Messages.ERR_SELECTION_LISTENER), e);
					}
				}
			};
			
			// listener 3 of 3
			// registers listener 2 on the active gutter view when the mouse is released over a table
			focusListener = new Listener() {
				@Override
				public void handleEvent(Event e) {
					// The display filter sees every mouse-up, but only reacts when the widget's
					// class name contains this marker.
					if (e.widget != null && e.widget.getClass().toString().contains("STable"))
						addActiveGutterViewListener();
				}
			};	
			
			// Waits for the selection to settle: poll 1 sees URL A and stores it in lastUrl, poll
			// 2 sees A again and loads it, and poll 3 skips A because it matches lastAttemptedUrl.
			// A URL is therefore tried only once in a row, even if loading it failed.
			refreshJob = new Job("document tracker job") {
				private String lastUrl;
				private String lastAttemptedUrl;
				
				@Override
				public IStatus run(IProgressMonitor monitor) {
					String url = getLastSelection();
					if (url != null && !url.equals(lastAttemptedUrl)) {
						if (url.equals(lastUrl)) {
							// load only once the selection stayed the same for one cycle
							// and only if it isn't the current doc already
							if (docInfo == null || !url.endsWith(docInfo.getUnid())) {
								try {
									lastAttemptedUrl = url;
									refreshDialog(url, null, true); // also refreshes tabs
								} catch (Exception e) {
									Activator.getLogger().log(Level.WARNING, Messages.get(Messages.ERR_SELECTED_DOC), e);
								}
							}
						} else {
							lastUrl = url;
						}
					}
					
					// The job reschedules itself every 250 ms until it is cancelled.
					if (!monitor.isCanceled())
						schedule(250);
					return Status.OK_STATUS;
				}
			};
			// A system job, so it does not appear in the progress views.
			refreshJob.setSystem(true);
			refreshJob.schedule(250);
			
			// Created before the selection listener is registered, so no listener can call
			// addActiveGutterViewListener while the set is still null.
			gutterViews = new HashSet<AsyncStructuredViewer>();
			window.getSelectionService().addPostSelectionListener(docSelectionListener);
			window.getShell().getDisplay().addFilter(SWT.MouseUp, focusListener);
			addActiveGutterViewListener(); // register the currently active gutter view
		}		
	}
	
	private synchronized void stopTrackingDocumentSelections() {
		// Does nothing when tracking is off. Each removal is guarded separately, so one failure
		// does not stop the rest of the cleanup.
		if (docSelectionListener != null) {
			// ignore failures while removing the listeners
			try {
				window.getSelectionService().removePostSelectionListener(docSelectionListener);
				window.getShell().getDisplay().removeFilter(SWT.MouseUp, focusListener);
			} catch (Exception e) { }
			try {
				for (AsyncStructuredViewer gv : gutterViews) {
					try {
						gv.removePostFocusChangedListener(gutterViewListener);
					} catch (Exception e) { }
				}
			} catch (Exception e) { }

			// Cleared so that a poll that is already running finds no URL to load.
			setLastSelection(null);
			try {
				refreshJob.cancel();
			} catch (Exception e) { }
			refreshJob = null;
			// Nulling the listener lets startTrackingDocumentSelections run again later.
			docSelectionListener = null;
			focusListener = null;
			gutterViews = null; 
			gutterViewListener = null;
		}
	}
	
	public void setFocus() {
		// move the focus to the viewer of the selected tab, if it has one
		Object data = tabs.getSelection().getData();
		if (data != null && data instanceof Viewer) {
			((Viewer)data).getControl().setFocus();
		}
	}
}
