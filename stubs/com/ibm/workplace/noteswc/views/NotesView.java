// Stand-in for the Notes client's com.ibm.workplace.noteswc.views.NotesView: the workbench part of a Notes view,
// whose context is the element (database or view) it shows.
package com.ibm.workplace.noteswc.views;

import com.ibm.notes.java.ui.NotesUIElement;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class NotesView extends ViewPart {
	private final NotesUIElement context;

	public NotesView(NotesUIElement context) {
		this.context = context;
	}

	public NotesUIElement getContext() {
		return context;
	}

	@Override
	public void createPartControl(Composite parent) {
	}

	@Override
	public void setFocus() {
	}
}
