// Stand-in for the Notes client's com.ibm.notes.java.ui.NotesUIWorkspace: the client's current element
// (the open document, if any), which the stand-in client sets.
package com.ibm.notes.java.ui;

import com.ibm.notes.java.ui.documents.NotesUIDocument;

import org.eclipse.ui.IWorkbenchPart;

public class NotesUIWorkspace {
	private static NotesUIElement currentElement;

	/** Set by the client when the user opens or leaves an element. */
	public static void setCurrentElement(NotesUIElement element) {
		currentElement = element;
	}

	public NotesUIElement getCurrentElement() {
		return currentElement;
	}

	public NotesUIDocument getUIDocument(IWorkbenchPart part) {
		return part == null ? null : part.getAdapter(NotesUIDocument.class);
	}
}
