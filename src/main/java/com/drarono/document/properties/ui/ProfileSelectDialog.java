/*
 * Shows the profile documents passed to addProfileDoc in a searchable three-column table that can
 * be sorted by column header, and records which one the user picks. OK or a double-click stores
 * the row's IDocInfo in selectedDoc and closes. With "keep open" ticked, the dialog instead opens
 * or deletes the document through ProfileMenuHandler and stays up. The delete button, present only
 * when Prefs allow it, otherwise closes with DELETE_CODE. Documents should be added before the
 * dialog area is built, because the first sort and fill happen there.
 */
package com.drarono.document.properties.ui;

import com.drarono.document.properties.Activator;
import com.drarono.document.properties.Prefs;
import com.drarono.document.properties.api.IDocInfo;
import com.drarono.document.properties.handlers.ProfileMenuHandler;
import com.drarono.document.properties.info.DocInfo;
import com.drarono.document.properties.messages.Messages;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lotus.domino.Document;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ProfileSelectDialog extends Dialog {
	/**
	 * Display order of the table; sorting reorders this list in place, searching only hides rows,
	 * and a keep-open delete removes the entry.
	 */
	private List<IDocInfo> profileDocs = new ArrayList<IDocInfo>();
	private Comparator<IDocInfo> sortProfileNames;
	private Comparator<IDocInfo> sortProfileKeys;
	private Comparator<IDocInfo> sortModifiedDate;
	/**
	 * Order used when the table is first built and when a third header click clears the sort.
	 */
	private Comparator<IDocInfo> defaultSort;
	private Exception error;
	private IDocInfo selectedDoc;
	private Table table;
	/**
	 * Lowercased search text; an empty string shows every document.
	 */
	private String searchTerm = "";
	/**
	 * Mirrors the checkbox; when true, OK and delete act in place instead of closing the dialog.
	 */
	private boolean keepOpen;
	private String profileSelectTitle, profileSelectMessage;
	/**
	 * Used only to parse modified or created strings into times for sorting; strings it cannot
	 * parse fall back to text comparison.
	 */
	private DateFormat df = DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.LONG);
	
	/**
	 * Value returned by open() when delete is pressed without keep-open; the caller then deletes
	 * getSelectedDoc().
	 */
	public static final int DELETE_CODE = 42; 
	
	public ProfileSelectDialog(Shell shell, String profileSelectTitle,
			String profileSelectMessage) {
		super(shell);
		this.profileSelectTitle = profileSelectTitle;
		this.profileSelectMessage = profileSelectMessage;
		setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
		setDefaultImage(Activator.getDefault().getImage(Activator.ICON_IMAGE));
		
		// Name first, then key, both case-insensitive; e.g. ("Setup","alice") sorts before
		// ("setup","Bob") because the names tie and "alice" < "bob".
		sortProfileNames = new Comparator<IDocInfo>() {
			@Override
			public int compare(IDocInfo o1, IDocInfo o2) {
				int i = o1.getProfileName().compareToIgnoreCase(o2.getProfileName());
				if (i == 0) {
					i = o1.getProfileKey().compareToIgnoreCase(o2.getProfileKey());
				}
				return i;
			}
		};
		
		sortProfileKeys = new Comparator<IDocInfo>() {
			@Override
			public int compare(IDocInfo o1, IDocInfo o2) {
				int i = o1.getProfileKey().compareToIgnoreCase(o2.getProfileKey());
				if (i == 0) {
					i = o1.getProfileName().compareToIgnoreCase(o2.getProfileName());
				}
				return i;
			}
		};
		
		// Chronological where both dates parse, then key, then name as tie-breakers.
		sortModifiedDate = new Comparator<IDocInfo>() {
			@Override
			public int compare(IDocInfo o1, IDocInfo o2) {
				int i = compareDates(o1, o2);
				if (i == 0)
					i = o1.getProfileKey().compareToIgnoreCase(o2.getProfileKey());
				if (i == 0)
					i = o1.getProfileName().compareToIgnoreCase(o2.getProfileName());
				return i;
			}
		};
		
		defaultSort = sortProfileNames;
	}
	
	/**
	 * A document with an empty modified string is shown and sorted by its creation string instead.
	 */
	private String getLastModified(IDocInfo doc) {
		return doc.getModified().length() > 0 ? doc.getModified() : doc.getCreated();
	}
	
	private int compareDates(IDocInfo o1, IDocInfo o2) {
		// String comparison is computed first so it remains the result if either parse throws
		// below.
		int i = getLastModified(o1).compareTo(getLastModified(o2));
		try {
			i = Long.valueOf(df.parse(getLastModified(o1)).getTime())
					.compareTo(Long.valueOf(df.parse(getLastModified(o2)).getTime()));
		} catch (Exception e) {}
		return i;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		parent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout rl = (GridLayout) parent.getLayout();
		rl.numColumns = 3;
		// Unequal columns let the keep-open container take the spare width instead of stretching
		// every cell.
		rl.makeColumnsEqualWidth = false;
		if (Prefs.allowProfileDelete()) {
			// NO_ID is how buttonPressed recognises the delete button.
			Button deleteButton = createButton(parent, IDialogConstants.NO_ID,
					Messages.get(Messages.PROFILE_SELECT_DELETE_LABEL), false);
			deleteButton.setBackground(getDisplay().getSystemColor(SWT.COLOR_RED));
			deleteButton.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		} else {
			// A 120-pixel empty label fills the delete button's place so the checkbox keeps its
			// position.
			Label l = new Label(parent, SWT.NONE);
			GridData gd = new GridData();
			gd.widthHint = 120;
			l.setLayoutData(gd);
		}
		

		Composite keepOpenContainer = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.verticalSpacing = 12;
		gl.marginWidth = 36;
		keepOpenContainer.setLayout(gl);
		keepOpenContainer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		final Button keepOpenButton = new Button(keepOpenContainer, SWT.CHECK);
		keepOpenButton.setText("  " +
				Messages.get(Messages.PROFILE_SELECT_KEEP_OPEN_LABEL));
		keepOpenButton.setSelection(false);
		keepOpenButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				keepOpen = keepOpenButton.getSelection();
			}
		});
		
		// OK and Cancel are added last, so they sit to the right of the checkbox.
		super.createButtonsForButtonBar(parent);
	}
	
	public Display getDisplay() {
		// Falls back to the default display when the dialog has no parent shell.
		return getParentShell() == null ? Display.getDefault() : getParentShell().getDisplay();
	}

	public void setException(Exception error) {
		this.error = error;
	}
	
	public Exception getException() {
		return error;
	}

	public void addProfileDoc(Document doc) {
		// Null documents are skipped, so getProfileDocCount counts only real documents.
		if (doc != null) {
			profileDocs.add(new DocInfo(doc, true));
		}
	}

	public IDocInfo getSelectedDoc() {
		return selectedDoc;
	}
	
	public int getProfileDocCount() {
		return profileDocs.size();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.marginWidth = 8;
		gl_container.marginHeight = 8;
		container.setLayout(gl_container);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 600;
		container.setLayoutData(gd);

		Label label = new Label(container, SWT.NONE);
		label.setText(profileSelectMessage);
		
		createProfileTable(container);
		
		// The title is set here because the shell exists by the time the dialog area is created.
		parent.getShell().setText(profileSelectTitle);
		return container;
	}

	private void createProfileTable(Composite container) {
		Composite searchProfile = new Composite(container, SWT.NONE);
		searchProfile.setLayout(new GridLayout(3, false));
		searchProfile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label searchLabel = new Label(searchProfile, SWT.NONE);
		searchLabel.setText(Messages.get(Messages.FIELD_TABLE_SEARCH_LABEL) + ": ");
		
		final Text searchField = new Text(searchProfile, SWT.BORDER);
		searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		searchField.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE));
		searchField.addKeyListener(new KeyAdapter() {
			// keyReleased runs after the character is in the field, so the filter sees the current
			// text; every key release refilters.
			public void keyReleased(KeyEvent e) {
				searchTerm = searchField.getText().toLowerCase();
				populateTable();
			}
		});
		
		Composite fieldTableContainer = new Composite(container, SWT.NONE);
		TableColumnLayout layout = new TableColumnLayout();
		fieldTableContainer.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 200;
		fieldTableContainer.setLayoutData(gd);
		
		table = new Table(fieldTableContainer, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		createTableColumn(Messages.get(Messages.PROFILE_SELECT_COLUMN_FORM), 200, 0, layout, sortProfileNames);
		createTableColumn(Messages.get(Messages.PROFILE_SELECT_COLUMN_USER), 200, 0, layout, sortProfileKeys);
		createTableColumn(Messages.get(Messages.PROFILE_SELECT_COLUMN_MODIFIED), 80, 100, layout, sortModifiedDate);
		// A double-click or Enter on a row acts as OK; the null check ignores the event when no
		// row is involved.
		table.addListener(SWT.DefaultSelection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.item != null) {
					ProfileSelectDialog.this.okPressed();
				}
			}
		});
		
		// No sort column is marked here, so the first click on any header starts at a descending
		// sort.
		Collections.sort(profileDocs, defaultSort);
		populateTable();
	}
	
	private TableColumn createTableColumn(String label, int width, int weight, TableColumnLayout layout,
			Comparator<IDocInfo> comp) {
		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setText(label);
		col.setWidth(width);
		// A weight of 100 makes the column fixed and lets it take all spare width, while weight-0
		// columns keep their minimum width.
		col.setResizable(weight < 100);
		col.setMoveable(false);
		layout.setColumnData(col, new ColumnWeightData(weight, width));
		if (comp != null) {
			col.addSelectionListener(getSelectionAdapter(col, comp));
		}
		return col;
	}

	private SelectionAdapter getSelectionAdapter(final TableColumn column,
			final Comparator<IDocInfo> comp) {
		SelectionAdapter selectionAdapter = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Each header cycles through three states: first click sorts by its comparator
				// (DOWN), second reverses the list (UP), third restores defaultSort with no arrow;
				// clicking another header starts that one at DOWN.
				if (table.getSortColumn() == column && table.getSortDirection() != SWT.NONE) {
					if (table.getSortDirection() == SWT.DOWN) {
						table.setSortDirection(SWT.UP);
						// Reversing is enough because the list is still in this column's order
						// from the previous click.
						Collections.reverse(profileDocs);
					} else {
						table.setSortDirection(SWT.NONE);
						Collections.sort(profileDocs, defaultSort);
					}
				} else {
					table.setSortDirection(SWT.DOWN);
					Collections.sort(profileDocs, comp);
				}
				table.setSortColumn(column);
				populateTable();
			}
		};
		return selectionAdapter;
	}

	private void populateTable() {
		// Redraw is suspended while all rows are rebuilt, so the table does not repaint row by
		// row.
		table.setRedraw(false);
		table.removeAll();
		for (IDocInfo doc : profileDocs) {
			// Case-insensitive substring match on name or key; e.g. "adm" keeps a row whose key is
			// "Admin".
			if (searchTerm.length() > 0 &&
					!doc.getProfileName().toLowerCase().contains(searchTerm) &&
					!doc.getProfileKey().toLowerCase().contains(searchTerm)) {
				continue;
			}
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(doc.getDialogTitle());
			item.setText(0, doc.getProfileName());
			item.setText(1, doc.getProfileKey());
			item.setText(2, getLastModified(doc));
			// The row keeps its IDocInfo so selection handlers can recover the document.
			item.setData(doc);
		}
		table.setRedraw(true);
		table.redraw();
	}
	
    @Override
	protected void buttonPressed(int buttonId) {
    	if (buttonId == IDialogConstants.NO_ID) {
    		// With nothing selected, the delete button does nothing.
    		if (table.getSelectionCount() > 0) {
        		selectedDoc = (IDocInfo)table.getSelection()[0].getData();
    			if (keepOpen) {
    				// The list and table change only if deletion reports success; selectedDoc is
    				// cleared either way so the deleted document is not returned later.
    				if (ProfileMenuHandler.deleteProfileDoc(getParentShell(), selectedDoc)) {
    					profileDocs.remove(selectedDoc);
    					populateTable();
    					selectedDoc = null;
    				}
    			} else {
    				setReturnCode(DELETE_CODE);
    				close();
    			}
    		}
    	} else {
    		super.buttonPressed(buttonId);
    	}
    }
	
	@Override
	protected void okPressed() {
        // With no row selected, selectedDoc keeps its previous value, which is null after any
        // keep-open action.
        if (table.getSelectionCount() > 0) {
    		selectedDoc = (IDocInfo)table.getSelection()[0].getData();
    	}
        // Keep-open opens the document and stays; otherwise the base class closes with the OK
        // code.
        if (keepOpen && selectedDoc != null) {
        	ProfileMenuHandler.openProfileDoc(getParentShell(), selectedDoc);
        	selectedDoc = null;
        } else {
        	super.okPressed();
        }
	}
}
