// Stand-in for HCL Notes' lotus.domino.Session: the user's session on the in-memory Notes back end
// (databases loaded by DbDirectory from the DXL files of the data folder).
package lotus.domino;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class Session extends Base {
	private boolean convertMime = true;

	public String getUserName() throws NotesException {
		return NotesFactory.notesIni().getProperty("UserName", "");
	}

	public boolean isConvertMime() throws NotesException {
		return convertMime;
	}

	public void setConvertMime(boolean convertMime) throws NotesException {
		this.convertMime = convertMime;
	}

	/** Resolves notes://server/replicaid[/view-or-form[/unid]] to a database, view, form or document. */
	public Base resolve(String url) throws NotesException {
		String u = url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url;
		if (!u.toLowerCase().startsWith("notes://")) {
			throw new NotesException(4179, "Invalid Notes URL: " + url);
		}
		String[] parts = u.substring(8).split("/", -1);
		String server = URLDecoder.decode(parts[0], StandardCharsets.UTF_8).replace('@', '/');
		Database db = parts.length > 1 ? DbDirectory.findReplica(server, parts[1]) : null;
		if (db == null) {
			throw new NotesException(4005, "Cannot find a database for " + url);
		}
		if (parts.length > 3 && parts[3].length() > 0) {
			return db.getDocumentByUNID(parts[3]);
		}
		if (parts.length < 3 || parts[2].length() == 0) {
			return db;
		}
		Document design = db.findDesign(parts[2]);
		if (design != null) {
			return "view".equals(design.kind) ? new View(db, design) : new Form(db);
		}
		return db.getDocumentByUNID(parts[2]);
	}

	public Database getDatabase(String server, String path, boolean createOnFail) throws NotesException {
		for (Database db : DbDirectory.databases()) {
			if (db.getServer().equalsIgnoreCase(server) && db.getFilePath().equalsIgnoreCase(path)) {
				return db;
			}
		}
		return null;
	}

	public DbDirectory getDbDirectory(String server) throws NotesException {
		return new DbDirectory(server == null ? "" : server);
	}

	public DateRange createDateRange(DateTime start, DateTime end) throws NotesException {
		return new DateRange(start, end);
	}

	public DateTime createDateTime(Calendar cal) throws NotesException {
		return new DateTime((Calendar) cal.clone(), true, true);
	}

	public DateTime createDateTime(String text) throws NotesException {
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "MM/dd/yyyy hh:mm:ss a" }) {
			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new SimpleDateFormat(pattern, Locale.US).parse(text));
				return new DateTime(cal, true, true);
			} catch (ParseException e) {
				// try the next form
			}
		}
		throw new NotesException(4045, "Invalid date: " + text);
	}

	/**
	 * Evaluates the formulas that are used on this back end: the document-level @functions that the plug-in
	 * calls, a quoted text, a number, or the name of an item of the document.
	 */
	public Vector evaluate(String formula, Document doc) throws NotesException {
		Vector<Object> result = new Vector<Object>();
		String f = formula.trim();
		if (f.equalsIgnoreCase("@AddedToThisFile")) {
			result.add(doc.addedToFile);
		} else if (f.equalsIgnoreCase("@ModifiedInThisFile")) {
			result.add(doc.modifiedInFile);
		} else if (f.equalsIgnoreCase("@AttachmentNames") || f.equalsIgnoreCase("@AttachmentModifiedTimes")) {
			for (Item item : doc.items) {
				if (item.attachment != null) {
					result.add(f.equalsIgnoreCase("@AttachmentNames") ? item.attachment.getName() : item.attachment.modified);
				}
			}
			if (result.isEmpty()) {
				result.add("");
			}
		} else if (f.startsWith("\"") && f.endsWith("\"") && f.length() > 1) {
			result.add(f.substring(1, f.length() - 1));
		} else if (f.matches("-?[0-9]+(\\.[0-9]+)?")) {
			result.add(Double.valueOf(f));
		} else if (doc.hasItem(f)) {
			result.addAll(doc.getFirstItem(f).getValues());
		} else {
			throw new NotesException(4169, "Formula not understood: " + formula);
		}
		return result;
	}

	public DxlExporter createDxlExporter() throws NotesException {
		return new DxlExporter();
	}
}
