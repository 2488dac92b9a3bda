package com.drarono.document.properties;

import static com.drarono.document.properties.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** The rules of the dialogs' tables: sorting, searching, the columns menu, copying. */
public class TableRulesTest extends Fixture {
	static void sortBy(Table table, int column) {
		table.getColumn(column).notifyListeners(SWT.Selection, new Event());
	}

	static void search(Shell dialog, String text) {
		Text field = widgets(dialog, Text.class).get(0);
		field.setText(text);
		field.notifyListeners(SWT.KeyUp, new Event());
	}

	static Table properties(String title) {
		client().select(title);
		click("Document Properties");
		return widgets(shell("Document Properties - " + title + " ["), Table.class).get(0);
	}

	@Test
	public void fieldTableSortsByColumnAndNumberThenUnsorts() {
		Table table = properties("Quarterly report");
		sortBy(table, 2);
		assertEquals("Form | Text | 6", rows(table).get(0).substring(0, 15));
		assertEquals(SWT.UP, table.getSortDirection());
		sortBy(table, 2);
		assertTrue(rows(table).get(0).startsWith("Received | RFC 822 Text | 79 |"));
		sortBy(table, 2);
		assertTrue(rows(table).get(0).startsWith("$Action |"));
		sortBy(table, 1);
		assertTrue(rows(table).get(0).startsWith("$Action | ActionCD"));
		assertTrue(rows(table).get(1).startsWith("$FILE | Attachment"));
	}

	@Test
	public void fieldTableSearchMatchesNamesAndValues() {
		Table table = properties("Quarterly report");
		search(table.getShell(), "FIGURES");
		assertEquals(3, rows(table).size());
		search(table.getShell(), "status draft");
		assertEquals(1, rows(table).size());
		search(table.getShell(), "");
		assertEquals(20, rows(table).size());
	}

	@Test
	public void columnsMenuShowsAndHidesColumns() {
		Table table = properties("Offer for Globex");
		MenuItem summary = table.getMenu().getItem(0).getMenu().getItem(3);
		assertEquals("Summary", summary.getText());
		assertEquals(0, table.getColumn(3).getWidth());
		summary.notifyListeners(SWT.Selection, new Event());
		assertEquals(80, table.getColumn(3).getWidth());
		summary.notifyListeners(SWT.Selection, new Event());
		assertEquals(0, table.getColumn(3).getWidth());
	}

	@Test
	public void copyMenuPutsSelectedFieldsOnTheClipboard() throws Exception {
		Table table = properties("Offer for Globex");
		table.setSelection(3);
		java.lang.reflect.Field menus = org.eclipse.swt.widgets.Decorations.class.getDeclaredField("menus");
		menus.setAccessible(true);
		Menu menu = null;
		for (Menu m : (Menu[]) menus.get(table.getShell())) {
			if (m != null && m.getItemCount() > 0 && m.getItem(0).getText().equals("Selected fields as CSV")) {
				menu = m;
			}
		}
		menu.getItem(0).notifyListeners(SWT.Selection, new Event());
		String copied = (String) new Clipboard(display).getContents(TextTransfer.getInstance());
		assertEquals("\"FIELD NAME\",\"DATA TYPE\",\"SIZE\",\"SUMMARY\",\"NAMES\",\"AUTHORS\",\"READERS\",\"ENCRYPTED\",\"SIGNED\",\"VALUE\"\n"
				+ "\"Price\",\"Number\",\"10\",\"SUMMARY\",\"\",\"\",\"\",\"\",\"\",\"100\"\n", copied);
		menu.getItem(3).notifyListeners(SWT.Selection, new Event());
		assertEquals("Price\n", new Clipboard(display).getContents(TextTransfer.getInstance()));
	}

	@Test
	public void profileListSortsByUserThenReversesAndSearches() throws Exception {
		notesIni("AdvProp_profileShowAll=1");
		client().select("Settings home");
		List<List<String>> seen = new ArrayList<List<String>>();
		whenShown("Profile Documents", dialog -> {
			Table table = widgets(dialog, Table.class).get(0);
			seen.add(rows(table));
			sortBy(table, 1);
			seen.add(rows(table));
			sortBy(table, 1);
			seen.add(rows(table));
			sortBy(table, 1);
			seen.add(rows(table));
			search(dialog, "JOHN");
			seen.add(rows(table));
			dialog.close();
		}, () -> click("Profile Documents"));
		assertEquals(55, seen.get(0).size());
		assertTrue(seen.get(1).get(0).startsWith("Setting01 | cn=jane doe/o=acme"));
		assertTrue(seen.get(1).get(28).startsWith("Setting02 | cn=john smith/o=acme"));
		assertTrue(seen.get(2).get(0).startsWith("Setting54 | cn=john smith/o=acme"));
		assertEquals(seen.get(0), seen.get(3));
		assertEquals(27, seen.get(4).size());
		assertTrue(seen.get(4).stream().allMatch(row -> row.contains("john smith")));
	}
}
