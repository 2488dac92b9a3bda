// Stand-in for Domino Designer's IDominoDesignerProject: the database behind a Designer project.
package com.ibm.designer.domino.ide.resources.project;

public interface IDominoDesignerProject {
	String getNotesURL();
}
