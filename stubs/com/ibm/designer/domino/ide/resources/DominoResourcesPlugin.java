// Stand-in for Domino Designer's DominoResourcesPlugin: the design note behind a file of a Designer project.
// A project stands for a database of the in-memory back end and is named after its file path ('\' between folders);
// its files are the database's design elements as Designer lays them out: Forms/<name>.form, Views/<name>.view.
package com.ibm.designer.domino.ide.resources;

import com.ibm.designer.domino.ide.resources.jni.NotesDesignElement;
import com.ibm.designer.domino.ide.resources.project.IDominoDesignerProject;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public class DominoResourcesPlugin {
	/** The form or view that the file stands for, or null for any other file. */
	public static NotesDesignElement getNotesDesignElement(IFile file) {
		IPath path = file.getFullPath();
		boolean form = path.segmentCount() == 3 && path.segment(1).equals("Forms") && "form".equals(path.getFileExtension());
		boolean view = path.segmentCount() == 3 && path.segment(1).equals("Views") && "view".equals(path.getFileExtension());
		try {
			Database db = form || view ? NotesFactory.createSession().getDatabase("", path.segment(0).replace('\\', '/'), false) : null;
			if (db == null) {
				return null;
			}
			NoteCollection notes = db.createNoteCollection(false);
			notes.setSelectForms(form);
			notes.setSelectViews(view);
			notes.buildCollection();
			for (String id = notes.getFirstNoteID(); id.length() > 0; id = notes.getNextNoteID(id)) {
				Document note = db.getDocumentByID(id);
				if (note.getItemValueString("$Title").equals(path.removeFileExtension().lastSegment())) {
					String url = note.getNotesURL();
					int noteId = Integer.parseInt(id, 16);
					String dbUrl = db.getNotesURL();
					IDominoDesignerProject project = () -> dbUrl;
					return new NotesDesignElement() {
						public String getNotesUriStr() {
							return url;
						}

						public int getNoteId() {
							return noteId;
						}

						public IDominoDesignerProject getDesignerProject() {
							return project;
						}
					};
				}
			}
		} catch (NotesException e) {
			// no such database or note: not a design element
		}
		return null;
	}
}
