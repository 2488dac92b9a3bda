// Stand-in for HCL Notes' lotus.domino.ViewEntry: one document entry of a view.
package lotus.domino;

public class ViewEntry extends Base {
	private final Document note;

	ViewEntry(Document note) {
		this.note = note;
	}

	public String getUniversalID() throws NotesException {
		return note.unid;
	}

	public Document getDocument() throws NotesException {
		return note.copy();
	}
}
