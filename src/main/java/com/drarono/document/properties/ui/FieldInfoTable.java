/*
 * Builds a searchable, sortable SWT table of ITableData rows, with a row of search field and copy
 * menu above it. createTable must run first, since it creates the viewer, the sorter and the
 * filter that setFilterColors and every listener use. Column widths follow one sign rule: a
 * positive value is a visible width, and a negative value is a hidden column whose magnitude is
 * the width to restore. That rule is shared by the column menu, the resize listener and a static
 * map that later instances start from. Copy actions turn selected or all input rows into text on
 * the clipboard.
 */
package com.drarono.document.properties.ui;

import com.drarono.document.properties.api.ITableData;
import com.drarono.document.properties.messages.Messages;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class FieldInfoTable {
	
	private Text searchField;
	private TableViewer viewer;
	private RecordSorter sorter;
	private TablePatternFilter filter;
	/**
	 * Shared by the sorter to parse cell text as numbers in the default locale.
	 */
	private NumberFormat nf = NumberFormat.getInstance();
	
	/**
	 * Column index to initial width; columns 3 and 4 are negative, so they start hidden but reopen
	 * at 80 pixels.
	 */
	private static Map<Integer, Integer> DEFAULT_COLUMN_WIDTH = new ConcurrentHashMap<Integer, Integer>();
	/**
	 * Static, so widths and hidden states left by one table become the starting state of the next
	 * table created.
	 */
	private static Map<Integer, Integer> STORED_COLUMN_WIDTH;
	/**
	 * Copied when the instance is created, which is after the static block has filled
	 * STORED_COLUMN_WIDTH, so this instance can change its widths without touching the shared map.
	 */
	private Map<Integer, Integer> columnWidth = new ConcurrentHashMap<Integer, Integer>(STORED_COLUMN_WIDTH);
	
	static {
		DEFAULT_COLUMN_WIDTH.put(0, 120);
		DEFAULT_COLUMN_WIDTH.put(1, 80);
		DEFAULT_COLUMN_WIDTH.put(2, 60);
		DEFAULT_COLUMN_WIDTH.put(3, -80);
		DEFAULT_COLUMN_WIDTH.put(4, -80);
		DEFAULT_COLUMN_WIDTH.put(5, 250);
		// Must come after the puts above, so the stored map starts as a full copy of the defaults.
		STORED_COLUMN_WIDTH = new ConcurrentHashMap<Integer, Integer>(DEFAULT_COLUMN_WIDTH);
	}
	
	/**
	 * Lays out the search row, then the table, columns, context menu and input; returns the viewer
	 * that getViewer also exposes.
	 */
	public TableViewer createTable(Composite parent, final List<? extends ITableData> input) {
		Composite fullRowComp = new Composite(parent, SWT.NONE);
		// Four grid columns, while only label, text and toolbar are added, so the last cell stays
		// empty.
		fullRowComp.setLayout(new GridLayout(4, false));
		fullRowComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label searchLabel = new Label(fullRowComp, SWT.NONE);
		searchLabel.setText(Messages.get(Messages.FIELD_TABLE_SEARCH_LABEL) + ": ");
		
		searchField = new Text(fullRowComp, SWT.BORDER);
		GridData sfLD = new GridData(GridData.FILL_HORIZONTAL);
		searchField.setLayoutData(sfLD);
		searchField.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE));
		searchField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Redraw is turned off while the filter pattern changes and the viewer refreshes,
				// then one repaint follows, so rows are not painted one by one while filtering.
				viewer.getTable().setRedraw(false);
				filter.setPattern(searchField.getText());
				viewer.refresh();
				viewer.getTable().setRedraw(true);
				viewer.getTable().redraw();
			}
		});
		
		createCopyButton(fullRowComp);

		Composite viewerComp = new Composite(parent, SWT.NONE);
		TableColumnLayout tableLayout = new TableColumnLayout();
		viewerComp.setLayout(tableLayout);
		viewerComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		viewer = new TableViewer(viewerComp, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		sorter = new RecordSorter();
		viewer.setSorter(sorter);
		filter = new TablePatternFilter();
		viewer.addFilter(filter);
		
		createTableColumn(0, tableLayout, Messages.get(Messages.FIELD_TABLE_COLUMN_NAME));
		createTableColumn(1, tableLayout, Messages.get(Messages.FIELD_TABLE_COLUMN_TYPE));
		createTableColumn(2, tableLayout, Messages.get(Messages.FIELD_TABLE_COLUMN_SIZE));
		createTableColumn(3, tableLayout, Messages.get(Messages.FIELD_TABLE_COLUMN_SUMMARY));
		createTableColumn(4, tableLayout, Messages.get(Messages.FIELD_TABLE_COLUMN_SIGNED));
		createTableColumn(5, tableLayout, Messages.get(Messages.FIELD_TABLE_COLUMN_VALUE));

		GridData viewerLD = new GridData(GridData.FILL_BOTH);
		viewer.getTable().setLayoutData(viewerLD);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// A click on empty space below the rows finds no item and clears the selection.
				TableItem itemAtMousePosition = viewer.getTable().getItem(new Point(e.x, e.y));
				if(itemAtMousePosition == null) {
					viewer.setSelection(new StructuredSelection());
				}
			}
		});
		
		final Menu menu = new Menu(viewer.getTable());
		viewer.getTable().setMenu(menu);
		final MenuItem miColumns = new MenuItem(menu, SWT.CASCADE);
		miColumns.setText(Messages.get(Messages.FIELD_TABLE_MENU_COLUMNS));
		final Menu submenu = new Menu(menu);
		miColumns.setMenu(submenu);
		
		submenu.addMenuListener(new MenuListener() {
			@Override
			public void menuShown(MenuEvent e) {
				MenuItem[] items = submenu.getItems();
				for(int i=0; i<items.length; i++) {
					// Relies on the submenu items being created in column order, so item i matches
					// column i; a check means the stored width is positive.
					items[i].setSelection(columnWidth.get(i) > 0);
				}
			}
			@Override
			public void menuHidden(MenuEvent e) {
			}
		});
		
		int columnIndex = 0;
		for(final TableColumn column : viewer.getTable().getColumns()) {
			// Copied into a final local so each listener keeps its own column index.
			final int index = columnIndex++;
			MenuItem item = new MenuItem(submenu, SWT.CHECK);
			item.setText(column.getText());
			item.setSelection(column.getWidth() > 0);
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// put returns the old width while storing its negation, so one step flips
					// visibility: 120 becomes -120 and the column drops to 0; -80 becomes 80 and
					// the column reopens at 80.
					int newWidth = -columnWidth.put(index, -columnWidth.get(index));
					column.setWidth(Math.max(0, newWidth));
					// A hidden column cannot be dragged wider by hand; only the menu can show it
					// again.
					column.setResizable(column.getWidth() > 0);
				}
			});
		}

		viewer.setInput(input);
		searchField.setFocus();
		
		return viewer;
	}
	
	public TableViewer getViewer() {
		return viewer;
	}
	
	public Text getSearchField() {
		return searchField;
	}
	
	public void setFilterColors(Set<Color> c) {
		viewer.getTable().setRedraw(false);
		filter.setFilterColors(c);
		viewer.refresh();
		viewer.getTable().setRedraw(true);
		viewer.getTable().showSelection();
		viewer.getTable().redraw();
	}
	
	private TableColumn createTableColumn(final int columnNumber, final TableColumnLayout layout, String header) {
		// Unboxes the stored width, so the number must be one of the six keys set in the static
		// block.
		int width = columnWidth.get(columnNumber);
		final TableColumn column = new TableColumn(viewer.getTable(), SWT.NONE);
		column.setText(header);
		column.setWidth(Math.max(0, width));
		column.setResizable(column.getWidth() > 0);
		column.setMoveable(false);
		column.addSelectionListener(getSelectionAdapter(column, columnNumber));
		// Only the last column (index 5 when six widths exist) gets weight 100, and only if
		// visible, so it takes any spare width; the others keep their fixed width.
		int weight = (columnNumber == columnWidth.size() - 1 && column.getWidth() > 0) ? 100 : 0;
		layout.setColumnData(column, new ColumnWeightData(weight, column.getWidth()));
		column.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				if(column.getWidth() > 0) {
					// A visible column dragged below 25 pixels is hidden, and its stored width is
					// reset to the negated default, so showing it again gives the default width,
					// not the tiny one.
					if(column.getWidth() < 25) {
						column.setWidth(0);
						column.setResizable(false);
						columnWidth.put(columnNumber, -Math.abs(DEFAULT_COLUMN_WIDTH.get(columnNumber)));
					} else {
						column.setResizable(true);
						columnWidth.put(columnNumber, column.getWidth());
					}
				}
				// Runs on every resize, hidden or not, so the shared map always mirrors this
				// instance's current values.
				STORED_COLUMN_WIDTH.put(columnNumber, columnWidth.get(columnNumber));
				super.controlResized(e);
			};
		});
		return column;
	}

	/**
	 * Header click handler: moves the sorter to the next state, then shows the matching arrow on
	 * the header.
	 */
	private SelectionAdapter getSelectionAdapter(final TableColumn column, final int index) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				sorter.setColumn(index);
				int dir = sorter.getDirection();
				viewer.getTable().setSortDirection(dir);
				viewer.getTable().setSortColumn(column);
				viewer.getTable().setRedraw(false);
				viewer.refresh();
				viewer.getTable().setRedraw(true);
				viewer.getTable().redraw();
			}
		};		
	}
	
	/**
	 * Sorter states; NOSORT also starts as the sort column, which is index 0.
	 */
	private final static int NOSORT = 0;
	private final static int ASCENDING = 1;
	private final static int DESCENDING = 2;
	
	class RecordSorter extends ViewerSorter {
		
		private int sortColumn = NOSORT;
		private int direction = NOSORT;
		
		public int getDirection() {
			if(direction == DESCENDING) {
				return SWT.DOWN;
			}
			else if(direction == ASCENDING) {
				return SWT.UP;
			}
			else {
				return SWT.NONE;
			}
		}
		
		public void setColumn(int column) {
			// Clicking the same column cycles ascending, descending, none: (1+1)%3=2, (2+1)%3=0,
			// (0+1)%3=1. Another column starts at ascending.
			if(column == sortColumn)
				direction = (direction + 1) % 3;
			else {
				sortColumn = column;
				direction = ASCENDING;
			}
		}
		
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			// With no sort, every pair compares equal.
			if(direction == NOSORT) {
				return 0;
			}
			
			String s1 = ((ITableData)e1).getColumnText(sortColumn);
			String s2 = ((ITableData)e2).getColumnText(sortColumn);
			
			if(s1 == null) s1 = "";
			if(s2 == null) s2 = "";
			
			// Case-insensitive text order is the fallback.
			int rc = s1.toLowerCase().compareTo(s2.toLowerCase());
			
			//try to regard the values as numeric (resulting int wins unless it's 0)
			try {
				// parse reads a leading number, so "9" vs "10" gives -1 and 9 sorts first, though
				// text order puts "10" first; text that does not start with a number throws and
				// keeps the text order.
				Number n1 = nf.parse(s1);
				Number n2 = nf.parse(s2);
				int rc2 = Float.compare(n1.floatValue(), n2.floatValue());
				// Equal numbers, such as "1.0" and "1", fall back to the text order.
				if(rc2 != 0) {
					rc = rc2;
				}
			}
			catch(Exception e) {
				//no number possible - string sorting wins
			}
			// Descending just negates the ascending result.
			return direction == DESCENDING ? -rc : rc;
		}
	}	
	
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider, IColorProvider {
		public String getColumnText(Object obj, int index) {
			return ((ITableData)obj).getColumnText(index);
		}
		public Image getColumnImage(Object obj, int index) {
			return ((ITableData)obj).getColumnImage(index);
		}
		public Color getBackground(Object element) {
			// Row colour comes from the data; setFilterColors filters on the same value.
			return ((ITableData)element).getRowColor();
		}
		public Color getForeground(Object element) {
			return null;
		}
	}

	class TablePatternFilter extends ViewerFilter {

		private String searchString = "";
		private Set<Color> filterColors = null;

		public boolean select(Viewer viewer, Object parentElement, Object element) {
			// A null colour set means no colour filtering; otherwise a row whose colour is not in
			// the set is hidden, whatever the search text.
			if (filterColors != null && element instanceof ITableData){
				ITableData data = (ITableData) element;
				if(!filterColors.contains(data.getRowColor())) {
					return false;
				}
			}
			if (searchString.length() == 0 || element == null) {
				return true;
			}
			// Matches against the element's toString, lowercased, not against the shown cells;
			// searchString is already lowercase.
			if (element.toString().toLowerCase().indexOf(searchString) >= 0) {
				return true;
			}
			return false;
		}

		public void setPattern(String aString) {
			if (aString == null) {
				searchString = "";
			}
			else if (aString.equalsIgnoreCase(searchString)) {
				return;
			}
			else {
				searchString = aString.toLowerCase();
			}
		}
		
		public void setFilterColors(Set<Color> aSet) {
			filterColors = aSet;
		}
	}
	
	private static enum CopyDataType {CSV, NAME, VALUE, INFO};
	
	/**
	 * Returns an empty list when the selection is not structured, so callers can check size
	 * without a null test.
	 */
	private List<ITableData> getSelected() {
		List<ITableData> selected = new ArrayList<ITableData>();
		if(viewer.getSelection() instanceof IStructuredSelection) {
			selected = ((IStructuredSelection)viewer.getSelection()).toList();
		}
		return selected;
	}
	
	@SuppressWarnings("unchecked")
	private void createCopyButton(final Composite top) {
		final ToolBar toolbar = new ToolBar(top, SWT.FLAT);
		// The copy menu is a pop-up shown by hand when the toolbar item is clicked.
		final Menu dropDownMenu = new Menu(top.getShell(), SWT.POP_UP);
		
		final MenuItem copyAsCSV = new MenuItem(dropDownMenu, SWT.PUSH);
		copyAsCSV.setText(Messages.get(Messages.FIELD_TABLE_MENU_CSV_SELECTED));
		copyAsCSV.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				copyRowsToClipboard(getSelected(), CopyDataType.CSV);
			}
		});
		final MenuItem copyAllAsCSV = new MenuItem(dropDownMenu, SWT.PUSH);
		copyAllAsCSV.setText(Messages.get(Messages.FIELD_TABLE_MENU_CSV_ALL));
		copyAllAsCSV.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Copies the whole viewer input, so rows hidden by the filter are included, in
				// input order rather than sorted order.
				copyRowsToClipboard((List<ITableData>) viewer.getInput(), CopyDataType.CSV);
			}
		});

		new MenuItem(dropDownMenu, SWT.SEPARATOR);

		final MenuItem copyFieldNames = new MenuItem(dropDownMenu, SWT.PUSH);
		copyFieldNames.setText(Messages.get(Messages.FIELD_TABLE_MENU_NAME_SELECTED));
		copyFieldNames.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				copyRowsToClipboard(getSelected(), CopyDataType.NAME);
			}
		});
		
		final MenuItem copyFieldValues = new MenuItem(dropDownMenu, SWT.PUSH);
		copyFieldValues.setText(Messages.get(Messages.FIELD_TABLE_MENU_VALUE_SELECTED));
		copyFieldValues.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				copyRowsToClipboard(getSelected(), CopyDataType.VALUE);
			}
		});

		final MenuItem copyFieldInfo = new MenuItem(dropDownMenu, SWT.PUSH);
		copyFieldInfo.setText(Messages.get(Messages.FIELD_TABLE_MENU_INFO_SELECTED));
		copyFieldInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				copyRowsToClipboard(getSelected(), CopyDataType.INFO);
			}
		});
		
		final ToolItem copyButton = new ToolItem(toolbar, SWT.DROP_DOWN );
		copyButton.setText(Messages.get(Messages.FIELD_TABLE_MENU_COPY));
		copyButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Items that work on the selection are disabled when nothing is selected; the
				// copy-all item stays enabled.
				boolean isSelected = (getSelected().size() > 0);
				copyAsCSV.setEnabled(isSelected);
				copyFieldNames.setEnabled(isSelected);
				copyFieldValues.setEnabled(isSelected);
				copyFieldInfo.setEnabled(isSelected);
				Rectangle bounds = copyButton.getBounds();
				// Places the menu just below the button, converted to display coordinates.
				Point location = new Point(bounds.x, bounds.y + bounds.height);
				Point loc = toolbar.toDisplay(location);
				dropDownMenu.setLocation(loc.x, loc.y);
				dropDownMenu.setVisible(true);
			}
		});
	}

	private void copyRowsToClipboard(List<ITableData> items, CopyDataType dataType) {
		StringBuffer buf = new StringBuffer();
		// Null or empty input copies a single message line instead of data.
		if(items == null || items.size() == 0) {
			buf.append(Messages.get(Messages.FIELD_TABLE_MESSAGE_NO_SELECTION)).append('\n');
		} else {
			if(dataType == CopyDataType.CSV) {
				// The header comes from the first row alone, so every row is assumed to share its
				// columns.
				buf.append(items.get(0).getCSVHeader()).append('\n');
			}
			for(ITableData data : items) {
				switch(dataType) {
					case CSV:
						buf.append(data.getCSVText()).append('\n');
						break;
					case VALUE:
						// Keeps the preview text after the first blank line; if there is none,
						// indexOf gives -1 and the substring starts at index 1.
						buf.append(data.getPreviewText().substring(data.getPreviewText().indexOf("\n\n") + 2)).append('\n');
						break;
					case NAME:
						buf.append(data.getColumnText(0)).append('\n');
						break;
					case INFO: 
						// Each preview is followed by an empty line to separate the rows.
						buf.append(data.getPreviewText()).append('\n').append('\n');
						break;
				}
			}
		}
		// The Clipboard is opened for this one copy and disposed right after setting its contents.
		Clipboard clipboard = new Clipboard(Display.getDefault());
		clipboard.setContents(new Object[]{buf.toString()}, new Transfer[]{TextTransfer.getInstance()});
		clipboard.dispose();
	}
}
