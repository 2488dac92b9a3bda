// Stand-in for the Notes client's com.ibm.notes.java.ui.documents.NotesUIField: a field of an open document as shown.
package com.ibm.notes.java.ui.documents;

public class NotesUIField {
	private final String name;
	private final String text;

	public NotesUIField(String name, String text) {
		this.name = name;
		this.text = text;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}
}
