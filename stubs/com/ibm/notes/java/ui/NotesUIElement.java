// Stand-in for the Notes client's com.ibm.notes.java.ui.NotesUIElement: something the client shows, with its Notes URL.
package com.ibm.notes.java.ui;

public interface NotesUIElement {
	String getUrl();
}
