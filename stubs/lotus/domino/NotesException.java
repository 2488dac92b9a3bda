// Stand-in for HCL Notes' lotus.domino.NotesException: an error of the Notes back end with its error id and text.
package lotus.domino;

public class NotesException extends Exception {
	private static final long serialVersionUID = 1L;

	public int id;
	public String text;

	public NotesException(int id, String text) {
		this(id, text, null);
	}

	public NotesException(int id, String text, Throwable cause) {
		super(text, cause);
		this.id = id;
		this.text = text;
	}
}
