// Stand-in for HCL Notes' lotus.domino.EmbeddedObject: a file attachment, read from DXL's
// <file name='internal name' source='original name, when it differs'> with <modified> and base64 <filedata>.
package lotus.domino;

import java.util.Base64;

import org.w3c.dom.Element;

public class EmbeddedObject extends Base {
	public static final int EMBED_ATTACHMENT = 1454;

	private final String name;
	private final String source;
	private final int size;
	final DateTime modified;

	EmbeddedObject(Element file) {
		this.name = file.getAttribute("name");
		this.source = file.hasAttribute("source") ? file.getAttribute("source") : name;
		Element data = Document.child(file, "filedata");
		this.size = data == null ? 0 : Base64.getMimeDecoder().decode(data.getTextContent().trim()).length;
		Element mod = Document.child(file, "modified");
		this.modified = mod == null ? null : DateTime.parseDxl(mod.getTextContent());
	}

	public int getType() throws NotesException {
		return EMBED_ATTACHMENT;
	}

	public String getName() {
		return name;
	}

	public String getSource() throws NotesException {
		return source;
	}

	public int getFileSize() throws NotesException {
		return size;
	}
}
