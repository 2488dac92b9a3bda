// Stand-in for HCL Notes' lotus.domino.MIMEEntity: a MIME entity tree read from DXL
// (<mimeentity> with <header name='...'>value</header>, <content> and child <mimeentity> elements).
package lotus.domino;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MIMEEntity extends Base {
	private final MIMEEntity parent;
	private final Vector<MIMEHeader> headers = new Vector<MIMEHeader>();
	private final List<MIMEEntity> children = new ArrayList<MIMEEntity>();
	private String content = "";

	MIMEEntity(MIMEEntity parent, Element el) {
		this.parent = parent;
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if ("header".equals(n.getNodeName())) {
				headers.add(new MIMEHeader(((Element) n).getAttribute("name"), n.getTextContent().trim()));
			} else if ("content".equals(n.getNodeName())) {
				content = n.getTextContent().trim();
			} else if ("mimeentity".equals(n.getNodeName())) {
				children.add(new MIMEEntity(this, (Element) n));
			}
		}
	}

	/** The entities of this tree. */
	int count() {
		int count = 1;
		for (MIMEEntity child : children) {
			count += child.count();
		}
		return count;
	}

	/** The text of all parts of this tree. */
	String allText() {
		StringBuilder text = new StringBuilder(content);
		for (MIMEEntity child : children) {
			text.append(text.length() > 0 ? "\n" : "").append(child.allText());
		}
		return text.toString();
	}

	private String boundary() {
		MIMEHeader type = getNthHeader("Content-Type");
		String value = "";
		try {
			value = type == null ? "" : type.getHeaderValAndParams(false, false);
		} catch (NotesException e) {
			// no boundary
		}
		int b = value.indexOf("boundary=");
		return b < 0 ? "" : value.substring(b + 9).replace("\"", "").split(";")[0].trim();
	}

	public MIMEEntity getParentEntity() throws NotesException {
		return parent;
	}

	public String getPreamble() throws NotesException {
		return "";
	}

	public String getBoundaryStart() throws NotesException {
		return parent == null ? "" : "--" + parent.boundary() + "\r\n";
	}

	/** The closing boundary follows the last child of a multipart entity. */
	public String getBoundaryEnd() throws NotesException {
		return parent != null && parent.children.get(parent.children.size() - 1) == this ? "--" + parent.boundary() + "--" : "";
	}

	public Vector<MIMEHeader> getHeaderObjects() throws NotesException {
		return headers;
	}

	public MIMEHeader getNthHeader(String name) {
		for (MIMEHeader header : headers) {
			try {
				if (header.getHeaderName().equalsIgnoreCase(name)) {
					return header;
				}
			} catch (NotesException e) {
				// not this one
			}
		}
		return null;
	}

	public String getSomeHeaders(Vector names, boolean inclusive) throws NotesException {
		StringBuilder result = new StringBuilder();
		for (MIMEHeader header : headers) {
			if (names.contains(header.getHeaderName()) == inclusive) {
				result.append(header.getHeaderName()).append(": ").append(header.getHeaderValAndParams(false, true)).append("\r\n");
			}
		}
		return result.toString();
	}

	/** Encoding constants of Notes, from Content-Transfer-Encoding (1730: binary). */
	public int getEncoding() throws NotesException {
		MIMEHeader h = getNthHeader("Content-Transfer-Encoding");
		String enc = h == null ? "" : h.getHeaderValAndParams(false, false).toLowerCase();
		return enc.equals("quoted-printable") ? 1726 : enc.equals("base64") ? 1727 : enc.equals("7bit") ? 1728
				: enc.equals("8bit") ? 1729 : enc.equals("binary") ? 1730 : 1725;
	}

	public String getContentAsText() {
		return content;
	}

	public MIMEEntity getFirstChildEntity() throws NotesException {
		return children.isEmpty() ? null : children.get(0);
	}

	public MIMEEntity getNextSibling() throws NotesException {
		if (parent == null) {
			return null;
		}
		int i = parent.children.indexOf(this);
		return i < parent.children.size() - 1 ? parent.children.get(i + 1) : null;
	}
}
