// Stand-in for Domino Designer's DominoResourcesPlugin. Designer is not part of the Notes client stand-in:
// no workspace file is a Notes design element here.
package com.ibm.designer.domino.ide.resources;

import com.ibm.designer.domino.ide.resources.jni.NotesDesignElement;

import org.eclipse.core.resources.IFile;

public class DominoResourcesPlugin {
	public static NotesDesignElement getNotesDesignElement(IFile file) {
		return null;
	}
}
