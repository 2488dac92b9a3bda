// Stand-in for HCL Notes' lotus.domino.DocumentCollection: an ordered set of documents of a database.
package lotus.domino;

import java.util.List;

public class DocumentCollection extends Base {
	private final List<Document> notes;

	DocumentCollection(List<Document> notes) {
		this.notes = notes;
	}

	public int getCount() throws NotesException {
		return notes.size();
	}

	public Document getFirstDocument() throws NotesException {
		return notes.isEmpty() ? null : notes.get(0).copy();
	}

	public Document getNextDocument(Document doc) throws NotesException {
		for (int i = 0; i < notes.size() - 1; i++) {
			if (notes.get(i).unid.equals(doc.unid)) {
				return notes.get(i + 1).copy();
			}
		}
		return null;
	}
}
