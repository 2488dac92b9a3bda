// Stand-in for HCL Notes' lotus.domino.Base (Notes Java back-end API): the root of every Notes object.
package lotus.domino;

public abstract class Base {
	/** Frees the Notes handle; the in-memory stand-in has nothing to free. */
	public void recycle() throws NotesException {
	}
}
