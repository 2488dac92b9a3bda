/*
 * Collects the profile documents of the database behind a Notes URL and walks them one at a time,
 * holding only the current document. init must run first, because it sets the database, the
 * collection and the count that later calls read. It uses the database's profile document
 * collection when that call succeeds. Otherwise it uses a note collection of profile notes walked
 * by note ID, and a null dc marks that case. recycle frees the Notes objects and zeroes count, so
 * the walk needs a fresh init before it can run again.
 */
package com.drarono.document.properties.handlers;

import com.drarono.document.properties.messages.Messages;

import lotus.domino.Base;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Form;
import lotus.domino.NoteCollection;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;

public class ProfileDocCollection {
	
	private Base obj;
	private Database db;
	private DocumentCollection dc;
	private NoteCollection nc;
	private Document profile;
	private String noteId;
	private int count;
	private String username;

	public void init(Session session, String url) throws NotesException {
		// A URL to a document, form or view yields its parent database. Any other resolved type
		// leaves db null, so count stays 0.
		this.obj = session.resolve(url);
		// The name is lower-cased once here so checkUserName can compare against it without regard
		// to case.
		this.username = session.getUserName().toLowerCase();
		if (this.obj != null) {
			if (this.obj instanceof Document) {
				this.db = ((Document) this.obj).getParentDatabase();
			} else if (this.obj instanceof Form) {
				this.db = ((Form) this.obj).getParent();
			} else if (this.obj instanceof View) {
				this.db = ((View) this.obj).getParent();
			} else if (this.obj instanceof Database) {
				this.db = (Database) this.obj;
			}

			if (this.db != null) {
				try {
					// built-in preferred method
					this.dc = this.db.getProfileDocCollection(null);
					this.profile = this.dc.getFirstDocument();
					this.count = this.dc.getCount();
				} catch (NotesException e) {
					// fall back to a note collection of profile notes
					this.nc = this.db.createNoteCollection(false);
					this.nc.setSelectProfiles(true);
					this.nc.buildCollection();
					this.count = this.nc.getCount();

					if (this.count > 0) {
						this.noteId = this.nc.getFirstNoteID();
						this.profile = this.db.getDocumentByID(this.noteId);
					}
				}
			}
		}
	}

	public int getCount() {
		return this.count;
	}
	
	public boolean isLocalDb() throws NotesException {
		if (this.db == null) {
			return true;
		} else if (this.db.getServer().length() == 0) {
			return true;
		}
		return false;
	}
	
	public Document getFirstDocument() throws NotesException {
		if (this.count == 0) {
			return null;
		}

		// The held document is freed before it is fetched again, so restarting the walk does not
		// leave it allocated.
		if (this.profile != null) {
			this.profile.recycle();
			this.profile = null;
		}

		if (this.dc == null) {
			this.noteId = this.nc.getFirstNoteID();
			this.profile = this.db.getDocumentByID(this.noteId);
		} else {
			this.profile = this.dc.getFirstDocument();
		}

		return this.profile;
	}

	public Document getNextDocument() throws NotesException {
		if (this.profile == null) {
			return getFirstDocument();
		}
		if (this.dc == null) {
			// The note ID path needs only the saved ID, so the current document can be freed
			// before the next one loads. A null or empty ID ends the walk with null.
			this.profile.recycle();
			this.noteId = this.nc.getNextNoteID(this.noteId);
			if (this.noteId != null && this.noteId.length() > 0) {
				this.profile = this.db.getDocumentByID(this.noteId);
			} else
				this.profile = null;
		} else {
			// The next document is fetched before the current one is recycled, because the
			// collection finds the successor from that document.
			Document next = this.dc.getNextDocument(this.profile);
			this.profile.recycle();
			this.profile = next;
		}

		return this.profile;
	}
	
	public boolean checkUserName(Document d) throws NotesException {
		String name = d.getItemValueString("$Name") + ""; // can be null
		
		// A profile is accepted when its $Name has no "_cn=" part, or when its lower-cased value
		// ends with the current user's name.
		if(!name.contains("_cn=") || name.toLowerCase().endsWith(this.username)) {
			return true;
		}
		return false;
	}

	public void recycle() {
		try {
			this.count = 0;
			if (this.profile != null) {
				this.profile.recycle();
			}
			if (this.dc != null) {
				this.dc.recycle();
			}
			if (this.nc != null) {
				this.nc.recycle();
			}
			if (this.obj != null) {
				this.obj.recycle();
			}
		} catch (Exception e) {
		}
	}
	
	public String getNoProfilesTitle() {
		return Messages.get(Messages.MSG_TITLE_NO_PROFILES);
	}

	public String getNoProfilesMessage() {
		return Messages.get(Messages.MSG_NO_PROFILES);
	}

	public String getGatheringProfilesTitle() {
		return Messages.get(Messages.MSG_TITLE_GATHERING_PROFILES);
	}

	public String getGatheringProfilesMessage() {
		return Messages.get(Messages.MSG_GATHERING_PROFILES);
	}
	
	public String getProfileDialogTitle() {
		return Messages.get(Messages.PROFILE_SELECT_DIALOG_TITLE);
	}
	
	public String getProfileDialogMessage() {
		return Messages.get(Messages.PROFILE_SELECT_DIALOG_MSG);
	}
}
