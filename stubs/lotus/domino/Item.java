// Stand-in for HCL Notes' lotus.domino.Item: one item of a note, read from DXL. Value elements read: text,
// textlist, number, numberlist, datetime, datetimelist (datetimepair for ranges), richtext (par), object/file
// (attachment), rawitemdata type='N' (binary data of item type N; type 4 holds 16-byte note references),
// rfc822text, and mimeentity (header, content, nested mimeentity), which gives one MIME part item per entity.
package lotus.domino;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Item extends Base {
	public static final int UNKNOWN = 0;
	public static final int RICHTEXT = 1;
	public static final int COLLATION = 2;
	public static final int NOTEREFS = 4;
	public static final int ICON = 6;
	public static final int NOTELINKS = 7;
	public static final int SIGNATURE = 8;
	public static final int USERDATA = 14;
	public static final int QUERYCD = 15;
	public static final int ACTIONCD = 16;
	public static final int LSOBJECT = 20;
	public static final int HTML = 21;
	public static final int MIME_PART = 25;
	public static final int ERRORITEM = 256;
	public static final int UNAVAILABLE = 512;
	public static final int NUMBERS = 768;
	public static final int DATETIMES = 1024;
	public static final int NAMES = 1074;
	public static final int READERS = 1075;
	public static final int AUTHORS = 1076;
	public static final int ATTACHMENT = 1084;
	public static final int OTHEROBJECT = 1085;
	public static final int TEXT = 1280;
	public static final int RFC822TEXT = 1282;
	public static final int FORMULA = 1536;
	public static final int USERID = 1792;

	private Document parent;
	private final String name;
	int type;
	final List<Object> values = new ArrayList<Object>();
	byte[] raw;
	EmbeddedObject attachment;
	MIMEEntity mime;
	private boolean summary;
	private boolean signed;
	private boolean encrypted;

	Item(Document parent, String name, int type) {
		this.parent = parent;
		this.name = name;
		this.type = type;
	}

	static List<Item> fromDxl(Document parent, Element el) throws NotesException {
		Item item = new Item(parent, el.getAttribute("name"), UNKNOWN);
		Element value = null;
		for (Node n = el.getFirstChild(); n != null && value == null; n = n.getNextSibling()) {
			value = n instanceof Element ? (Element) n : null;
		}
		String kind = value == null ? "" : value.getNodeName();
		if (kind.startsWith("text")) {
			item.type = TEXT;
			for (Element text : kind.equals("text") ? List.of(value) : Document.children(value, "text")) {
				item.values.add(text.getTextContent());
			}
		} else if (kind.startsWith("number")) {
			item.type = NUMBERS;
			for (Element n : kind.equals("number") ? List.of(value) : Document.children(value, "number")) {
				item.values.add(Double.valueOf(n.getTextContent().trim()));
			}
		} else if (kind.startsWith("datetime")) {
			item.type = DATETIMES;
			NodeList list = kind.equals("datetime") ? el.getChildNodes() : value.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node n = list.item(i);
				if ("datetime".equals(n.getNodeName())) {
					item.values.add(DateTime.parseDxl(n.getTextContent()));
				} else if ("datetimepair".equals(n.getNodeName())) {
					List<Element> pair = Document.children((Element) n, "datetime");
					item.values.add(new DateRange(DateTime.parseDxl(pair.get(0).getTextContent()),
							DateTime.parseDxl(pair.get(1).getTextContent())));
				}
			}
		} else if (kind.equals("richtext")) {
			item = new RichTextItem(parent, item.name);
			StringBuilder text = new StringBuilder();
			for (Element par : Document.children(value, "par")) {
				text.append(text.length() > 0 ? "\n" : "").append(par.getTextContent());
			}
			item.values.add(text.toString());
		} else if (kind.equals("object")) {
			item.type = ATTACHMENT;
			item.attachment = new EmbeddedObject(Document.child(value, "file"));
		} else if (kind.equals("rawitemdata")) {
			item.type = Integer.parseInt(value.getAttribute("type"));
			item.raw = Base64.getMimeDecoder().decode(value.getTextContent().trim());
			for (int i = 0; item.type == NOTEREFS && i + 16 <= item.raw.length; i += 16) {
				StringBuilder unid = new StringBuilder();
				for (int j = i; j < i + 16; j++) {
					unid.append(String.format("%02X", item.raw[j]));
				}
				item.values.add(unid.toString());
			}
		} else if (kind.equals("rfc822text")) {
			item.type = RFC822TEXT;
			item.values.add(value.getTextContent().trim());
		}
		if ("true".equals(el.getAttribute("names")) || "true".equals(el.getAttribute("readers"))
				|| "true".equals(el.getAttribute("authors"))) {
			item.type = "true".equals(el.getAttribute("readers")) ? READERS : "true".equals(el.getAttribute("authors")) ? AUTHORS : NAMES;
		}
		item.summary = "true".equals(el.getAttribute("summary"));
		item.signed = "true".equals(el.getAttribute("sign"));
		item.encrypted = "true".equals(el.getAttribute("seal"));
		List<Item> result = new ArrayList<Item>();
		if (kind.equals("mimeentity")) {
			MIMEEntity root = new MIMEEntity(null, value);
			for (int i = 0; i < root.count(); i++) {
				Item part = item.copy(parent);
				part.type = MIME_PART;
				part.mime = root;
				result.add(part);
			}
		} else {
			result.add(item);
		}
		return result;
	}

	Item copy(Document newParent) {
		Item copy = type == RICHTEXT ? new RichTextItem(newParent, name) : new Item(newParent, name, type);
		copy.values.addAll(values);
		copy.raw = raw;
		copy.attachment = attachment;
		copy.mime = mime;
		copy.summary = summary;
		copy.signed = signed;
		copy.encrypted = encrypted;
		return copy;
	}

	private boolean isTextType() {
		return type == TEXT || type == NAMES || type == READERS || type == AUTHORS || type == NOTEREFS;
	}

	public String getName() throws NotesException {
		return name;
	}

	public int getType() throws NotesException {
		return type;
	}

	public Document getParent() throws NotesException {
		return parent;
	}

	public void remove() throws NotesException {
		parent.items.remove(this);
	}

	/** The length of the stored value: a 2-byte type word, then the data (lists add a count and lengths). */
	public int getValueLength() throws NotesException {
		int list = values.size() > 1 ? 2 + (isTextType() ? 2 * values.size() : 0) : 0;
		if (raw != null) {
			return 2 + raw.length;
		} else if (type == NUMBERS) {
			return 2 + list + 8 * values.size();
		} else if (type == DATETIMES) {
			int size = 2 + list;
			for (Object v : values) {
				size += v instanceof DateRange ? 16 : 8;
			}
			return size;
		} else if (type == ATTACHMENT) {
			return 2 + 48 + attachment.getName().length();
		} else if (type == MIME_PART) {
			return 2 + mime.getContentAsText().getBytes(StandardCharsets.UTF_8).length;
		}
		return 2 + list + getText().getBytes(StandardCharsets.UTF_8).length;
	}

	public String getText() throws NotesException {
		if (type == MIME_PART) {
			return mime.allText();
		}
		StringBuilder text = new StringBuilder();
		for (Object v : values) {
			String s = v instanceof Double && ((Double) v) == Math.rint((Double) v) ? Long.toString(((Double) v).longValue()) : v.toString();
			text.append(text.length() > 0 ? ";" : "").append(s);
		}
		return text.toString();
	}

	public String getValueString() throws NotesException {
		if (type == ATTACHMENT) {
			return attachment.getName();
		}
		return isTextType() || type == RICHTEXT || type == RFC822TEXT ? (values.isEmpty() ? "" : values.get(0).toString()) : "";
	}

	/** The values; a date range gives its start and its end. */
	public Vector getValues() throws NotesException {
		if (raw != null && type != NOTEREFS || type == ATTACHMENT || type == MIME_PART || type == RICHTEXT) {
			return null;
		}
		Vector<Object> result = new Vector<Object>();
		for (Object v : values) {
			if (v instanceof DateRange) {
				result.add(((DateRange) v).getStartDateTime());
				result.add(((DateRange) v).getEndDateTime());
			} else {
				result.add(v);
			}
		}
		return result;
	}

	/** The date-times of a date item, one entry a value; a date range has none (null). */
	public Vector getValueDateTimeArray() throws NotesException {
		if (type != DATETIMES) {
			throw new NotesException(4000, "Item value is not a date");
		}
		Vector<Object> result = new Vector<Object>();
		for (Object v : values) {
			result.add(v instanceof DateRange ? null : v);
		}
		return result;
	}

	public byte[] getValueCustomDataBytes(String typeName) throws NotesException {
		if (type != USERDATA) {
			throw new NotesException(4000, "Item value is not custom data");
		}
		return raw;
	}

	public MIMEEntity getMIMEEntity() throws NotesException {
		return mime;
	}

	public boolean isSummary() throws NotesException {
		return summary;
	}

	public boolean isNames() throws NotesException {
		return type == NAMES || type == READERS || type == AUTHORS;
	}

	public boolean isReaders() throws NotesException {
		return type == READERS;
	}

	public boolean isAuthors() throws NotesException {
		return type == AUTHORS;
	}

	public boolean isSigned() throws NotesException {
		return signed;
	}

	public boolean isEncrypted() throws NotesException {
		return encrypted;
	}
}
