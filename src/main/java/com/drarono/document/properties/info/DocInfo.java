/*
 * Captures a snapshot of one Notes document for a properties display. The constructor reads
 * identity, dates, form and title, then the items as FieldInfo rows and UI-only fields as
 * ComputedFieldInfo rows, then database details and attachments, and finally recycles the
 * document. Any exception that escapes the constructor is stored in error rather than thrown, and
 * whatever was read before it keeps its value. A non-null hiddenReason collapses both field lists
 * into one placeholder row and blanks the attachment text, and getInfo renders the metadata as
 * localized label lines.
 */
package com.drarono.document.properties.info;

import com.ibm.notes.java.ui.documents.NotesUIDocument;
import com.ibm.notes.java.ui.documents.NotesUIField;
import com.drarono.document.properties.api.IDocInfo;
import com.drarono.document.properties.api.INotesField;
import com.drarono.document.properties.api.ITableData;
import com.drarono.document.properties.messages.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.NotesException;

public class DocInfo implements IDocInfo {

	private String noteid;
	private String unid;
	private String url;
	private int size;
	private String created;
	private String accessed;
	private String modified;
	private String modifiedBy;
	private String addedInFile;
	private String modifiedInFile;

	private String form;
	private String title;
	private boolean profile;
	private boolean namedDocument;
	private boolean stub;
	private String profileName;
	private String profileKey;

	private boolean encrypted;
	private boolean signed;
	private String signer;
	private String verifier;

	private String dbName;
	private String dbServer;
	private String dbPath;
	private String dbReplicaID;
	private String dbURL;
	private int dbAccess;
	/**
	 * Non-null means the document is treated as hidden; it is set by a $KeepPrivate value of 1, by
	 * DbCache finding a hidden design, or through setHidden.
	 */
	private String hiddenReason;

	private List<FieldInfo> fields = new ArrayList<FieldInfo>();
	private Attachments attachments = new Attachments();
	private Exception error;
	
	public DocInfo(Document doc) {
		this(doc, false);
	}

	public DocInfo(Document doc, boolean isStub) {
		this(doc, isStub, null);
	}

	/**
	 * Stub mode stops after identity, dates, form, profile and title, before the signature, item,
	 * database and attachment reads and before the document is recycled. The ui may be null, in
	 * which case no computed fields are added.
	 */
	public DocInfo(Document doc, boolean isStub, final NotesUIDocument ui) {
		try {
			noteid = doc.getNoteID();
			unid = doc.getUniversalID();
			url = doc.getNotesURL();
			size = doc.getSize();
			created = Util.formatDate(doc.getCreated());
			accessed = Util.formatDate(doc.getLastAccessed());
			modified = Util.formatDate(doc.getLastModified());
			addedInFile = getDateFormula(doc, "@AddedToThisFile");
			modifiedInFile = getDateFormula(doc, "@ModifiedInThisFile");
			// The form falls back to $TITLE and then to a fixed text, so it is not empty past this
			// point.
			form = doc.getItemValueString("Form");
			if (form == null || form.length() == 0) {
				form = doc.getItemValueString("$TITLE");
			}
			if (form == null || form.length() == 0) {
				form = "UNKNOWN FORM";
			}
			profile = doc.isProfile();
			profileName = doc.getNameOfProfile();
			profileKey = doc.getKey();
			// A key starting with n= and containing /o= gets a leading c, so N=x/O=y becomes
			// cN=x/O=y; the test uses the lower-cased key, but the prefix goes on the original.
			String key = getProfileKey().toLowerCase();
			if (key.startsWith("n=") && key.contains("/o=")) {
				profileKey = "c" + profileKey;
			}
			try {
				// A named document is shown as a profile, with its name and user name replacing
				// the profile name and key; any failure here keeps the plain profile values.
				if (doc.isNamedDoc()) {
					namedDocument = true;
					profile = true;
					profileName = doc.getNameOfDoc();
					profileKey = doc.getUserNameOfDoc();
				}
			} catch (Throwable t) {
				// ignore
			}
			guessTitle(doc);
			if (isStub) {
				stub = true;
				return;
			} else {
				encrypted = doc.isEncrypted();
				signed = doc.isSigned();
				signer = doc.getSigner();
				verifier = doc.getVerifier();
				Vector<Item> items = doc.getItems();
				String itemName = "";
				Map<String, Integer> dupItems = new HashMap<String, Integer>();
				for (Item item : items) {
					try {
						itemName = item.getName().toLowerCase();
					} catch (NotesException e) {
						item = doc.getFirstItem(itemName);
					}
					// Items with the same lower-cased name are numbered by occurrence: two Body
					// items get 0 and 1, which the sort below uses to keep them in document order.
					Integer dupCount = dupItems.containsKey(itemName) ? dupItems.get(itemName) + 1 : 0;
					dupItems.put(itemName, dupCount);
					fields.add(new FieldInfo(item, dupCount));
					if (itemName.equalsIgnoreCase("$UpdatedBy")) {
						// the last entry is the most recent editor
						Vector<Object> vals = item.getValues();
						if (vals != null && vals.size() > 0) {
							modifiedBy = vals.get(vals.size() - 1).toString();
						}
					}
				}
				// Recycling waits until every item has become a FieldInfo row and $UpdatedBy has
				// been read.
				for (Item item : items) {
					try {
						item.recycle();
					} catch (Exception e) {
						// ignore this as well
					}
				}

				// A null ui throws here and lands in the catch, so computed fields are added only
				// when the UI document shows this same document. A UI field becomes a
				// ComputedFieldInfo only when its lower-cased name matches no stored item, and its
				// value list comes from the backend document behind the UI.
				try {
					// We have a UI doc. Maybe it shows a "computed" field that is not a regular item
					if (unid.equalsIgnoreCase(ui.getDocumentData().getUnid())) {
						for (NotesUIField f : ui.getFields()) {
							String name = f.getName();
							if (!dupItems.containsKey(name.toLowerCase())) {
								fields.add(new ComputedFieldInfo(name, f.getText(),
										ui.getBEDocument().getItemList(name), doc.getParentDatabase().getParent()) );
							}
						}
					}
				} catch (Exception e) {
					// no UI document, or it could not be read
				}

				Collections.sort(this.fields, new Comparator<FieldInfo>() {
					@Override
					public int compare(FieldInfo fi1, FieldInfo fi2) {
						int result = (fi1.getName().compareToIgnoreCase(fi2.getName()));
						if (result == 0) {
							result = Integer.valueOf(fi1.getDupCount()).compareTo(Integer.valueOf(fi2.getDupCount()));
						}
						return result;
					}
				});

				// findField reads through fieldsOrHiddenReason, and hiddenReason is still null
				// here, so the real fields are searched; only the first $KeepPrivate match is
				// compared with 1.
				List<INotesField> keepPrivate = findField("$KeepPrivate");
				if (keepPrivate.size() > 0 && "1".equals(keepPrivate.get(0).getValue())) {
					hiddenReason = Messages.get(Messages.ERR_KEEP_PRIVATE);
				}

				Database db = doc.getParentDatabase();
				if (db != null) {
					dbName = db.getTitle();
					dbServer = db.getServer();
					dbPath = db.getFilePath();
					dbReplicaID = db.getReplicaID();
					dbURL = db.getNotesURL();
					try {
						dbAccess = db.getCurrentAccessLevel();
					} catch (Exception e) {
						// ignore
					}

					// A hidden design replaces any $KeepPrivate reason set just above.
					if (DbCache.getInstance().isHiddenDesign(db)) {
						hiddenReason = Messages.get(Messages.ERR_HIDDEN_DB_DESIGN);
					}

					// Attachment names and modification times come from two formulas and are
					// paired by position. idx advances even when a name has no attachment object,
					// so the second name always takes the second time.
					Vector<String> names = db.getParent().evaluate("@AttachmentNames", doc);
					if (names != null) {
						Vector<Object> modDates = db.getParent().evaluate("@AttachmentModifiedTimes", doc);
						int idx = 0;
						for (String name : names) {
							EmbeddedObject att = doc.getAttachment(name);
							if (att != null) {
								attachments.add(name, att, modDates.get(idx));
								att.recycle();
							}
							idx++;
						}
						for (FieldInfo fi : fields) {
							fi.setFileInfo(attachments);
						}
					}
				}
			}
			doc.recycle();
		} catch (Exception e) {
			error = e;
		}
	}

	/**
	 * Profiles are titled by their profile name. Other documents take the first listed item with a
	 * non-empty text value, falling back to the form name, and a LastName value gets a non-empty
	 * FirstName put in front. Only non-profile titles longer than 42 characters are cut, to 42
	 * characters followed by three dots, so a 50-character subject shows its first 42 characters
	 * plus the dots.
	 */
	private void guessTitle(Document doc) {
		if (profile) {
			title = getProfileName();
		} else {
			title = form;
			String[] titleItems = {"$WindowTitle", "Subject", "$Title", "Name", "CAName", "RAName", "SubjectName", "ListName","LastName","FullName", "IDOwner", "Title"};
			for (String item : titleItems) {
				try {
					if (doc.hasItem(item)) {
						String val = doc.getItemValueString(item) + "";
						if (val.length() > 0) {
							if (item.equals("LastName")) {
								String firstName = doc.getItemValueString("FirstName") + "";
								if (firstName.length() > 0) {
									val = firstName + " " + val;
								}
							}
							title = val;
							break;
						}
					}
				} catch (Exception e) {
					// ignore
				}
			}
			if (title.length() > 42) {
				title = title.substring(0, 42) + "...";
			}
		}
	}

	/**
	 * Returns the first value of the formula result, formatted through Util when it is a DateTime.
	 * Any failure, including an empty result, gives an empty string, and getInfo then leaves out
	 * the in-file dates.
	 */
	private String getDateFormula(Document doc, String formula) {
		String result;
		try {
			Vector<Object> vec = doc.getParentDatabase().getParent().evaluate(formula, doc);
			Object o = vec.get(0);
			if (o instanceof DateTime) {
				result = Util.formatDate((DateTime) o);
			} else {
				result = o.toString();
			}
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	@Override
	public String getNoteid() {
		return noteid;
	}

	@Override
	public String getUnid() {
		return unid;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int getSize() {
		return size;
	}

	@Override
	public String getCreated() {
		return created;
	}

	@Override
	public String getAccessed() {
		return accessed;
	}

	@Override
	public String getModified() {
		return modified;
	}

	@Override
	public String getModifiedBy() {
		return modifiedBy;
	}

	@Override
	public String getAttachmentInfo() {
		if (isHidden())
			return "";
		return attachments.getInfo();
	}

	@Override
	public String getDbName() {
		return dbName;
	}

	@Override
	public String getDbServer() {
		return dbServer;
	}

	@Override
	public String getDbPath() {
		return dbPath;
	}

	@Override
	public String getDbReplicaID() {
		return dbReplicaID;
	}

	@Override
	public String getDbURL() {
		return dbURL;
	}

	@Override
	public int getDbAccess() {
		return dbAccess;
	}

	@Override
	public String getForm() {
		return form;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public boolean isProfile() {
		return profile;
	}

	@Override
	public boolean isNamedDocument() {
		return namedDocument;
	}

	@Override
	public boolean isStub() {
		return stub;
	}

	@Override
	public String getProfileName() {
		return profileName == null ? "" : profileName;
	}

	@Override
	public String getProfileKey() {
		return profileKey == null ? "" : profileKey;
	}

	/**
	 * A regular document shows its title followed by the UNID in brackets. A profile or named
	 * document without a title uses the profile name and appends a localized label, which includes
	 * the key when there is one.
	 */
	@Override
	public String getDialogTitle() {
		String title = this.title;
		String dialogTitle;
		if (profile) {
			if (title.length() == 0) {
				title = getProfileName();
			}
			if (getProfileKey().length() > 0) {
				if (namedDocument) {
					dialogTitle = title + " " + Messages.get(Messages.LABEL_NAMED_DOCUMENT_FOR, profileKey);
				} else {
					dialogTitle = title + " " + Messages.get(Messages.LABEL_PROFILE_DOCUMENT_FOR, profileKey);
				}
			} else {
				if (namedDocument) {
					dialogTitle = title + " " + Messages.get(Messages.LABEL_NAMED_DOCUMENT);
				} else {
					dialogTitle = title + " " + Messages.get(Messages.LABEL_PROFILE_DOCUMENT);
				}
			}
		} else {
			dialogTitle = title + " [" + unid + "]";
		}
		return dialogTitle;
	}

	/**
	 * Both list getters copy fieldsOrHiddenReason into a new list, so callers can change the
	 * returned list without touching fields.
	 */
	@Override
	public List<ITableData> getTableFields() {
		return new ArrayList<ITableData>(fieldsOrHiddenReason());
	}

	@Override
	public List<INotesField> getNotesFields() {
		return new ArrayList<INotesField>(fieldsOrHiddenReason());
	}

	/**
	 * When hidden, the only row is a placeholder computed field named FIELDS ARE HIDDEN, with the
	 * reason as its value.
	 */
	private List<FieldInfo> fieldsOrHiddenReason() {
		if (isHidden()) {
			List<FieldInfo> fi = new ArrayList<FieldInfo>();
			fi.add(new ComputedFieldInfo("FIELDS ARE HIDDEN", hiddenReason));
			return fi;
		} else {
			return fields;
		}
	}

	/**
	 * Matches names ignoring case and returns every match, so duplicate items come back in their
	 * sorted order; when hidden, only the placeholder is searched.
	 */
	public List<INotesField> findField(String name) {
		List<INotesField> allFields = getNotesFields();
		List<INotesField> fields = new ArrayList<INotesField>();
		for (INotesField field : allFields) {
			if (field.getName().equalsIgnoreCase(name)) {
				fields.add(field);
			}
		}
		return fields;
	}

	@Override
	public boolean isHidden() {
		if (hiddenReason != null) {
			return true;
		}
		return false;
	}

	@Override
	public void setHidden(String reason) {
		hiddenReason = reason;
	}

	@Override
	public Exception getError() {
		return error;
	}

	@Override
	public String getInfo() {
		StringBuilder info = new StringBuilder();
		info.append(Messages.get(Messages.LABEL_CREATED)).append(": \t").append(getCreated()).append('\n');
		info.append(Messages.get(Messages.LABEL_ACCESSED)).append(": \t").append(getAccessed()).append('\n');
		info.append(Messages.get(Messages.LABEL_MODIFIED)).append(": \t").append(getModified()).append('\n');
		info.append(Messages.get(Messages.LABEL_MODIFIED_BY)).append(": \t").append(getModifiedBy()).append('\n');
		info.append('\n');
		if (addedInFile.length() > 0) {
			info.append(Messages.get(Messages.LABEL_ADDED_IN_FILE)).append(": \t\t").append(addedInFile).append('\n');
			info.append(Messages.get(Messages.LABEL_MODIFIED_IN_FILE)).append(": \t").append(modifiedInFile)
					.append('\n');
			info.append('\n');
		}
		if (encrypted || signed) {
			if (encrypted) {
				info.append(Messages.get(Messages.LABEL_ENCRYPTED)).append("  ");
			}
			if (signed) {
				info.append(Messages.get(Messages.LABEL_SIGNED)).append("  ");
				if (signer != null && signer.length() > 0)
					info.append('\n').append(Messages.get(Messages.LABEL_SIGNED_BY)).append(":  ").append(signer);
				if (verifier != null && verifier.length() > 0)
					info.append('\n').append(Messages.get(Messages.LABEL_VERIFIED_BY)).append(":  ").append(verifier);
			}
			info.append('\n').append('\n');
		}
		info.append(Messages.get(Messages.LABEL_SIZE)).append(": \t")
				.append(Util.formatNumber(getSize())).append(' ')
				.append(Messages.get(Messages.LABEL_BYTES)).append('\n');
		info.append(Messages.get(Messages.LABEL_NOTEID)).append(": \t").append(getNoteid()).append('\n');
		info.append(Messages.get(Messages.LABEL_UNID)).append(": \t").append(getUnid()).append('\n');
		info.append(Messages.get(Messages.LABEL_URL)).append(": \t").append(getUrl()).append('\n');
		info.append('\n');
		info.append(Messages.get(Messages.LABEL_DB_NAME)).append(": \t").append(getDbName()).append('\n');
		info.append(Messages.get(Messages.LABEL_DB_SERVER)).append(": \t").append(getDbServer()).append('\n');
		info.append(Messages.get(Messages.LABEL_DB_PATH)).append(": \t").append(getDbPath()).append('\n');
		info.append(Messages.get(Messages.LABEL_REPLICAID)).append(":\t").append(getDbReplicaID()).append('\n');
		if (isHidden()) {
			info.append('\n').append(hiddenReason).append('\n');
		}
		return info.toString();
	}

}
