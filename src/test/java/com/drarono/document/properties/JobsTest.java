/*
 * Runs each job of the plug-in end to end through the client from Fixture. A test selects rows,
 * chooses a context menu entry by its label, waits for the resulting window by title and then
 * reads its tables, combos and tab texts. Dialogs that block are handled with whenShown, which
 * polls for the window from a display timer while the action runs. Fixture's @After reset disposes
 * the dialogs, forgets the remembered compare document and restores notes.ini, so each test starts
 * from the same menu state.
 */
package com.drarono.document.properties;

import static com.drarono.document.properties.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import lotus.domino.DbDirectory;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import notesclient.NotesClient;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/** One test a job, each started from the plug-in's context menu in the stand-in Notes client. */
public class JobsTest extends Fixture {
	/**
	 * Finds a button by its trimmed label and fires Selection on it. A check box is flipped first,
	 * because notifyListeners does not change its state the way a real click would.
	 */
	static void press(Shell shell, String label) {
		for (Button button : widgets(shell, Button.class)) {
			if (button.getText().trim().equals(label)) {
				if ((button.getStyle() & SWT.CHECK) != 0) {
					button.setSelection(!button.getSelection());
				}
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	@Test
	public void documentPropertiesShowEveryItemWithInfoAndAttachments() throws Exception {
		client().select("Quarterly report");
		click("Document Properties");
		Shell dialog = shell("Document Properties - Quarterly report [");
		// The expected rows are sorted by name, with duplicate items in their own order. The
		// columns are name, type, size, the summary flag, the signed flag and the value, with list
		// values joined by semicolons.
		assertEquals(Arrays.asList(
				"$Action | ActionCD | 40 |  |  | <binary data>",
				"$AppData | User Data | 28 |  |  | <binary data>",
				"$FILE | Attachment | 30 | SUMMARY | SIGNED | figures.csv",
				"$FILE | Attachment | 23 | SUMMARY |  | figures.csv",
				"$UpdatedBy | Names | 20 |  |  | CN=Jane Doe/O=Acme",
				"Amount | Number | 10 | SUMMARY |  | 1250",
				"Body | Rich Text | 55 |  |  | Revenue grew by 12 percent.\nSee the attached figures.",
				"Categories | Text List | 30 | SUMMARY |  | Finance;Reports;2026",
				"DocAuthors | Authors | 20 | SUMMARY |  | CN=Jane Doe/O=Acme",
				"DocReaders | Readers List | 59 | SUMMARY |  | CN=Jane Doe/O=Acme;CN=John Smith/O=Acme;[Finance]",
				"DueDate | Time\\Date | 10 | SUMMARY |  | 09/15/2026 05:00:00 PM",
				"Form | Text | 6 | SUMMARY |  | Memo",
				"Meetings | Time\\Date Range List | 28 | SUMMARY |  | 09/02/2026;09/10/2026 09:00:00 AM - 09/10/2026 11:00:00 AM",
				"Ratios | Number List | 28 | SUMMARY |  | 0.25;1.5;3",
				"Received | RFC 822 Text | 76 |  |  | from mail.acme.example by hub.acme.example; Mon, 3 Aug 2026 10:00:00 +0000",
				"Received | RFC 822 Text | 79 |  |  | from laptop.acme.example by mail.acme.example; Mon, 3 Aug 2026 09:59:58 +0000",
				"SendTo | Names | 22 | SUMMARY |  | CN=John Smith/O=Acme",
				"Status | Text | 7 | SUMMARY |  | Final",
				"Status | Text | 7 | SUMMARY |  | Draft",
				"Subject | Text | 18 | SUMMARY |  | Quarterly report"), rows(widgets(dialog, Table.class).get(0)));

		// The info and attachment tabs keep their Text widget as the tab item's data: item 1 holds
		// the document info and item 2 the attachments.
		CTabFolder tabs = widgets(dialog, CTabFolder.class).get(0);
		String info = ((Text) tabs.getItem(1).getData()).getText();
		assertTrue(info, info.contains("Universal ID: \t" + doc("Quarterly report").getUniversalID() + "\n"));
		assertTrue(info, info.contains("Added in this file: \t\t07/03/2026 09:16:00 AM\n"));
		assertTrue(info, info.contains("Replica ID:\tA1B2C3D4E5F60001\n"));
		String files = ((Text) tabs.getItem(2).getData()).getText();
		assertTrue(files, files.contains("File name: \tfigures.csv\nFile size: \t23 bytes\nInternal name: \tATT7K2L9\n"));

		// until keeps dispatching events until Prefs reports a stored width above zero, and fails
		// after twenty seconds if none is stored.
		dialog.setSize(900, 600);
		until(() -> Prefs.getInfoDialogSize()[0] > 0);
	}

	@Test
	public void openDocumentAddsTheFormsComputedFields() throws Exception {
		client().select("Quarterly report");
		// Opening the document first lets the properties include the form's computed fields. The
		// rows are read before the document window is disposed.
		Shell document = client().openSelectedDocument();
		click("Document Properties");
		List<String> rows = rows(widgets(shell("Document Properties - Quarterly report ["), Table.class).get(0));
		document.dispose();
		assertTrue(rows.toString(), rows.contains("DisplayTotal | Computed Number | 12 | SUMMARY |  | 1250"));
		assertTrue(rows.toString(), rows.contains("AddedOn | Computed Time\\Date | 12 | SUMMARY |  | 07/03/2026 09:16:00 AM"));
	}

	@Test
	public void followSelectionsReloadsTheDialog() throws Exception {
		client().select("Quarterly report");
		click("Document Properties");
		Shell dialog = shell("Document Properties - Quarterly report [");
		// With Follow selections on, each newly selected document reloads the dialog. The title
		// and the rows are awaited because the reload runs as a job.
		press(dialog, "Follow selections");
		client().select("Offer for Globex");
		until(() -> dialog.getText().startsWith("Document Properties - Offer for Globex ["));
		until(() -> rows(widgets(dialog, Table.class).get(0)).contains("Price | Number | 10 | SUMMARY |  | 100"));
		synchronized (DbDirectory.class) { // holds the next load until following is turned off
			client().select("Quarterly report");
			// The pause gives the tracker time to start the next load and block on the held
			// monitor before following is switched off.
			Thread.sleep(1000);
			press(dialog, "Follow selections");
		}
		// The preference turns off at once, yet the load already under way still completes and the
		// tracker job then leaves the job manager.
		assertFalse(Prefs.isInfoFollowDocsEnabled());
		until(() -> dialog.getText().startsWith("Document Properties - Quarterly report [")); // the load under way ends
		until(() -> Arrays.stream(Job.getJobManager().find(null)).noneMatch(job -> job.getName().equals("document tracker job")));
	}

	@Test
	public void compareColoursChangedAndNewItemsAndFilters() {
		client().select("Offer for Globex", "Offer for Globex (revised)");
		click("Compare Documents");
		Shell dialog = shell("Compare Documents: Offer for Globex [");
		Table left = widgets(dialog, Table.class).get(0);
		Table right = widgets(dialog, Table.class).get(1);
		// In the right table a changed item is yellow and an item the left document lacks is
		// green, while an unchanged item has no colour.
		assertEquals(SWT.COLOR_YELLOW, colour(right, "Price"));
		assertEquals(SWT.COLOR_GREEN, colour(right, "Discount"));
		assertEquals(SWT.NONE, colour(left, "Customer"));

		Combo show = widgets(dialog, Combo.class).get(0);
		// Combo.select does not notify listeners, so Selection is fired by hand. Entry 1 keeps
		// only the items that differ; entry 2 keeps only Discount, the item missing on the left,
		// which leaves the left table empty.
		show.select(1);
		show.notifyListeners(SWT.Selection, new Event());
		assertEquals(Arrays.asList("Price", "Subject"), names(left));
		show.select(2);
		show.notifyListeners(SWT.Selection, new Event());
		assertEquals(Arrays.asList("Discount"), names(right));
		assertEquals(Arrays.asList(), names(left));
	}

	/**
	 * Returns SWT.COLOR_YELLOW or SWT.COLOR_GREEN when the first cell of the named row has that
	 * system colour as background, and SWT.NONE for any other colour. Fails when no row has the
	 * name.
	 */
	static int colour(Table table, String name) {
		for (int i = 0; i < table.getItemCount(); i++) {
			if (table.getItem(i).getText(0).equals(name)) {
				for (int c : new int[] { SWT.COLOR_YELLOW, SWT.COLOR_GREEN }) {
					if (table.getItem(i).getBackground(0).equals(display.getSystemColor(c))) {
						return c;
					}
				}
				return SWT.NONE;
			}
		}
		throw new AssertionError(name);
	}

	static List<String> names(Table table) {
		// Cuts each row at its first separator, which leaves the name column.
		return rows(table).stream().map(row -> row.substring(0, row.indexOf(" | "))).toList();
	}

	@Test
	public void compareLaterThenCompareWithPrevious() {
		client().select("Offer for Globex");
		// Compare with Previous stays disabled until Compare Later remembers a document, and after
		// that the entry is labelled with the remembered document's subject.
		assertTrue(menu().contains("Compare with Previous (disabled)"));
		click("Compare Later");
		until(() -> Activator.getDefault().getPreviousDoc() != null);
		assertTrue(menu().contains("Compare with Offer for Globex"));

		String[] refused = new String[1];
		// Comparing the remembered document with itself brings up a dialog titled Same document,
		// which whenShown reads and closes.
		whenShown("Same document", shell -> {
			refused[0] = message(shell);
			shell.close();
		}, () -> click("Compare with"));
		assertTrue(refused[0], refused[0].contains("remembered for comparing"));

		client().select("Offer for Globex (revised)");
		click("Compare with");
		shell("Compare Documents: Offer for Globex [");
	}

	@Test
	public void profileDocumentsListTheUsersOwnAndOpenOne() {
		client().select("Settings home");
		List<String> listed = new java.util.ArrayList<String>();
		List<String> shown = new java.util.ArrayList<String>();
		// The display filter on Show records each shell title as it opens, which proves that the
		// progress window comes before the list.
		org.eclipse.swt.widgets.Listener progress = e -> {
			if (e.widget instanceof Shell) {
				shown.add(((Shell) e.widget).getText());
			}
		};
		display.addFilter(SWT.Show, progress);
		whenShown("Profile Documents", dialog -> {
			Table table = widgets(dialog, Table.class).get(0);
			listed.addAll(rows(table));
			// Pressing OK with a row selected opens a properties dialog for a profile document,
			// which is awaited below by its title.
			table.setSelection(1);
			press(dialog, "OK");
		}, () -> click("Profile Documents"));
		display.removeFilter(SWT.Show, progress);
		assertEquals(Arrays.asList("Gathering profile documents", "Profile Documents"), shown.subList(0, 2));
		assertEquals(28, listed.size());
		assertEquals("Setting01 | cn=jane doe/o=acme | 08/02/2026 10:10:00 AM", listed.get(0));
		assertTrue(listed.stream().allMatch(row -> row.contains("| cn=jane doe/o=acme |")));
		Shell opened = shell("Document Properties - Setting03 (profile document for cn=jane doe/o=acme)");
		assertTrue(rows(widgets(opened, Table.class).get(0)).contains("Value | Text | 3 | SUMMARY |  | 3"));
	}

	@Test
	public void profileDocumentDeletedWhenAllowed() throws Exception {
		// The profile dialog offers Delete only when this notes.ini setting allows it.
		notesIni("AdvProp_profileAllowDelete=1");
		client().select("Quarterly report");
		String url = doc("Quarterly report").getParentDatabase().getProfileDocCollection("CalendarProfile").getFirstDocument().getNotesURL();
		List<String> after = new java.util.ArrayList<String>();
		whenShown("Profile Documents", dialog -> {
			Table table = widgets(dialog, Table.class).get(0);
			// Ticking Keep this dialog open lets the table be read again after the delete.
			press(dialog, "Keep this dialog open");
			Button delete = widgets(dialog, Button.class).stream().filter(b -> b.getText().trim().equals("Delete")).findFirst().get();
			assertNotEquals(delete.getBackground(), delete.getForeground());
			table.setSelection(rows(table).indexOf("CalendarProfile |  | 08/11/2026 10:10:00 AM"));
			// Delete asks for confirmation in a nested blocking dialog, which a second whenShown
			// answers.
			whenShown("Delete document", confirm -> press(confirm, "OK"), () -> press(dialog, "Delete"));
			after.addAll(rows(table));
			dialog.close();
		}, () -> click("Profile Documents"));
		assertEquals(Arrays.asList("Preferences | cn=jane doe/o=acme | 08/12/2026 10:10:00 AM"), after);
		// Once the document is deleted, its old URL no longer resolves and fails with id 4091.
		try {
			NotesFactory.createSession().resolve(url);
			throw new AssertionError("not deleted");
		} catch (NotesException expected) {
			assertEquals(4091, expected.id);
		}
	}

	@Test
	public void namedDocumentsOfADatabaseRow() {
		// A database row offers only the profile and named document entries.
		client().select("Sample Documents (sample.nsf)");
		assertEquals(Arrays.asList("Profile Documents", "Named Documents"), menu());
		List<String> listed = new java.util.ArrayList<String>();
		whenShown("Named Documents", dialog -> {
			listed.addAll(rows(widgets(dialog, Table.class).get(0)));
			dialog.close();
		}, () -> click("Named Documents"));
		assertEquals(Arrays.asList("AppState |  | 08/01/2026 10:10:00 AM", "Layout | CN=Jane Doe/O=Acme | 08/01/2026 10:10:00 AM"), listed);
	}

	@Test
	public void menusFollowThePreferencesAndNotesIni() throws Exception {
		client().select("Quarterly report");
		assertEquals(Arrays.asList("Document Properties", "Compare Documents", "Compare Later", "Compare with Previous (disabled)",
				"Profile Documents", "Named Documents"), menu());
		// Each notesIni call writes a new file, so the second call drops the lines of the first.
		// The single settings hide groups of entries, and AdvProp_menuVisible=0 hides them all.
		notesIni("AdvProp_profileMenuVisible=0", "AdvProp_compareLaterMenuVisible=0");
		assertEquals(Arrays.asList("Document Properties", "Compare Documents"), menu());
		notesIni("AdvProp_menuVisible=0");
		assertEquals(Arrays.asList(), menu());
	}

	@Test
	public void designElementsOfADesignerProject() {
		// A form of the project is read like a document, with the element's name in the dialog
		// title and its own universal ID in the info tab.
		client().select("sample.nsf/Forms/Memo.form");
		click("Document Properties");
		Shell dialog = shell("Document Properties - Memo");
		assertTrue(rows(widgets(dialog, Table.class).get(0)).contains("$Title | Text | 6 |  |  | Memo"));
		String info = ((Text) widgets(dialog, CTabFolder.class).get(0).getItem(1).getData()).getText();
		assertTrue(info, info.contains("Universal ID: \t44E881FD0872168B86ACEC32C2DA65C5\n"));

		// Two design elements are compared like documents: a changed $Title is coloured and
		// $UpdatedBy is left plain.
		client().select("sample.nsf/Forms/Memo.form", "sample.nsf/Views/All.view");
		click("Compare Documents");
		Table right = widgets(shell("Compare Documents: Memo"), Table.class).get(1);
		assertEquals(SWT.COLOR_YELLOW, colour(right, "$Title"));
		assertEquals(SWT.NONE, colour(right, "$UpdatedBy"));
	}

	@Test
	public void checkMarkSelectionOfTheMailView() throws Exception {
		// A second client is built after ViewsCheckMarkSel=1 is set, and its checked rows are what
		// Compare Documents compares. Fixture.reset disposes its shell afterwards, because it is
		// not the shared client's shell.
		notesIni("ViewsCheckMarkSel=1");
		NotesClient gutter = new NotesClient(display);
		gutter.getShell().open();
		gutter.check("Lunch on Friday", "Re: Lunch on Friday");
		click(gutter, "Compare Documents");
		assertEquals(SWT.COLOR_YELLOW, colour(widgets(shell("Compare Documents: Lunch on Friday ["), Table.class).get(1), "Subject"));

		click(gutter, "Document Properties");
		Shell dialog = shell("Document Properties - Lunch on Friday [");
		press(dialog, "Follow selections");
		gutter.select("Travel expenses");
		until(() -> dialog.getText().startsWith("Document Properties - Travel expenses ["));
		press(dialog, "Follow selections");
	}

	@Test
	public void documentUrlWithSeveralReplicasShowsTheError() {
		// A URL whose replica ID matches several local databases fails to open, and the error
		// dialog lists their file names.
		client().goTo("notes:///A1B2C3D4E5F60003/0/00000000000000000000000000000001");
		String[] error = new String[1];
		whenShown("Error", shell -> {
			error[0] = message(shell);
			shell.close();
		}, () -> click("Document Properties"));
		assertTrue(error[0], error[0].contains("Several replicas were found on local: \narchive.nsf; archive2.nsf; "));
		assertTrue(error[0], error[0].contains("The database is a local one"));
	}

	@Test
	public void keptPrivateDocumentShowsItsFieldsAreHidden() {
		// A document that its author keeps private shows a single computed entry naming
		// $KeepPrivate in place of its items.
		client().select("Private notes");
		click("Document Properties");
		Shell dialog = shell("Document Properties - Private notes [");
		assertEquals(Arrays.asList("FIELDS ARE HIDDEN | Computed Text | 0 | SUMMARY |  | "
				+ "The fields are hidden because the document's author keeps it private ($KeepPrivate)."),
				rows(widgets(dialog, Table.class).get(0)));
		assertNotNull(dialog);
	}
}
