// Stand-in for HCL Notes' lotus.domino.Database: a database held in memory, read from one DXL file
// (<database title path replicaid> with <document>, <form> and <view> notes).
package lotus.domino;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Database extends Base {
	private final Session parent;
	private final String title;
	private final String path;
	private final String replicaId;
	final List<Document> notes = new ArrayList<Document>();

	Database(Session parent, String fileName, Element root) throws NotesException {
		this.parent = parent;
		this.title = root.getAttribute("title");
		this.path = root.hasAttribute("path") ? root.getAttribute("path") : fileName.replace(".dxl", ".nsf");
		this.replicaId = root.getAttribute("replicaid");
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n instanceof Element && ("document".equals(n.getNodeName()) || "form".equals(n.getNodeName())
					|| "view".equals(n.getNodeName()))) {
				notes.add(new Document(this, (Element) n));
			}
		}
	}

	public Session getParent() throws NotesException {
		return parent;
	}

	public String getServer() throws NotesException {
		return "";
	}

	public String getFilePath() throws NotesException {
		return path;
	}

	public String getTitle() throws NotesException {
		return title;
	}

	public String getReplicaID() throws NotesException {
		return replicaId;
	}

	public String getNotesURL() throws NotesException {
		return "notes://" + getServer() + "/" + replicaId;
	}

	public int getCurrentAccessLevel() throws NotesException {
		return 6; // manager: the local user owns the local databases
	}

	public void open() throws NotesException {
	}

	public Document getDocumentByUNID(String unid) throws NotesException {
		for (Document note : notes) {
			if (note.unid.equalsIgnoreCase(unid)) {
				return note.copy();
			}
		}
		throw new NotesException(4091, "Invalid universal id");
	}

	/** Note ids FFFF0004 and FFFF0008 open the default form and the default view. */
	public Document getDocumentByID(String noteId) throws NotesException {
		String kind = "FFFF0004".equalsIgnoreCase(noteId) ? "form" : "FFFF0008".equalsIgnoreCase(noteId) ? "view" : null;
		for (Document note : notes) {
			if (kind == null ? Long.parseLong(note.noteId, 16) == Long.parseLong(noteId, 16)
					: kind.equals(note.kind) && note.isDefault) {
				return note.copy();
			}
		}
		throw new NotesException(4091, "Invalid or nonexistent document");
	}

	public DocumentCollection getProfileDocCollection(String profileName) throws NotesException {
		List<Document> profiles = new ArrayList<Document>();
		for (Document note : notes) {
			if (note.isProfile() && (profileName == null || profileName.equalsIgnoreCase(note.getNameOfProfile()))) {
				profiles.add(note);
			}
		}
		return new DocumentCollection(profiles);
	}

	public DocumentCollection getNamedDocumentCollection() throws NotesException {
		List<Document> named = new ArrayList<Document>();
		for (Document note : notes) {
			if (note.isNamedDoc()) {
				named.add(note);
			}
		}
		return new DocumentCollection(named);
	}

	public NoteCollection createNoteCollection(boolean selectAll) throws NotesException {
		return new NoteCollection(this);
	}

	public View getView(String name) throws NotesException {
		Document design = findDesign(name);
		return design != null && "view".equals(design.kind) ? new View(this, design) : null;
	}

	/** A form or view by name (before any '|' alias) or by UNID. */
	Document findDesign(String name) throws NotesException {
		for (Document note : notes) {
			String title = note.getItemValueString("$Title");
			if (!"document".equals(note.kind) && (note.unid.equalsIgnoreCase(name)
					|| name.equalsIgnoreCase(title.contains("|") ? title.substring(0, title.indexOf('|')) : title))) {
				return note;
			}
		}
		return null;
	}

	/** The computed-for-display fields of a form with their formulas, which a Notes client shows with a document. */
	public Map<String, String> getDisplayFormulas(String formName) throws NotesException {
		Document form = findDesign(formName);
		return form == null ? new LinkedHashMap<String, String>() : form.displayFormulas;
	}

	/** The documents (no profile, named or design notes), as a view without selection formula shows them. */
	List<Document> dataDocuments() throws NotesException {
		List<Document> docs = new ArrayList<Document>();
		for (Document note : notes) {
			if ("document".equals(note.kind) && !note.isProfile() && !note.isNamedDoc()) {
				docs.add(note);
			}
		}
		return docs;
	}
}
