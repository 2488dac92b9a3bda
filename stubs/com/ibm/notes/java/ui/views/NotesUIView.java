// Stand-in for the Notes client's com.ibm.notes.java.ui.views.NotesUIView: a view open in the client.
package com.ibm.notes.java.ui.views;

import com.ibm.notes.java.ui.NotesUIElement;

public interface NotesUIView extends NotesUIElement {
}
