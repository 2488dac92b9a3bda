/*
 * Decides whether a database's design is hidden and remembers the answer per server and file path
 * for as long as the single instance lives. The first check sends a designElementList request to
 * the Notes dispatcher's background thread and reads isDesignHidden from the reply. An empty
 * reply, or one with either of two listed error codes, falls back to opening design notes and
 * looking for a $HideInfo item. DocInfo consults it while building its snapshot.
 */
package com.drarono.document.properties.info;

import com.ibm.workplace.noteswc.ipc.NotesDispatcherService;
import com.drarono.document.properties.Activator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NoteCollection;

public class DbCache {

	private static volatile DbCache instance = null;
	private Map<String, Boolean> hiddenDesign = new ConcurrentHashMap<String, Boolean>();

	private DbCache() {
	}

	public static DbCache getInstance() {
		if (instance == null) {
			instance = new DbCache();
		}
		return instance;
	}

	/**
	 * Returns true without caching when the server or path cannot be read. The key is lower-cased,
	 * so server Srv/Org with path Apps\Db.nsf shares the entry srv/org!!apps\db.nsf with SRV/ORG
	 * and apps\db.nsf.
	 */
	public boolean isHiddenDesign(Database db) {
		String serverName;
		String dbName;
		try {
			serverName = db.getServer();
			dbName = db.getFilePath();
		} catch (Exception e) {
			return true;
		}

		String cacheKey = (serverName + "!!" + dbName).toLowerCase();
		Boolean isHiddenDesign = hiddenDesign.get(cacheKey);
		if (isHiddenDesign == null) {
			try {
				StringBuilder msgBuf = new StringBuilder(1024);
				msgBuf.append("<request><designElementList serverName='");
				msgBuf.append(escapeXML(serverName));
				msgBuf.append("' ");
				msgBuf.append("dbName='");
				msgBuf.append(escapeXML(dbName));
				msgBuf.append("' ");
				msgBuf.append("actionState='canEditDb'");
				msgBuf.append("/></request>");
				byte[][] reply = new byte[2][];

				NotesDispatcherService.getInstance().sendMessageToBackgroundThread(msgBuf.toString(), reply);
				// A missing reply counts as empty, which sends the check to the design-note
				// fallback.
				String response = reply[0] == null ? "" : new String(reply[0], "UTF-8");
				if (response.length() == 0 || response.contains("error='2890'") || response.contains("error='6146'")) {
					isHiddenDesign = checkDesignElements(db);
				} else {
					isHiddenDesign = response.contains("isDesignHidden='Y'");
				}
				hiddenDesign.put(cacheKey, isHiddenDesign);
			} catch (Throwable t) {
				Activator.getLogger().log(Level.WARNING, "Error checking for hidden design on " + cacheKey, t);
				isHiddenDesign = false;
			}
		}
		return isHiddenDesign;
	}

	/**
	 * Two fixed note IDs are tried first, and if either carries $HideInfo that settles it. The
	 * flag records whether any design note could be opened. Forms are scanned only when neither
	 * fixed note opened, and the scan stops at the first form that opens, taking its answer. If no
	 * form opened either, views are scanned until one has $HideInfo.
	 */
	private boolean checkDesignElements(Database db) {
		boolean result = false;
		boolean[] flag = new boolean[1];
		if (checkDesignElement(db, "FFFF0008", flag)) {
			return true;
		}
		if (checkDesignElement(db, "FFFF0004", flag)) {
			return true;
		}
		// flag is set once a design element could be opened; only then its result counts
		if (!flag[0]) {
			try {
				NoteCollection col = db.createNoteCollection(false);
				col.setSelectForms(true);
				col.buildCollection();
				String id = col.getFirstNoteID();
				while (id != null && id.length() > 0 && !flag[0]) {
					result = checkDesignElement(db, id, flag);
					id = col.getNextNoteID(id);
				}
				if (!flag[0]) {
					col.recycle();
					col = db.createNoteCollection(false);
					col.setSelectViews(true);
					col.buildCollection();
					id = col.getFirstNoteID();
					while (id != null && id.length() > 0 && !result) {
						result = checkDesignElement(db, id, flag);
						id = col.getNextNoteID(id);
					}
				}
				col.recycle();
			} catch (Exception e) {
				return false;
			}
		}
		return result;
	}

	/**
	 * Sets the flag only after the note was opened and read; any exception returns false and
	 * leaves the flag as it was.
	 */
	private boolean checkDesignElement(Database db, String id, boolean[] flag) {
		boolean result;
		try {
			Document designElement = db.getDocumentByID(id);
			result = designElement.hasItem("$HideInfo");
			flag[0] = true;
			designElement.recycle();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	private String escapeXML(String xml) {
		if (xml == null) {
			xml = "";
		}
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped again; a'b&c becomes a&apos;b&amp;c.
		return xml.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&apos;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

}
