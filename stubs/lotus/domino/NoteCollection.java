// Stand-in for HCL Notes' lotus.domino.NoteCollection: the note ids of the selected classes of notes of a database.
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

public class NoteCollection extends Base {
	private final Database db;
	private boolean profiles;
	private boolean forms;
	private boolean views;
	private final List<String> ids = new ArrayList<String>();

	NoteCollection(Database db) {
		this.db = db;
	}

	public void setSelectProfiles(boolean select) throws NotesException {
		profiles = select;
	}

	public void setSelectForms(boolean select) throws NotesException {
		forms = select;
	}

	public void setSelectViews(boolean select) throws NotesException {
		views = select;
	}

	public void buildCollection() throws NotesException {
		ids.clear();
		for (Document note : db.notes) {
			if ((profiles && note.isProfile()) || (forms && "form".equals(note.kind)) || (views && "view".equals(note.kind))) {
				ids.add(note.noteId);
			}
		}
	}

	public int getCount() throws NotesException {
		return ids.size();
	}

	public String getFirstNoteID() throws NotesException {
		return ids.isEmpty() ? "" : ids.get(0);
	}

	public String getNextNoteID(String noteId) throws NotesException {
		int i = ids.indexOf(noteId);
		return i >= 0 && i < ids.size() - 1 ? ids.get(i + 1) : "";
	}
}
