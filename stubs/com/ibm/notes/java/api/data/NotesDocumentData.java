// Stand-in for the Notes client's com.ibm.notes.java.api.data.NotesDocumentData: the values of an open document.
package com.ibm.notes.java.api.data;

import java.util.List;
import java.util.Map;

public class NotesDocumentData {
	private final String unid;
	private final Map<String, List<?>> values;

	public NotesDocumentData(String unid, Map<String, List<?>> values) {
		this.unid = unid;
		this.values = values;
	}

	public String getUnid() {
		return unid;
	}

	public List<?> getItemList(String name) {
		return values.get(name);
	}
}
