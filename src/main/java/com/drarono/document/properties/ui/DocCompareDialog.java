/*
 * Shows two Notes documents side by side, each as a field table with a read-only preview pane
 * beneath it, and colours each row by how that field compares with the other document. Fields are
 * matched by sortable name: green means the field is absent from the other document, yellow means
 * its preview text differs, and no colour means it is the same. Each document setter recomputes
 * the colours in both directions and reports the open pair to the dialog additions.
 * createDialogArea builds both tables through anonymous CompareDocWrapper subclasses that route
 * document changes back to these setters. The button bar adds a logo link, a checkbox that mirrors
 * the selection into the other table, and a combo that filters rows by colour. Both documents must
 * be set before the dialog opens, because the title reads from each of them.
 */
package com.drarono.document.properties.ui;

import com.ibm.notes.java.ui.documents.NotesUIDocument;
import com.drarono.document.properties.Activator;
import com.drarono.document.properties.Prefs;
import com.drarono.document.properties.api.IDialogAdditions;
import com.drarono.document.properties.api.IDocInfo;
import com.drarono.document.properties.api.IDocumentCompareDialog;
import com.drarono.document.properties.api.ITableData;
import com.drarono.document.properties.info.DocInfo;
import com.drarono.document.properties.info.FieldInfo;
import com.drarono.document.properties.info.Util;
import com.drarono.document.properties.messages.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lotus.domino.Document;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DocCompareDialog extends Dialog implements IDocumentCompareDialog {

  /*
   * (non-Javadoc)
   * 
   * @see com.drarono.document.properties.api.IDocumentCompareDialog#getDisplay()
   */
  @Override
  public Display getDisplay() {
    // The constructor calls this before any shell exists, so a null parent shell falls back to the
    // default display.
    final Shell parent = getParentShell();
    return parent == null ? Display.getDefault() : parent.getDisplay();
  }

  @Override
  public void setException(final Exception exception) {
    error = exception;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.drarono.document.properties.api.IDocumentCompareDialog#getException()
   */
  @Override
  public Exception getException() {
    // Errors are reported in a fixed order: the first document's load error, then the second's,
    // then any exception set explicitly.
    if (docInfo1 != null && docInfo1.getError() != null)
      return docInfo1.getError();
    else if (docInfo2 != null && docInfo2.getError() != null)
      return docInfo2.getError();
    else
      return error;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.drarono.document.properties.api.IDocumentCompareDialog#setDocument1(lotus.domino.Document)
   */
  @Override
  public void setDocument1(final Document doc) {
    // Wraps the raw document in a DocInfo and goes through setDocInfo1, so the row colours are
    // recomputed.
    setDocInfo1(new DocInfo(doc));
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.drarono.document.properties.api.IDocumentCompareDialog#setDocument2(lotus.domino.Document)
   */
  @Override
  public void setDocument2(final Document doc) {
    setDocInfo2(new DocInfo(doc));
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.drarono.document.properties.api.IDocumentCompareDialog#setDocuments(lotus.domino.Document, lotus.domino.Document)
   */
  @Override
  public void setDocuments(final Document doc1, final Document doc2) {
    // syncDocs runs after each setter, so the first pass can compare against an unset or outdated
    // second document; the second pass leaves the colours correct.
    setDocument1(doc1);
    setDocument2(doc2);
  }

  // ###### new methods with no demand of implementation ######

  private IDocInfo docInfo1;
  private IDocInfo docInfo2;
  private CompareDocWrapper compareDoc1;
  private CompareDocWrapper compareDoc2;
  private Exception error;
  private FieldInfoTable doc1Table;
  private FieldInfoTable doc2Table;
  private TableViewer doc1Viewer;
  private TableViewer doc2Viewer;
  private Button syncButton; // synchronizes the selected fields in both tables

  /**
   * Both colours are system colours taken from the Display, so this dialog neither owns nor
   * disposes them.
   */
  private Color modifiedColor;
  private Color newFieldColor;

  public DocCompareDialog(final Shell parentShell) {
    super(parentShell);
    setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE);
    // With blocking off, open() returns at once and the dialog stays non-modal beside the
    // documents.
    setBlockOnOpen(false);
    setDefaultImage(Activator.getDefault().getImage(Activator.ICON_IMAGE));

    // The colours are fetched here so the document setters can colour rows before the dialog area
    // exists.
    modifiedColor = getDisplay().getSystemColor(SWT.COLOR_YELLOW);
    newFieldColor = getDisplay().getSystemColor(SWT.COLOR_GREEN);
  }

  public void setDocInfo1(final IDocInfo docInfo1) {
    this.docInfo1 = docInfo1;
    syncDocs();
  }

  public void setDocInfo2(final IDocInfo docInfo2) {
    this.docInfo2 = docInfo2;
    syncDocs();
  }

  public void setDocuments(final IDocInfo doc1, final IDocInfo doc2) {
    setDocInfo1(doc1);
    setDocInfo2(doc2);
  }

  /**
   * Colouring runs in both directions because setFieldRowColors only marks rows of its first
   * argument. Failures are swallowed so that one faulty document does not stop the additions from
   * tracking the pair.
   */
  private void syncDocs() {
    try {
      setFieldRowColors(docInfo1, docInfo2);
      setFieldRowColors(docInfo2, docInfo1);
    } catch (final Exception ignore) {
    }

    try {
      Activator.getDefault().getDialogAdditions().trackOpenDocs(docInfo1, docInfo2);
    } catch (final Throwable ignore) {
    }

  }

  /**
   * When doc2 is null every doc1 field becomes green; when doc1 is null nothing is coloured. For
   * example, if Subject is "A" in doc1 and "B" in doc2 it turns yellow, and a Body field found
   * only in doc1 turns green.
   */
  private void setFieldRowColors(final IDocInfo doc1, final IDocInfo doc2) {
    final List<ITableData> doc1Fields = doc1 == null ? new ArrayList<ITableData>() : doc1.getTableFields();
    final List<ITableData> doc2Fields = doc2 == null ? new ArrayList<ITableData>() : doc2.getTableFields();
    final Map<String, ITableData> doc2NameMap = new HashMap<String, ITableData>();

    for (final ITableData doc2field : doc2Fields) {
      // If doc2 has two fields with the same sortable name, the later one wins in this map.
      doc2NameMap.put(doc2field.getSortableName(), doc2field);
    }

    for (final ITableData field : doc1Fields) {
      final ITableData field2 = doc2NameMap.get(field.getSortableName());
      if (field2 == null) { // field in doc1 does not exist in doc2
        field.setRowColor(newFieldColor);
      } else if (!field.getPreviewText().equals(field2.getPreviewText())) {
        field.setRowColor(modifiedColor);
      } else { // Same copy
        field.setRowColor(null); // reset
      }
    }
  }

  @Override
  protected void createButtonsForButtonBar(final Composite parent) {
    // The bar is split into columns for the logo, the option panel and the close button, and the
    // columns may have different widths.
    parent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    final GridLayout layout = (GridLayout) parent.getLayout();
    layout.numColumns = 3;
    layout.makeColumnsEqualWidth = false;

    final Image image = Activator.getDefault().getImage(Activator.LOGO_IMAGE);
    final Label pluginIcon = new Label(parent, SWT.NONE);
    pluginIcon.setImage(image);
    pluginIcon.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    pluginIcon.setSize(image.getBounds().width, image.getBounds().height);
    final GridData layoutData = new GridData();
    layoutData.heightHint = image.getBounds().height;
    layoutData.widthHint = image.getBounds().width;
    layoutData.verticalAlignment = SWT.CENTER;
    layoutData.horizontalAlignment = SWT.CENTER;
    layoutData.horizontalIndent = 12;
    pluginIcon.setLayoutData(layoutData);
    // Only mouseDown acts, so one click on the logo opens the link.
    pluginIcon.addMouseListener(new MouseListener() {
      @Override
      public void mouseUp(final MouseEvent e) {}

      @Override
      public void mouseDown(final MouseEvent e) {
        try {
          // Program.launch hands the link to the operating system's default handler; any exception
          // is shown in an error dialog instead of being thrown.
          Program.launch(Prefs.LOGO_URL);
        } catch (final Exception e1) {
          Util.errorDialog(Messages.get(Messages.MSG_TITLE_ERR_OPEN_LINK), e1);
        }
      }

      @Override
      public void mouseDoubleClick(final MouseEvent e) {}
    });

    final Composite panel = new Composite(parent, SWT.NONE);
    final GridLayout panelLayout = new GridLayout(3, false);
    panelLayout.verticalSpacing = 12;
    panelLayout.marginWidth = 36;
    panel.setLayout(panelLayout);
    panel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    syncButton = new Button(panel, SWT.CHECK);
    syncButton.setText("  " + Messages.get(Messages.COMPARE_DOCS_SYNC_LABEL));
    // Synchronised selection is on by default.
    syncButton.setSelection(true);

    final Label showLabel = new Label(panel, SWT.NONE);
    showLabel.setText("   " + Messages.get(Messages.COMPARE_DOCS_SHOW_LABEL) + ": ");

    final Combo showCombo = new Combo(panel, SWT.READ_ONLY | SWT.LEFT);

    // The order of these entries matters: the filter listener picks a colour by index 1 to 3 and
    // leaves the first entry unfiltered.
    final String[] items = new String[] { Messages.get(Messages.COMPARE_DOCS_SHOW_ALL),
        Messages.get(Messages.COMPARE_DOCS_SHOW_DIFF), Messages.get(Messages.COMPARE_DOCS_SHOW_NEW),
        Messages.get(Messages.COMPARE_DOCS_SHOW_SAME) };
    showCombo.setItems(items);
    showCombo.select(0);
    showCombo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(final SelectionEvent e) {
        // Filter both tables by the row color matching the chosen entry
        final String val = showCombo.getText();
        // Selecting the first entry leaves colors null, and null is what both tables receive for
        // that entry.
        Set<Color> colors = null;
        if (items[1].equals(val)) {
          colors = Collections.singleton(modifiedColor);
        } else if (items[2].equals(val)) {
          colors = Collections.singleton(newFieldColor);
        } else if (items[3].equals(val)) {
          // A set that contains only null selects rows whose colour was reset, that is, fields
          // equal in both documents.
          colors = Collections.singleton(null);
        }
        doc1Table.setFilterColors(colors);
        doc2Table.setFilterColors(colors);
      }
    });
    // The close button uses OK_ID, so pressing it takes the dialog's normal OK path.
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, false);
  }

  @Override
  protected Control createDialogArea(final Composite parent) {
    final Composite panel = new Composite(parent, SWT.NONE);
    final GridLayout tableLayout = new GridLayout(1, true);
    panel.setLayout(tableLayout);

    final SashForm container = new SashForm(panel, SWT.HORIZONTAL);

    final GridData sashData = new GridData(GridData.FILL_BOTH);
    // These are only the starting hints; the resize listener below replaces them.
    sashData.heightHint = 500;
    sashData.widthHint = 1000;
    container.setLayoutData(sashData);

    createTables(container);
    container.setWeights(new int[] { 50, 50 });

    // On each resize the sash is sized to fill the client area minus the button bar and a margin.
    // For example, an area of 1200 by 800 with a 60-pixel-high bar gives a width of 1190 and a
    // height of 730.
    parent.getShell().addListener(SWT.Resize, new Listener() {
      @Override
      public void handleEvent(final Event event) {
        final Rectangle canvasSize = getShell().getClientArea();
        final Rectangle menuSize = getButtonBar().getBounds();

        // The button bar is still zero-height during the first layout passes, and resizing then
        // would give a sash larger than the space left for it.
        if (menuSize.height > 0) { // Avoid to resize before buttons are created
          final int offset = 10; // Shrink canvas boundaries
          sashData.heightHint = canvasSize.height - menuSize.height - offset;
          sashData.widthHint = canvasSize.width - offset;
          getShell().layout(); // Re-layout shell
          // Remember current size for next opened dialog
          Prefs.saveCompareDialogSize(getDialogArea().getBounds());
        }
      }
    });

    // The stored size is read as width then height, and it is applied only when both are positive,
    // so a missing preference keeps the default hints.
    final int[] restoredDialogSize = Prefs.getCompareDialogSize();
    if (restoredDialogSize[0] > 0 && restoredDialogSize[1] > 0) {
      final GridData panelLayoutData = new GridData(GridData.FILL_BOTH);
      panelLayoutData.widthHint = restoredDialogSize[0];
      panelLayoutData.heightHint = restoredDialogSize[1];
      panel.setLayoutData(panelLayoutData);
    }

    // This dereferences both DocInfo objects, which is why both documents must be set before open.
    final String dialogName = docInfo1.getDialogTitle() + " - " + docInfo2.getDialogTitle();
    parent.getShell().setText(Messages.get(Messages.COMPARE_DOCS_DIALOG_TITLE) + ": " + dialogName);

    // The error dialog is shown only after the whole area is built, so the compare window appears
    // even when a document failed to load.
    if (getException() != null)
      Util.errorDialog(Messages.get(Messages.MSG_TITLE_ERR_OPENING_DOCS), getException());

    return panel;
  }

  private void createTables(final SashForm container) {
    // Each wrapper reads docInfo1 or docInfo2 live and sends updates through the dialog setters,
    // so a document swapped in through a wrapper is recoloured just like one set directly.
    compareDoc1 = new CompareDocWrapper(this) {
      @Override
      public void setDocument(final Document soleDoc, final NotesUIDocument uiDoc) {
        DocCompareDialog.this.setDocument1(soleDoc);
      }

      @Override
      public void setDocInfo(final IDocInfo docInfo) {
        DocCompareDialog.this.setDocInfo1(docInfo);
      }

      @Override
      public IDocInfo getDocInfo() {
        return docInfo1;
      }
    };
    compareDoc2 = new CompareDocWrapper(this) {
      @Override
      public void setDocument(final Document soleDoc, final NotesUIDocument uiDoc) {
        DocCompareDialog.this.setDocument2(soleDoc);
      }

      @Override
      public void setDocInfo(final IDocInfo docInfo) {
        DocCompareDialog.this.setDocInfo2(docInfo);
      }

      @Override
      public IDocInfo getDocInfo() {
        return docInfo2;
      }
    };

    // The first document's table is created first and therefore takes the left pane of the
    // horizontal sash.
    doc1Table = createDocInfoTable(container, compareDoc1);
    doc1Viewer = doc1Table.getViewer();

    doc2Table = createDocInfoTable(container, compareDoc2);
    doc2Viewer = doc2Table.getViewer();

    // Each wrapper is linked to the opposite viewer only after both viewers exist.
    compareDoc1.setOtherViewer(doc2Viewer);
    compareDoc2.setOtherViewer(doc1Viewer);

  }

  private FieldInfoTable createDocInfoTable(final SashForm container, final CompareDocWrapper compareDoc) {
    final Composite panel = new Composite(container, SWT.NONE);
    final GridLayout tableLayout = new GridLayout(1, false);
    tableLayout.marginHeight = 0;
    tableLayout.marginWidth = 0;
    panel.setLayout(tableLayout);
    final GridData data = new GridData(GridData.FILL_BOTH);
    panel.setLayoutData(data);

    final IDocInfo docInfo = compareDoc.getDocInfo();

    // The vertical sash stacks the field table above the preview pane, weighted 75 to 25 below.
    final SashForm tableContainer = new SashForm(panel, SWT.VERTICAL);
    final GridData gd = new GridData(GridData.FILL_BOTH);
    gd.heightHint = 400;
    gd.widthHint = 400;
    tableContainer.setLayoutData(gd);

    final Composite upperPanel = new Composite(tableContainer, SWT.NONE);
    upperPanel.setLayout(new GridLayout(1, false));
    upperPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

    final Composite panelUpperLabel = new Composite(upperPanel, SWT.NONE);
    panelUpperLabel.setLayout(new GridLayout(2, false));
    panelUpperLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    final Label myLabel = new Label(panelUpperLabel, SWT.WRAP);
    // Without a document the label stays empty and the table gets an empty list.
    if (docInfo != null)
      myLabel.setText(Messages.get(Messages.LABEL_DATABASE) + ": " + docInfo.getDbPath() + "\n"
          + Messages.get(Messages.LABEL_DOCUMENT) + ": " + docInfo.getTitle() + ";  "
          + Messages.get(Messages.LABEL_MODIFIED) + ": " + docInfo.getModified());
    myLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    final FieldInfoTable table = new FieldInfoTable();
    final TableViewer viewer = table.createTable(upperPanel,
        docInfo == null ? new ArrayList<ITableData>() : docInfo.getTableFields());

    final Composite lowerPanel = new Composite(tableContainer, SWT.NONE);
    lowerPanel.setLayout(new GridLayout(1, false));
    lowerPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

    final Text previewText = new Text(lowerPanel, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
    previewText.setLayoutData(new GridData(GridData.FILL_BOTH));
    // Display.getCurrent is only non-null on the UI thread, so this method must run there.
    previewText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
    previewText.addKeyListener(new TextFieldSelectAll());

    viewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(final SelectionChangedEvent event) {
        final FieldInfo field = getSelectedField(viewer);
        if (field != null) {
          // The font is reset on every selection, so the monospace font set for binary fields does
          // not carry over to text fields.
          previewText.setFont(null);
          if (field.isBinaryType())
            previewText.setFont(JFaceResources.getFont(JFaceResources.TEXT_FONT));
          previewText.setText(field.getPreviewText());
          previewText.redraw();

          // Selects the field with the same sortable name in the other table. If no such field
          // exists, toSelect stays null and the other table's selection is cleared.
          if (syncButton.getSelection()) {
            final String fieldKey = field.getSortableName();

            final TableViewer otherViewer = viewer == doc1Viewer ? doc2Viewer : doc1Viewer;

            final FieldInfo currentSelection = (FieldInfo) ((IStructuredSelection) otherViewer.getSelection()).getFirstElement();
            IStructuredSelection toSelect = null;

            @SuppressWarnings("unchecked")
            final List<FieldInfo> input = (List<FieldInfo>) otherViewer.getInput();
            for (final FieldInfo otherField : input) {
              if (fieldKey.equals(otherField.getSortableName())) {
                // When the match is already selected the method returns. Setting the selection
                // fires the other viewer's listener, which then finds this field already selected,
                // so the two tables do not keep reselecting each other.
                if (otherField != currentSelection) {
                  toSelect = new StructuredSelection(otherField);
                  break;
                }
                return;
              }
            }
            otherViewer.setSelection(toSelect);
            otherViewer.getTable().showSelection();
          }
        } else {
          // An empty selection clears the preview.
          previewText.setText("");
        }
      }
    });
    tableContainer.setWeights(new int[] { 75, 25 });

    // The edit buttons go into the same bar as the search field, and the bar's natural height is
    // passed on so the added buttons can match it.
    if (Prefs.allowEditing()) {
      // Add custom buttons for field edits
      Composite fieldActionButtonsBar = table.getSearchField().getParent();
      final int fieldActionButtonsBarHeight = fieldActionButtonsBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
      createFieldEditButtons(compareDoc, fieldActionButtonsBar, fieldActionButtonsBarHeight);
    }

    // The wrapper keeps the label and the viewer so it can update this pane when its document
    // changes.
    compareDoc.setTitleLabel(myLabel);
    compareDoc.setTableViewer(viewer);

    return table;
  }

  /**
   * Returns null when the selection is empty, which is the case the selection listener uses to
   * clear the preview.
   */
  private FieldInfo getSelectedField(final TableViewer viewer) {
    return (FieldInfo) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
  }

  /**
   * Adds the field action buttons provided by the dialog additions, if any.
   * 
   * @param compareDoc
   * @param container
   * @param height
   */
  protected void createFieldEditButtons(final CompareDocWrapper compareDoc, final Composite container, final int height) {
    // Dialog additions may be absent, and in that case no edit buttons are added.
    final IDialogAdditions dialogAddition = Activator.getDefault().getDialogAdditions();
    if (dialogAddition != null) {
      dialogAddition.addInfoActionButtons(compareDoc, container, height);
    }
  }
}
