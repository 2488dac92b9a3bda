// Stand-in for HCL Notes' lotus.domino.ViewNavigator: walks the document entries of a view.
package lotus.domino;

import java.util.List;

public class ViewNavigator extends Base {
	private final List<Document> docs;
	private int next;

	ViewNavigator(List<Document> docs) {
		this.docs = docs;
	}

	/**
	 * Ignored here, unlike Notes, which sizes its entry buffer.
	 */
	public void setBufferMaxEntries(int entries) throws NotesException {
	}

	public ViewEntry getFirstDocument() throws NotesException {
		next = 0;
		return getNextDocument();
	}

	public ViewEntry getNextDocument() throws NotesException {
		return next < docs.size() ? new ViewEntry(docs.get(next++)) : null;
	}
}
