// Stand-in for Domino Designer's NotesDesignElement: a design element of a Designer project.
package com.ibm.designer.domino.ide.resources.jni;

import com.ibm.designer.domino.ide.resources.project.IDominoDesignerProject;

public interface NotesDesignElement {
	String getNotesUriStr();

	int getNoteId();

	IDominoDesignerProject getDesignerProject();
}
