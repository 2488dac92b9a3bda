// Stand-in for HCL Notes' lotus.domino.View: a view design element; it shows every document of its database.
package lotus.domino;

public class View extends Base {
	private final Database parent;
	final Document design;

	View(Database parent, Document design) {
		this.parent = parent;
		this.design = design;
	}

	public Database getParent() throws NotesException {
		return parent;
	}

	public void setAutoUpdate(boolean autoUpdate) throws NotesException {
	}

	public ViewNavigator createViewNav() throws NotesException {
		return new ViewNavigator(parent.dataDocuments());
	}
}
