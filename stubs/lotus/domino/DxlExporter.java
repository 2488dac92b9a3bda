// Stand-in for HCL Notes' lotus.domino.DxlExporter: exports a document's items in note format,
// each value as <rawitemdata type='N'> with its data in base64.
package lotus.domino;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

public class DxlExporter extends Base {
	private Vector<String> restrictTo;

	public void setRestrictToItemNames(Vector names) throws NotesException {
		restrictTo = names;
	}

	public void setForceNoteFormat(boolean force) throws NotesException {
	}

	public String exportDxl(Document doc) throws NotesException {
		StringBuilder dxl = new StringBuilder("<?xml version='1.0'?>\n<document xmlns='http://www.lotus.com/dxl'>\n");
		for (Item item : doc.items) {
			if (restrictTo == null || restrictTo.contains(item.getName())) {
				byte[] data = item.raw != null ? item.raw : item.getText().getBytes(StandardCharsets.UTF_8);
				dxl.append("<item name='").append(item.getName()).append("'><rawitemdata type='")
						.append(Integer.toHexString(item.getType())).append("'>")
						.append(Base64.getMimeEncoder().encodeToString(data)).append("</rawitemdata></item>\n");
			}
		}
		return dxl.append("</document>\n").toString();
	}
}
