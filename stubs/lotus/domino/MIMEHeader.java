// Stand-in for HCL Notes' lotus.domino.MIMEHeader: one header of a MIME entity.
package lotus.domino;

public class MIMEHeader extends Base {
	private final String name;
	private final String value;

	MIMEHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getHeaderName() throws NotesException {
		return name;
	}

	public String getHeaderValAndParams(boolean decode, boolean folded) throws NotesException {
		return value;
	}
}
