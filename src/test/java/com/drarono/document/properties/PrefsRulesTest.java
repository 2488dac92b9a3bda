/*
 * Checks the rules behind the settings: notes.ini values override the preference store, invalid
 * numbers fall back to defaults, and Prefs keeps what it has read until expirePrefs clears it. It
 * also checks how VisibilityTester judges selections and parts, how Messages marks unknown keys,
 * and how a registered IDialogAdditions service changes the dialog factory and the editing and
 * MIME settings. The preference store is fetched once for the class, and the two keys changed here
 * go back to their defaults after each test.
 */
package com.drarono.document.properties;

import static com.drarono.document.properties.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drarono.document.properties.api.IDialogAdditions;
import com.drarono.document.properties.api.IDialogFactory;
import com.drarono.document.properties.api.IDocInfo;
import com.drarono.document.properties.api.IDocumentDialog;
import com.drarono.document.properties.info.DocInfo;
import com.drarono.document.properties.messages.Messages;
import com.drarono.document.properties.ui.DefaultDialogFactory;
import com.ibm.csi.types.DocumentSummary;
import com.ibm.rcp.csiviews.util.IApplicationType;
import com.ibm.workplace.noteswc.views.NotesView;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;

/** The rules of the settings: Prefs, the property tester behind the menus, Messages and the additions service. */
public class PrefsRulesTest extends Fixture {
	private static IPreferenceStore store;

	@BeforeClass
	public static void start() {
		store = Activator.getDefault().getPreferenceStore();
	}

	@After
	public void tearDown() {
		store.setToDefault("profileShowAll");
		store.setToDefault("infoDialogPaneLeft");
	}

	@Test
	public void notesIniWinsOverThePreferences() throws Exception {
		// A notes.ini value decides in either direction, whatever the store holds; without one,
		// the store's value is used.
		store.setValue("profileShowAll", true);
		assertTrue(Prefs.showAllProfileDocs());
		notesIni("AdvProp_profileShowAll=0");
		assertFalse(Prefs.showAllProfileDocs());
		notesIni("AdvProp_profileShowAll=1");
		store.setValue("profileShowAll", false);
		assertTrue(Prefs.showAllProfileDocs());
	}

	@Test
	public void invalidNumbersFallBackToTheDefaults() {
		// A stored value that is not a number yields the first default passed in, here 70.
		store.setValue("infoDialogPaneLeft", "wide");
		assertEquals(70, Prefs.getInfoSashPaneSize(70, 30)[0]);
		store.setValue("infoDialogPaneLeft", 55);
		assertEquals(55, Prefs.getInfoSashPaneSize(70, 30)[0]);
	}

	@Test
	public void cachedPreferencesAreReadAgainOnlyWhenExpired() throws Exception {
		// The first read fills the cache, and the notes.ini property is then set by hand rather
		// than through notesIni, so nothing changes until expirePrefs clears the cache.
		assertTrue(Prefs.isMenuVisible());
		File ini = File.createTempFile("notes", ".ini");
		Files.writeString(ini.toPath(), "AdvProp_menuVisible=0\n");
		System.setProperty("notes.ini", ini.getPath());
		assertTrue(Prefs.isMenuVisible());
		expirePrefs();
		assertFalse(Prefs.isMenuVisible());
	}

	/**
	 * Calls the tester that the menus use, with no expected value.
	 */
	static boolean test(String property, Object receiver, String... args) {
		return new VisibilityTester().test(receiver, property, args, null);
	}

	@Test
	public void documentSelectionsAndNotesParts() throws Exception {
		// A selection counts when it holds a document summary or an XML element, but not plain
		// text or a selection that is not structured. An empty selection, or one holding only a
		// database URI, counts only with the emptyViews argument, and not at all once the profile
		// menu is hidden.
		assertTrue(test("isDocumentSelection", new StructuredSelection(new DocumentSummary("notes:///A1/0/B2"))));
		assertFalse(test("isDocumentSelection", new StructuredSelection("text")));
		assertFalse(test("isDocumentSelection", (ISelection) () -> false));
		assertTrue(test("isDocumentSelection", new StructuredSelection(
				DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("doc"))));
		assertFalse(test("isDocumentSelection", StructuredSelection.EMPTY));
		assertTrue(test("isDocumentSelection", StructuredSelection.EMPTY, "emptyViews"));
		IAdaptable uri = new IAdaptable() {
			@Override
			public <T> T getAdapter(Class<T> type) {
				return type == URI.class ? type.cast(URI.create("notes:///A1B2C3D4E5F60001")) : null;
			}
		};
		assertTrue(test("isDocumentSelection", new StructuredSelection(uri), "emptyViews"));
		assertFalse(test("isDocumentSelection", new StructuredSelection(uri)));
		notesIni("AdvProp_profileMenuVisible=0");
		assertFalse(test("isDocumentSelection", StructuredSelection.EMPTY, "emptyViews"));

		// A part counts as a Notes part when it is a NotesView or an IApplicationType, and a plain
		// object does not.
		assertTrue(test("isNotesPart", new NotesView(null)));
		assertTrue(test("isNotesPart", new IApplicationType() {
		}));
		assertFalse(test("isNotesPart", "part"));
	}

	@Test
	public void mailViewMenuFollowsItsOwnSetting() throws Exception {
		client().select("Lunch on Friday");
		assertTrue(menu().contains("Document Properties"));
		// AdvProp_menuVisibleInMailView=0 takes away Document Properties only in the mail view,
		// and the other document still offers it.
		notesIni("AdvProp_menuVisibleInMailView=0");
		assertEquals(Arrays.asList("Compare Documents", "Compare Later", "Compare with Previous (disabled)", "Profile Documents",
				"Named Documents"), menu());
		client().select("Quarterly report");
		assertTrue(menu().contains("Document Properties"));
	}

	@Test
	public void missingMessagesAreMarked() {
		// An unknown key comes back wrapped in exclamation marks, and a known key fills in its
		// argument.
		assertEquals("!no_such_key!", Messages.get("no_such_key"));
		assertEquals("Compare with Offer", Messages.get(Messages.MENU_LABEL_COMPARE_WITH, "Offer"));
	}

	/** What another product registers as the dialog additions service. */
	static class Additions implements IDialogAdditions {
		/**
		 * Holds the factory that the plug-in hands over when it picks up this service.
		 */
		IDialogFactory defaultFactory;
		/**
		 * Collects the documents passed to the one-argument trackOpenDocs.
		 */
		List<IDocInfo> tracked = new java.util.ArrayList<IDocInfo>();

		public String getVersion() {
			return "additions 2.0";
		}

		public boolean shouldAllowEditing() {
			return true;
		}

		public boolean shouldConvertMime() {
			return false;
		}

		public IDialogFactory getDialogFactory() {
			return null;
		}

		public void setDefaultDialogFactory(IDialogFactory dialogFactory) {
			defaultFactory = dialogFactory;
		}

		public void addInfoButtonBarOptions(IDocumentDialog dialog, Composite buttonBar) {
		}

		public void addInfoActionButtons(IDocumentDialog dialog, Composite parent, int columns) {
		}

		public void trackOpenDocs(IDocInfo dInfo) {
			tracked.add(dInfo);
		}

		public void trackOpenDocs(IDocInfo dInfo1, IDocInfo doInfo2) {
		}
	}

	@Test
	public void additionsServiceIsUsedUnlessNoProIsSet() throws Exception {
		// Registering the service hands it the default factory at once. Because the service offers
		// no factory of its own, the default one stays in use, while the service's answers drive
		// allowEditing and isConvertMime.
		Additions additions = new Additions();
		ServiceRegistration<IDialogAdditions> registration = Activator.getDefault().getContext()
				.registerService(IDialogAdditions.class, additions, null);
		try {
			assertTrue(additions.defaultFactory instanceof DefaultDialogFactory);
			assertSame(additions, Activator.getDefault().getDialogAdditions());
			assertTrue(Activator.getDefault().getDialogFactory() instanceof DefaultDialogFactory);
			assertTrue(Prefs.allowEditing());
			assertFalse(Prefs.isConvertMime());

			// with MIME left unconverted, each MIME part of the Body is an item of its own
			DocInfo newsletter = new DocInfo(doc("Newsletter"));
			assertEquals(3, newsletter.findField("Body").size());
			String text = InfoRulesTest.field(newsletter, "Body", 1).getValue();
			assertTrue(text, text.startsWith("--b1\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 7bit\r\n"));
			assertTrue(text, text.contains("\r\nHello from the newsletter.\r\n"));
			assertTrue(InfoRulesTest.field(newsletter, "Body", 2).getValue().contains("\r\n\"issue.pdf\"\r\n"));

			// AdvProp_noPro=1 makes the plug-in ignore the registered service, so editing turns
			// off and MIME is converted again.
			notesIni("AdvProp_noPro=1");
			assertNull(Activator.getDefault().getDialogAdditions());
			assertFalse(Prefs.allowEditing());
			assertTrue(Prefs.isConvertMime());
		} finally {
			// Unregistering in finally keeps the service from reaching later tests, even when an
			// assertion fails.
			registration.unregister();
		}
	}
}
