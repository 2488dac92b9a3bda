// Stand-in for the Notes client's com.ibm.notes.java.ui.documents.NotesUIDocument: a document open in the client,
// with the fields its form shows (computed-for-display ones too) and their values.
package com.ibm.notes.java.ui.documents;

import com.ibm.notes.java.api.data.NotesDocumentData;
import com.ibm.notes.java.ui.NotesUIElement;

import java.util.List;

public class NotesUIDocument implements NotesUIElement {
	private final String url;
	private final NotesDocumentData data;
	private final List<NotesUIField> fields;

	public NotesUIDocument(String url, NotesDocumentData data, List<NotesUIField> fields) {
		this.url = url;
		this.data = data;
		this.fields = fields;
	}

	@Override
	public String getUrl() {
		return url;
	}

	public NotesDocumentData getDocumentData() {
		return data;
	}

	public NotesDocumentData getBEDocument() {
		return data;
	}

	public List<NotesUIField> getFields() {
		return fields;
	}
}
