// Stand-in for HCL Notes' lotus.domino.Form: a form design element of a database.
package lotus.domino;

public class Form extends Base {
	private final Database parent;

	Form(Database parent) {
		this.parent = parent;
	}

	public Database getParent() throws NotesException {
		return parent;
	}
}
