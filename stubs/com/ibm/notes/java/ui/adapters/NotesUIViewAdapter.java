// Stand-in for the Notes client's com.ibm.notes.java.ui.adapters.NotesUIViewAdapter: a view element whose
// selection ("gutter view") is offered by a selection provider.
package com.ibm.notes.java.ui.adapters;

import com.ibm.notes.java.ui.views.NotesUIView;

import org.eclipse.jface.viewers.ISelectionProvider;

public interface NotesUIViewAdapter extends NotesUIView {
	ISelectionProvider getSelectionProvider();
}
