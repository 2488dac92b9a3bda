// Stand-in for HCL Notes' lotus.domino.Document: a note (document, form or view) of an in-memory database.
// Each open document is a copy of the stored note, so removing an item changes only that copy, as in Notes.
package lotus.domino;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Document extends Base {
	private static final String PROFILE_PREFIX = "$profile_";
	private static final String NAMED_PREFIX = "$named_";

	private final Database db;
	final String kind;
	final boolean isDefault;
	final String noteId;
	final String unid;
	private final DateTime created;
	private final DateTime revised;
	private final DateTime accessed;
	final DateTime modifiedInFile;
	final DateTime addedToFile;
	final Map<String, String> displayFormulas;
	final List<Item> items = new ArrayList<Item>();

	Document(Database db, Element el) throws NotesException {
		this.db = db;
		this.kind = el.getNodeName();
		this.isDefault = "true".equals(el.getAttribute("default"));
		Element info = child(el, "noteinfo");
		this.noteId = info.getAttribute("noteid");
		this.unid = info.getAttribute("unid");
		this.created = date(info, "created");
		this.revised = date(info, "revised");
		this.accessed = date(info, "lastaccessed");
		this.modifiedInFile = date(info, "modified");
		this.addedToFile = date(info, "addedtofile");
		this.displayFormulas = new LinkedHashMap<String, String>();
		if (el.hasAttribute("name")) {
			Item title = new Item(this, "$Title", Item.TEXT);
			title.values.add(el.getAttribute("name"));
			items.add(title);
		}
		NodeList children = el.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if ("item".equals(n.getNodeName())) {
				items.addAll(Item.fromDxl(this, (Element) n));
			} else if ("updatedby".equals(n.getNodeName())) {
				Item updatedBy = new Item(this, "$UpdatedBy", Item.NAMES);
				for (Element name : children((Element) n, "name")) {
					updatedBy.values.add(name.getTextContent().trim());
				}
				items.add(updatedBy);
			}
		}
		for (Element field : children(el, "field")) {
			if ("computedfordisplay".equals(field.getAttribute("kind"))) {
				displayFormulas.put(field.getAttribute("name"), field.getTextContent().trim());
			}
		}
	}

	private Document(Document stored) {
		this.db = stored.db;
		this.kind = stored.kind;
		this.isDefault = stored.isDefault;
		this.noteId = stored.noteId;
		this.unid = stored.unid;
		this.created = stored.created;
		this.revised = stored.revised;
		this.accessed = stored.accessed;
		this.modifiedInFile = stored.modifiedInFile;
		this.addedToFile = stored.addedToFile;
		this.displayFormulas = stored.displayFormulas;
		for (Item item : stored.items) {
			items.add(item.copy(this));
		}
	}

	Document copy() {
		return new Document(this);
	}

	static Element child(Element el, String name) {
		List<Element> found = children(el, name);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The descendants of el with the given element name, in document order. */
	static List<Element> children(Element el, String name) {
		List<Element> found = new ArrayList<Element>();
		NodeList list = el.getElementsByTagName(name);
		for (int i = 0; i < list.getLength(); i++) {
			found.add((Element) list.item(i));
		}
		return found;
	}

	private static DateTime date(Element info, String name) {
		Element el = info == null ? null : child(info, name);
		return el == null ? null : DateTime.parseDxl(el.getTextContent());
	}

	public Database getParentDatabase() throws NotesException {
		return db;
	}

	public String getNoteID() throws NotesException {
		return noteId;
	}

	public String getUniversalID() throws NotesException {
		return unid;
	}

	public String getNotesURL() throws NotesException {
		return db.getNotesURL() + "/0/" + unid;
	}

	/** The note's size: its items' values and names. */
	public int getSize() throws NotesException {
		int size = 0;
		for (Item item : items) {
			size += item.getValueLength() + item.getName().length();
		}
		return size;
	}

	public DateTime getCreated() throws NotesException {
		return created;
	}

	public DateTime getLastAccessed() throws NotesException {
		return accessed;
	}

	public DateTime getLastModified() throws NotesException {
		return revised;
	}

	public Vector<Item> getItems() throws NotesException {
		return new Vector<Item>(items);
	}

	public Item getFirstItem(String name) throws NotesException {
		for (Item item : items) {
			if (item.getName().equalsIgnoreCase(name)) {
				return item;
			}
		}
		return null;
	}

	public boolean hasItem(String name) throws NotesException {
		return getFirstItem(name) != null;
	}

	public String getItemValueString(String name) throws NotesException {
		Item item = getFirstItem(name);
		return item == null ? "" : item.getValueString();
	}

	/** The $Name item of a profile or named document: prefix, 3-digit name length, name, '_', key. */
	private String[] nameAndKey(String prefix) throws NotesException {
		String name = getItemValueString("$Name");
		if (!name.startsWith(prefix) || name.length() < prefix.length() + 3) {
			return null;
		}
		int start = prefix.length() + 3;
		int end = Math.min(name.length(), start + Integer.parseInt(name.substring(prefix.length(), start)));
		return new String[] { name.substring(start, end), end < name.length() ? name.substring(end + 1) : "" };
	}

	public boolean isProfile() throws NotesException {
		return nameAndKey(PROFILE_PREFIX) != null;
	}

	public String getNameOfProfile() throws NotesException {
		String[] nk = nameAndKey(PROFILE_PREFIX);
		return nk == null ? "" : nk[0];
	}

	public String getKey() throws NotesException {
		String[] nk = nameAndKey(PROFILE_PREFIX);
		return nk == null ? "" : nk[1];
	}

	public boolean isNamedDoc() throws NotesException {
		return nameAndKey(NAMED_PREFIX) != null;
	}

	public String getNameOfDoc() throws NotesException {
		String[] nk = nameAndKey(NAMED_PREFIX);
		return nk == null ? "" : nk[0];
	}

	public String getUserNameOfDoc() throws NotesException {
		String[] nk = nameAndKey(NAMED_PREFIX);
		return nk == null ? "" : nk[1];
	}

	public boolean isEncrypted() throws NotesException {
		return hasItem("$Seal");
	}

	public boolean isSigned() throws NotesException {
		return hasItem("$Signature");
	}

	/** The signer is the last editor ($UpdatedBy) of a signed document. */
	public String getSigner() throws NotesException {
		Item updatedBy = getFirstItem("$UpdatedBy");
		return isSigned() && updatedBy != null && !updatedBy.values.isEmpty()
				? (String) updatedBy.values.get(updatedBy.values.size() - 1) : "";
	}

	/** The certifier that verifies the signer: the part of the signer's name after its common name. */
	public String getVerifier() throws NotesException {
		String signer = getSigner();
		return signer.contains("/") ? signer.substring(signer.indexOf('/') + 1) : "";
	}

	public EmbeddedObject getAttachment(String name) throws NotesException {
		for (Item item : items) {
			if (item.attachment != null && item.attachment.getName().equalsIgnoreCase(name)) {
				return item.attachment;
			}
		}
		return null;
	}

	public Vector getReceivedItemText() throws NotesException {
		Vector<String> result = new Vector<String>();
		for (Item item : items) {
			if (item.getName().equalsIgnoreCase("Received")) {
				result.add(item.getText());
			}
		}
		return result;
	}

	public Vector getFolderReferences() throws NotesException {
		return new Vector<String>();
	}

	public void removePermanently(boolean force) throws NotesException {
		db.notes.removeIf(note -> note.unid.equals(unid));
	}
}
