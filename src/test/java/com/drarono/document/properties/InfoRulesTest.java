/*
 * Checks how DocInfo and FieldInfo render the items of documents that Fixture.doc finds by
 * Subject: list and range values, flags, binary hex, duplicate items, CSV lines, dialog titles,
 * signature and encryption lines and hidden designs. Other tests pass URLs to Util.openDoc and
 * Util.convertUrl, and walk ProfileDocCollection and NamedDocCollection to see which documents
 * checkUserName keeps. Fixture's @After reset runs after each test here, so a notesIni call in one
 * test does not carry over into the next.
 */
package com.drarono.document.properties;

import static com.drarono.document.properties.Fixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarono.document.properties.api.INotesField;
import com.drarono.document.properties.handlers.NamedDocCollection;
import com.drarono.document.properties.handlers.ProfileDocCollection;
import com.drarono.document.properties.info.ComputedFieldInfo;
import com.drarono.document.properties.info.DocInfo;
import com.drarono.document.properties.info.FieldInfo;
import com.drarono.document.properties.info.Util;
import com.drarono.document.properties.messages.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

import org.junit.Test;

/** The rules of reading documents: FieldInfo, DocInfo, Util's URLs and the profile and named document lists. */
public class InfoRulesTest extends Fixture {
	/**
	 * Returns the item with this name whose duplicate count equals dup, because findField can
	 * return several items for one name: 0 picks the first and 1 the next. Fails with the name
	 * when no item matches.
	 */
	static FieldInfo field(DocInfo info, String name, int dup) {
		for (INotesField f : info.findField(name)) {
			if (f.getDupCount() == dup) {
				return (FieldInfo) f;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void listsNumbersAndDateRanges() throws Exception {
		DocInfo info = new DocInfo(doc("Quarterly report"));
		// getValueList puts one value on each line, while the properties table in JobsTest joins
		// the same values with semicolons.
		assertEquals("Finance\nReports\n2026", field(info, "Categories", 0).getValueList());
		assertEquals("0.25\n1.5\n3", field(info, "Ratios", 0).getValueList());
		FieldInfo meetings = field(info, "Meetings", 0);
		// A date range list holds single dates and ranges side by side, and a range shows its two
		// ends joined by " - ".
		assertEquals("Time\\Date Range List", meetings.getDataTypeString());
		assertEquals("09/02/2026\n09/10/2026 09:00:00 AM - 09/10/2026 11:00:00 AM", meetings.getValueList());
		FieldInfo amount = field(info, "Amount", 0);
		// getInfo ends with the flags line, a blank line and then the value, so endsWith checks
		// the flags and the value together.
		assertEquals(false, amount.isList());
		assertTrue(amount.getInfo().endsWith("Field flags: SUMMARY \n\n1250"));
		assertTrue(field(info, "DocReaders", 0).getInfo().contains("Field flags: SUMMARY READ-ACCESS NAMES \n"));
	}

	@Test
	public void binaryItemsShowHexFromTheDxlExportUnlessItIsOff() throws Exception {
		DocInfo info = new DocInfo(doc("Quarterly report"));
		// Each hex line shows five bytes and then their printable form, with a dot for each of
		// these bytes.
		assertTrue(field(info, "$Action", 0).getInfo().contains("\n00 01 02 03 04   .....\n05 06 07 08 09   .....\n"));
		assertTrue(field(info, "$AppData", 0).getInfo().contains("\n41 50 50 44 41   APPDA\n"));

		// AdvProp_noBinaryDXL=1 turns off the DXL export, so the bytes are unknown: the value is
		// marked incomplete and question marks take the place of the hex digits.
		notesIni("AdvProp_noBinaryDXL=1");
		FieldInfo action = field(new DocInfo(doc("Quarterly report")), "$Action", 0);
		assertEquals("<binary data> (incomplete)", action.getValue());
		assertTrue(action.getInfo().contains("\n?? ?? ?? ?? ??   .....\n"));
	}

	@Test
	public void duplicateItemsKeepTheirOwnValues() throws Exception {
		DocInfo info = new DocInfo(doc("Quarterly report"));
		// Items that share a name keep their own values: dup 0 is the first item and dup 1 the
		// second, and the duplicate count shows in its info and is appended to its sortable name.
		assertEquals("Final", field(info, "Status", 0).getValue());
		FieldInfo draft = field(info, "Status", 1);
		assertEquals("Draft", draft.getValue());
		assertTrue(draft.getInfo().contains("Duplicate item: 1\n"));
		assertEquals("Status-1", draft.getSortableName());
		assertTrue(field(info, "Received", 1).getValue().startsWith("from laptop.acme.example"));
	}

	@Test
	public void csvTextQuotesEveryColumn() throws Exception {
		DocInfo info = new DocInfo(doc("Quarterly report"));
		FieldInfo readers = field(info, "DocReaders", 0);
		// Every column is quoted, empty flag columns included, and list values are joined with
		// semicolons; the ComputedFieldInfo case shows that a quote inside a value is doubled.
		assertEquals("\"FIELD NAME\",\"DATA TYPE\",\"SIZE\",\"SUMMARY\",\"NAMES\",\"AUTHORS\",\"READERS\",\"ENCRYPTED\",\"SIGNED\",\"VALUE\"",
				readers.getCSVHeader());
		assertEquals("\"DocReaders\",\"Readers List\",\"59\",\"SUMMARY\",\"NAMES\",\"\",\"READERS\",\"\",\"\","
				+ "\"CN=Jane Doe/O=Acme;CN=John Smith/O=Acme;[Finance]\"", readers.getCSVText());
		assertTrue(new ComputedFieldInfo("Quote", "say \"hi\"").getCSVText().endsWith(",\"say \"\"hi\"\"\""));
	}

	@Test
	public void dialogTitlesOfDocumentsProfilesAndNamedDocuments() throws Exception {
		Document report = doc("Quarterly report");
		// A plain document's title is its Subject followed by its universal ID in brackets.
		assertEquals("Quarterly report [" + report.getUniversalID() + "]", new DocInfo(report).getDialogTitle());
		List<String> titles = new ArrayList<String>();
		// Profile and named documents are built with the second DocInfo argument set to true.
		// Their titles name the kind of document and its owner, with profile owners in lower case,
		// and a named document with no owner gets no "for" part.
		DocumentCollection profiles = report.getParentDatabase().getProfileDocCollection("Preferences");
		for (Document d = profiles.getFirstDocument(); d != null; d = profiles.getNextDocument(d)) {
			titles.add(new DocInfo(d, true).getDialogTitle());
		}
		DocumentCollection named = report.getParentDatabase().getNamedDocumentCollection();
		for (Document d = named.getFirstDocument(); d != null; d = named.getNextDocument(d)) {
			titles.add(new DocInfo(d, true).getDialogTitle());
		}
		assertEquals(Arrays.asList("Preferences (profile document for cn=jane doe/o=acme)",
				"Preferences (profile document for cn=john smith/o=acme)", "Layout (named document for CN=Jane Doe/O=Acme)",
				"Layout (named document for CN=John Smith/O=Acme)", "AppState (named document)"), titles);
	}

	@Test
	public void infoShowsSignatureEncryptionAndWhyFieldsAreHidden() throws Exception {
		String signed = new DocInfo(doc("Signed approval")).getInfo();
		// The signer and the verifier follow the SIGNED flag in the document info.
		assertTrue(signed, signed.contains("SIGNED  \nSigned by:  CN=Jane Doe/O=Acme\nVerified by:  O=Acme\n\n"));
		assertTrue(new DocInfo(doc("Salary review")).getInfo().contains("ENCRYPTED  \n\n"));

		// When the database design is hidden, a single entry holding the hidden-design message
		// takes the place of the fields, the attachment info is empty and the info text ends with
		// that message.
		DocInfo hidden = new DocInfo(doc("Design is hidden"));
		assertTrue(hidden.isHidden());
		assertEquals(Messages.get(Messages.ERR_HIDDEN_DB_DESIGN), hidden.getNotesFields().get(0).getValue());
		assertEquals(1, hidden.getTableFields().size());
		assertEquals("", hidden.getAttachmentInfo());
		assertTrue(hidden.getInfo().endsWith("\n" + Messages.get(Messages.ERR_HIDDEN_DB_DESIGN) + "\n"));
		assertTrue(!new DocInfo(doc("Quarterly report")).isHidden());
	}

	/**
	 * Returns the NotesException's id and text. Reaching fail means the URL opened although the
	 * test expects it not to.
	 */
	static String openError(String url) {
		try {
			Util.openDoc(NotesFactory.createSession(), url);
		} catch (NotesException e) {
			return e.id + " " + e.text;
		}
		fail("opened " + url);
		return null;
	}

	@Test
	public void openDocFallsBackToReplicasAndExplainsFailures() throws Exception {
		Session session = NotesFactory.createSession();
		Document second = doc("Only in the second copy");
		// The document exists only in a second replica, yet its own Notes URL still opens it, so
		// openDoc tries further replicas when the first one lacks the document.
		assertEquals(second.getUniversalID(), Util.openDoc(session, second.getNotesURL()).getUniversalID());

		// With no replica of the ID, the message names the place searched. A URL without a server
		// adds that the database is a local one, while a URL with a server shows the server name,
		// with the %40 turned into a slash, and leaves out the local hint.
		String missing = openError("notes:///FFFF000000000001/0/00000000000000000000000000000001");
		assertTrue(missing, missing.startsWith("4005 No document found for notes:///FFFF000000000001/0/"));
		assertTrue(missing, missing.contains(". \nNo replica of FFFF000000000001 was found on local. \n\nThe database is a local one"));
		String onServer = openError("notes://Hub%40Acme/FFFF000000000001/0/00000000000000000000000000000001");
		assertTrue(onServer, onServer.contains("was found on Hub/Acme") && !onServer.contains("local one"));
		// A URL with only a replica ID and no document part still fails with the no-document text,
		// but under a different id.
		assertTrue(openError("notes:///A1B2C3D4E5F60001").startsWith("99999 No document found for notes:///A1B2C3D4E5F60001"));
	}

	@Test
	public void onlyNotesUrlsAreConvertedWithoutTheirQuery() {
		// The query after "?" is cut from notes URLs, and any other scheme, like null, gives null.
		assertEquals("notes:///A1/0/B2", Util.convertUrl("notes:///A1/0/B2?OpenDocument", false));
		assertNull(Util.convertUrl("https://www.example.com/doc", false));
		assertNull(Util.convertUrl(null, false));
	}

	/**
	 * Initialises the list from the URL, walks every document it yields and collects the $Name of
	 * each one that checkUserName accepts.
	 */
	static List<String> accepted(ProfileDocCollection list, String url) throws Exception {
		list.init(NotesFactory.createSession(), url);
		List<String> result = new ArrayList<String>();
		for (Document d = list.getFirstDocument(); d != null; d = list.getNextDocument()) {
			if (list.checkUserName(d)) {
				result.add(d.getItemValueString("$Name"));
			}
		}
		return result;
	}

	@Test
	public void profileAndNamedDocumentListsKeepTheUsersOwnAndShared() throws Exception {
		// Only the session user's profile documents pass, 28 of them here. Named documents are
		// kept when their $Name ends with the user's name or with an empty owner part, and those
		// of other users are dropped.
		List<String> profiles = accepted(new ProfileDocCollection(), doc("Settings home").getNotesURL());
		assertEquals(28, profiles.size());
		assertTrue(profiles.stream().allMatch(name -> name.endsWith("_cn=jane doe/o=acme")));
		assertEquals(Arrays.asList("$named_006Layout_CN=Jane Doe/O=Acme", "$named_008AppState_"),
				accepted(new NamedDocCollection(), doc("Quarterly report").getNotesURL()));
	}
}
