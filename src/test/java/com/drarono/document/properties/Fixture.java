package com.drarono.document.properties;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lotus.domino.Database;
import lotus.domino.DbDirectory;
import lotus.domino.Document;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;
import notesclient.NotesClient;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.BeforeClass;

/** The stand-in Notes client with the plug-in started, and what a user does with it. */
public class Fixture {
	/**
	 * Display.getDefault() binds the display to the thread that first calls it, so every test,
	 * widget and event loop here must run on that same thread.
	 */
	public static final Display display = Display.getDefault();
	private static NotesClient client;

	/**
	 * The client is built once and shared by all test classes, so whatever a test leaves behind
	 * has to be undone by reset(). A failing constructor surfaces as an unchecked
	 * IllegalStateException.
	 */
	public static NotesClient client() {
		if (client == null) {
			try {
				client = new NotesClient(display);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			client.getShell().open();
		}
		return client;
	}

	@BeforeClass
	public static void startClient() {
		client();
	}

	@After
	public void resetClient() {
		reset();
	}

	/** Closes every dialog, forgets the remembered document and goes back to the data folder's notes.ini. */
	public static void reset() {
		// Every shell but the client's is disposed, including blocking dialogs and second clients
		// a test opened, so none of them reach the next test.
		for (Shell shell : display.getShells()) {
			if (shell != client().getShell()) {
				shell.dispose();
			}
		}
		// Without a remembered document, "Compare with Previous" starts out disabled again.
		Activator.getDefault().setPreviousDoc(null);
		// Dropping the property and expiring the cache together keeps the next test from reading
		// the last test's notes.ini.
		System.clearProperty("notes.ini");
		expirePrefs();
	}

	/** Uses a notes.ini with the data folder's user and the given lines. */
	public static void notesIni(String... lines) throws Exception {
		// Each call writes a fresh file, so lines from an earlier call never carry over. The
		// UserName line always comes first.
		File ini = File.createTempFile("notes", ".ini");
		ini.deleteOnExit();
		List<String> all = new ArrayList<String>(Arrays.asList("UserName=CN=Jane Doe/O=Acme"));
		all.addAll(Arrays.asList(lines));
		Files.write(ini.toPath(), all);
		// The property is set before the cache is expired, so the next read already finds the new
		// file.
		System.setProperty("notes.ini", ini.getPath());
		expirePrefs();
	}

	/** Lets the preferences that Prefs caches for a few seconds be read again. */
	public static void expirePrefs() {
		try {
			// Reaches the private static field by name. If the field is renamed or stops being a
			// Map, every call fails with IllegalStateException.
			Field cache = Prefs.class.getDeclaredField("cachedPrefs");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Pumps the event loop until done holds, and fails after 20 seconds. It sleeps 5 ms only when
	 * no event was waiting, so a busy UI is not slowed. The condition is checked before the
	 * deadline, so one that is already true never times out.
	 */
	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and polling goes on until done or the
					// deadline.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/** The labels of the context menu as it shows now. */
	public static List<String> menu() {
		List<String> labels = new ArrayList<String>();
		for (MenuItem item : client().buildMenu()) {
			// The " (disabled)" suffix lets tests assert enablement through the label list alone.
			labels.add(item.getText() + (item.isEnabled() ? "" : " (disabled)"));
		}
		return labels;
	}

	/** Chooses the context menu entry whose label starts with label. */
	public static void click(String label) {
		click(client(), label);
	}

	/** Chooses the entry of the given client's context menu whose label starts with label. */
	public static void click(NotesClient on, String label) {
		for (MenuItem item : on.buildMenu()) {
			// The label is matched as a prefix, so "Compare with" picks the entry that carries the
			// remembered subject. Disabled entries are skipped, and when nothing matches the
			// failure lists the current menu.
			if (item.getText().startsWith(label) && item.isEnabled()) {
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		fail("no menu entry " + label + " in " + menu());
	}

	/**
	 * Returns the first visible, undisposed shell whose title starts with title, in getShells
	 * order, or null.
	 */
	static Shell find(String title) {
		for (Shell shell : display.getShells()) {
			if (!shell.isDisposed() && shell.isVisible() && shell.getText().startsWith(title)) {
				return shell;
			}
		}
		return null;
	}

	/** Waits for the window whose title starts with title. */
	public static Shell shell(String title) {
		// A one-slot array, because the lambda can only capture effectively final locals.
		Shell[] found = new Shell[1];
		until(() -> (found[0] = find(title)) != null);
		return found[0];
	}

	/** Does action; when a window titled title shows, even one that blocks, hands it to then. */
	public static void whenShown(String title, Consumer<Shell> then, Runnable action) {
		// The timer is armed before action runs because action may open a modal dialog whose own
		// event loop does not return until the dialog closes. The timer then fires inside that
		// nested loop, and then must close the shell or action never returns. Polling repeats
		// every 20 ms.
		boolean[] done = new boolean[1];
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			Shell shell = find(title);
			if (shell == null) {
				display.timerExec(20, poll[0]);
			} else {
				done[0] = true;
				then.accept(shell);
			}
		};
		display.timerExec(20, poll[0]);
		action.run();
		until(() -> done[0]);
	}

	/** The texts of a dialog's labels, which hold its message. */
	public static String message(Shell shell) {
		StringBuilder text = new StringBuilder();
		for (org.eclipse.swt.widgets.Label label : widgets(shell, org.eclipse.swt.widgets.Label.class)) {
			text.append(label.getText()).append('\n');
		}
		return text.toString();
	}

	/**
	 * Walks depth first, with a parent before its descendants in getChildren order. A matching
	 * Composite is still searched.
	 */
	public static <T> List<T> widgets(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(widgets((Composite) child, type));
			}
		}
		return found;
	}

	/** The rows of a table, the cells of each row joined by " | ". */
	public static List<String> rows(Table table) {
		List<String> rows = new ArrayList<String>();
		for (TableItem item : table.getItems()) {
			StringBuilder row = new StringBuilder();
			// With cells "a", "" and "c" a row reads "a |  | c", so an empty cell leaves two
			// spaces.
			for (int i = 0; i < table.getColumnCount(); i++) {
				row.append(i > 0 ? " | " : "").append(item.getText(i));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	/** A document of the data folder, by its Subject. */
	public static Document doc(String subject) throws Exception {
		// Searches every database of the local data directory in directory order through its "All"
		// view. The first match wins, and when none matches an IllegalArgumentException carries
		// the subject.
		Session session = NotesFactory.createSession();
		DbDirectory dir = session.getDbDirectory("");
		for (Database db = dir.getFirstDatabase(0); db != null; db = dir.getNextDatabase()) {
			ViewNavigator nav = db.getView("All").createViewNav();
			for (ViewEntry entry = nav.getFirstDocument(); entry != null; entry = nav.getNextDocument()) {
				if (entry.getDocument().getItemValueString("Subject").equals(subject)) {
					return entry.getDocument();
				}
			}
		}
		throw new IllegalArgumentException(subject);
	}
}
