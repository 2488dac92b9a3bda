/*
 * Static helpers for a Notes client plugin: they format dates, numbers and exception chains for
 * display, and show error dialogs on the UI thread. They also resolve document info or Notes URLs
 * to lotus.domino Documents, turn workbench selections into Notes URLs, find the active UI
 * document or gutter view selection, and check the installed Notes version. openDoc(Session,
 * IDocInfo) falls back to openDoc(Session, String), which tries Session.resolve first and then
 * scans the server's database directory for a matching replica ID. Both selection converters pass
 * each candidate through convertUrl, which can report problems through errorDialog.
 */
package com.drarono.document.properties.info;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.designer.domino.ide.resources.DominoResourcesPlugin;
import com.ibm.designer.domino.ide.resources.jni.NotesDesignElement;
import com.ibm.notes.java.ui.NotesUIElement;
import com.ibm.notes.java.ui.NotesUIWorkspace;
import com.ibm.notes.java.ui.adapters.NotesUIViewAdapter;
import com.ibm.notes.java.ui.documents.NotesUIDocument;
import com.drarono.document.properties.Activator;
import com.drarono.document.properties.Prefs;
import com.drarono.document.properties.api.IDocInfo;
import com.drarono.document.properties.messages.Messages;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import lotus.domino.Base;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.DbDirectory;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewNavigator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class Util {
	/**
	 * Error id for NotesExceptions thrown by openDoc(Session, String) when no underlying Notes
	 * error supplies one.
	 */
	public static int ERR_OPEN_DOC = 99999;

	/**
	 * Any exception, including the NullPointerException from a null date, is swallowed and yields
	 * the empty string.
	 */
	public static String formatDate(DateTime date) {
		String result = "";
		try {
			String localTime = date.getLocalTime();
			// A local time string containing "**" is treated as not displayable and gives the
			// empty string.
			if (!localTime.contains("**"))
				result = localTime;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Joins a short date and a long time in the default locale with one space; null gives the
	 * empty string.
	 */
	public static String formatDate(java.util.Date date) {
		if (date != null)
			return DateFormat.getDateInstance(DateFormat.SHORT).format(date)
					+ " "
					+ DateFormat.getTimeInstance(DateFormat.LONG).format(date);
		return "";
	}

	/**
	 * NumberFormat rejects non-Number objects and null with an exception, so a String keeps its
	 * toString value and null stays empty; an Integer 1234567 becomes "1,234,567" in a US locale.
	 */
	public static String formatNumber(Object o) {
		String result = o == null ? "" : o.toString();
		try {
			result = NumberFormat.getInstance().format(o);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * printStackTrace already prints the "Caused by" sections, so for A caused by B the output
	 * holds A's trace including B, then B's trace again, separated by the platform line separator.
	 */
	public static String formatError(Throwable t) {
		StringBuffer res = new StringBuffer();
		while (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			res.append(sw.toString()).append(
					System.getProperty("line.separator"));
			t = t.getCause();
		}
		return res.toString();
	}

	public static void errorDialog(final String title, final Object body) {
		try {
			if (Display.getCurrent() == null) {
				// The Thread is used only as a Runnable: asyncExec runs its run method on the UI
				// thread and never starts it, so this call returns before the dialog appears.
				Display.getDefault().asyncExec(new Thread() {
					@Override
					public void run() {
						doErrorDialog(title, body);
					}
				});
			} else {
				// Already on the UI thread, so the modal dialog opens directly and blocks until it
				// is dismissed.
				doErrorDialog(title, body);
			}
		} catch (Exception e) {
			Activator.getLogger().log(Level.WARNING,
					Messages.get(Messages.ERR_DISPLAY_DIALOG), e);
			// Logs the title as the message with the body as its parameter, so the content is not
			// lost when no dialog could be shown.
			Activator.getLogger().log(Level.WARNING, title, body);
		}
	}

	private static void doErrorDialog(String title, Object body) {
		// The MultiStatus children are the top-level throwable's stack frames, then, for each
		// cause, a ">> Caused by" header followed by its frames, so the details area of
		// ErrorDialog shows the whole chain.
		if (body instanceof Throwable) {
			Throwable topLevel = (Throwable) body;
			Throwable current = topLevel;
			List<Status> stats = new ArrayList<Status>();
			while (current != null) {
				if (current != topLevel)
					stats.add(new Status(IStatus.ERROR,
							Activator.PLUGIN_ID,
							">> Caused by " + getErrMsg(current)));
				for (StackTraceElement el : current.getStackTrace())
					stats.add(new Status(IStatus.ERROR,
							Activator.PLUGIN_ID, el.toString()));
				current = current.getCause();
			}
			MultiStatus ms = new MultiStatus(
					Activator.PLUGIN_ID, IStatus.ERROR,
					stats.toArray(new Status[] {}),
					getErrMsg(topLevel), topLevel);
			ErrorDialog.openError(null, Messages.get(Messages.ERR_ERROR),
					title, ms);
		} else {
			// Non-throwable bodies show as a plain message; a null body repeats the title.
			MessageDialog.openError(null, title, body == null ? title : body
					.toString());
		}
	}

	private static String getErrMsg(Throwable t) {
		String result = t.getClass().getSimpleName() + ": ";
		// NotesException carries its message in the public text field, so that is used instead of
		// getLocalizedMessage.
		if (t instanceof NotesException)
			result += ((NotesException) t).text;
		else
			result += t.getLocalizedMessage();
		return result;
	}

	public static Document openDoc(Session sn, IDocInfo doc)
			throws NotesException {
		// Returns null when either argument is null; any exception during the server/path/UNID
		// lookup falls back to resolving the URL instead.
		if (sn != null && doc != null) {
			try {
				return sn.getDatabase(doc.getDbServer(), doc.getDbPath(), false)
						.getDocumentByUNID(doc.getUnid());
			} catch (Exception e) {
				// Fall back to opening the URL
				return openDoc(sn, doc.getUrl());
			}
		}
		return null;
	}

	public static Document openDoc(Session sn, String url)
			throws NotesException {
		if (sn != null && url != null) {
			NotesException nEx = null;
			Document doc = null;
			try {
				// The URL is first resolved directly; on failure doc stays null and the manual
				// parsing further down runs.
				Base objRes = sn.resolve(url);
				if (objRes != null)
					if (objRes instanceof Document) {
						// A $Collation document is kept only when the URL
						// has an empty fifth segment; otherwise it is
						// replaced by the matching document of the view.
						boolean replaceDoc = false;
						doc = (Document) objRes;
						if (doc.hasItem("$Collation")) {
							String[] unidParts = url.split("/");
							if (unidParts.length > 5
									&& unidParts[4].length() == 0)
								replaceDoc = true;
						}
						if (doc.hasItem("$Collation") && !replaceDoc) {
							// search the view for the entry. if that fails,
							// will fall-through to manual method
							ViewNavigator nav = null;
							ViewEntry entry = null;
							Document result = null;
							View collView = null;
							try {
								String collFlags = doc
										.getItemValueString("$Flags");
								// Only views whose $Flags contain "l" are searched; otherwise
								// result stays null, doc becomes null below, and the directory
								// scan runs.
								if (collFlags != null
										&& collFlags.contains("l")) {
									// The last URL segment, minus any query string, is the UNID
									// sought among the view's document entries.
									String collUnid = url.substring(url
											.lastIndexOf('/') + 1);
									if (collUnid.contains("?"))
										collUnid = collUnid.substring(0,
												collUnid.indexOf('?'));
									String viewName = doc
											.getItemValueString("$Title");
									// Only the part of $Title before the first "|" is used to
									// fetch the view.
									if (viewName.contains("|"))
										viewName = viewName.substring(0,
												viewName.indexOf('|'));
									collView = doc.getParentDatabase().getView(
											viewName);
									// Auto-update is turned off so the view does not refresh while
									// the navigator walks it; the navigator buffers up to 400
									// entries per fetch.
									collView.setAutoUpdate(false);
									nav = collView.createViewNav();
									nav.setBufferMaxEntries(400);
									entry = nav.getFirstDocument();
									while (entry != null) {
										if (collUnid.equalsIgnoreCase(entry
												.getUniversalID())) {
											result = entry.getDocument();
											break;
										}
										// The next entry is fetched before the current one is
										// recycled, because navigation moves from the current
										// position.
										ViewEntry tempEntry = nav
												.getNextDocument();
										entry.recycle();
										entry = tempEntry;
									}
								}
							} catch (Exception e) {
							} finally {
								// Native handles are released here even after a failed search;
								// cleanup errors are ignored so they do not replace the outcome.
								try {
									if (entry != null)
										entry.recycle();
									if (nav != null)
										nav.recycle();
									if (collView != null)
										collView.recycle();
								} catch (Exception e) {
								}
							}
							// The design note is released, and doc becomes the matching document
							// or null; null sends control to the directory scan.
							doc.recycle();
							doc = result;
						}
					} else {
						// Resolved objects that are not Documents are released, leaving doc null
						// for the fallback.
						objRes.recycle();
					}
			} catch (NotesException e) {
				// may have found the wrong db. try others.
				nEx = e;
			} catch (Exception e) {
				// bad string...
			}
			if (doc == null) {
				String[] unidParts = url.split("/");
				// With fewer than six segments there is no UNID to look for, so this throws
				// ERR_OPEN_DOC without scanning.
				if (unidParts.length < 6)
					throw new NotesException(ERR_OPEN_DOC, Messages.get(
							Messages.ERR_NO_DOC_FOR_URL, url));

				String server = unidParts[2];
				String replId = unidParts[3];
				String unid = unidParts[5];
				try {
					server = URLDecoder.decode(server, "UTF-8");
					// After URL decoding, '@' is turned back into '/', which could not appear
					// inside a single URL segment; if decoding fails, the raw text is used.
					server = server.replace('@', '/');
				} catch (Exception e) {
					// go with it raw...
				}
				// Strips a leading "__" and everything from the first dot, so "__ABCD.nsf" becomes
				// "ABCD".
				if (replId.startsWith("__"))
					replId = replId.substring(2);
				if (replId.contains("."))
					replId = replId.substring(0, replId.indexOf('.'));
				if (unid.contains("?"))
					unid = unid.substring(0, unid.indexOf('?'));
				DbDirectory dir = sn.getDbDirectory(server);
				// Walks the server's directory, comparing replica IDs case-insensitively; the
				// first match that opens and yields the UNID wins, and each match's path is added
				// to foundReplicas.
				Database db = dir.getFirstDatabase(DbDirectory.TEMPLATE_CANDIDATE);
				String foundReplicas = "";
				while (db != null) {
					try {
						if (db.getReplicaID().equalsIgnoreCase(replId)) {
							try {
								foundReplicas += db.getFilePath() + "; ";
								db.open();
								doc = db.getDocumentByUNID(unid);
								// The winning database is left open and not recycled, because the
								// returned document belongs to it.
								break;
							} catch (NotesException e) {
								// probably not the right db. continue search...
								nEx = e;
							}
						}
					} catch (Exception e) {
						// something went wrong. go to next db
					}
					// The next database is fetched before the current one is recycled, so the
					// directory iteration keeps its place.
					Database tmp = dir.getNextDatabase();
					db.recycle();
					db = tmp;
				}
				if (doc == null) {
					String altInfo = "";
					String whichServer = server.length() > 0 ? server : "local";
					// An empty list means no replica was found, while more than one ';' means
					// several were found: "a.nsf; " has one and "a.nsf; b.nsf; " has two.
					if (foundReplicas.length() == 0)
						altInfo = ". \n"
								+ Messages.get(Messages.ERR_NO_REPLICA_FOUND,
										replId, whichServer);
					else if (foundReplicas.indexOf(';') != foundReplicas
							.lastIndexOf(';'))
						altInfo = ". \n"
								+ Messages.get(Messages.ERR_MULTIPLE_REPLICAS,
										whichServer) + ": \n" + foundReplicas;
					else if (nEx != null)
						altInfo = ". \n" + nEx.text;
					if (server.length() == 0) {
						altInfo += ". \n\n"
								+ Messages.get(Messages.MSG_LOCAL_DB_WARNING);
					}
					// The last Notes error supplies both the id and the cause; without one,
					// ERR_OPEN_DOC is used.
					int errId = nEx == null ? ERR_OPEN_DOC : nEx.id;
					throw new NotesException(errId, Messages.get(
							Messages.ERR_NO_DOC_FOR_URL, url)
							+ altInfo, nEx);
				}
			}
			return doc;
		}
		return null;
	}

	/**
	 * Shows a dialog only for NotesExceptions and returns whether it did, leaving other throwables
	 * to the caller.
	 */
	public static boolean warnAboutDocOpenErrors(String url, Throwable t) {
		if (t instanceof NotesException) {
			Util.errorDialog(
					Messages.get(Messages.MSG_TITLE_ERR_OPENING_DOC), t);
			return true;
		}
		return false;
	}

	/**
	 * Returns List<String> of URLs
	 * 
	 * @param sel
	 * @param showErrors
	 * 
	 */
	public static List<String> convertUrls(ISelection sel, boolean showErrors) {
		// DocumentSummary elements give their URL directly; IFile elements give their design
		// element's Notes URI or, without one, the project URL plus "//" and the lowercase hex
		// note id, for example 498 becomes "1f2". Any other element type is ignored.
		List<String> result = new ArrayList<String>();
		if (sel instanceof IStructuredSelection) {
			Object[] array = ((IStructuredSelection) sel).toArray();
			for (Object obj : array) {
				if (obj instanceof DocumentSummary) {
					String doc = ((DocumentSummary) obj).getUrl();
					doc = convertUrl(doc, showErrors);
					if (doc != null)
						result.add(doc);
				} else if (obj instanceof IFile) {
					try {
						NotesDesignElement elem = DominoResourcesPlugin
								.getNotesDesignElement((IFile) obj);
						String doc = elem.getNotesUriStr();
						if (doc == null) {
							int noteId = elem.getNoteId();
							doc = elem.getDesignerProject().getNotesURL()
									+ "//" + Integer.toHexString(noteId);
						}
						doc = convertUrl(doc, showErrors);
						if (doc != null)
							result.add(doc);
					} catch (Throwable e) {
					}
				}
			}
		}
		return result;
	}

	/**
	 * Converts the adaptable elements of the selection to Notes URLs via
	 * their URI adapter.
	 * @param sel
	 * @param showErrors
	 * @return list of URLs
	 */
	public static List<String> convertAdaptableUrls(ISelection sel,
			boolean showErrors) {
		List<String> result = new ArrayList<String>();
		if (sel instanceof IStructuredSelection) {
			Object[] array = ((IStructuredSelection) sel).toArray();
			for (Object obj : array) {
				if (obj instanceof IAdaptable) {
					// Elements without a URI adapter return null here and are skipped.
					URI uri = (URI) ((IAdaptable) obj).getAdapter(URI.class);
					if (uri != null) {
						String doc = convertUrl(uri.toString(), showErrors);
						if (doc != null)
							result.add(doc);
					}
				}
			}
		}
		return result;
	}

	/*
	 * Accepts only Notes URLs and strips any query part.
	 */
	public static String convertUrl(String url, boolean showErrors) {
		if (url == null) {
			if (showErrors)
				Util.errorDialog(
						Messages.get(Messages.MSG_TITLE_INVALID_SELECTION),
						Messages.get(Messages.MSG_SELECTION_NULL));
			return null;
		} else if (!url.toLowerCase().startsWith("notes:")) {
			if (showErrors)
				Util.errorDialog(
						Messages.get(Messages.MSG_TITLE_INVALID_SELECTION),
						Messages.get(Messages.MSG_SELECTION_BAD_UNID));
			return null;
		}
		// get the actual URL if it includes a ?
		if (url.indexOf("?") > 0)
			url = url.substring(0, url.indexOf("?"));
		return url;
	}

	public static NotesUIDocument getUiDoc() {
		try {
			NotesUIWorkspace ws = new NotesUIWorkspace();
			NotesUIElement elem = ws.getCurrentElement();
			if (elem instanceof NotesUIDocument)
				return (NotesUIDocument) elem;
			else {
				// When the current element is not a UI document, the workspace is asked for the UI
				// document of the active workbench part; with selection debugging enabled, the
				// part and its result are logged.
				try {
					IWorkbenchPart part = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getPartService()
							.getActivePart();
					NotesUIDocument uidoc = ws.getUIDocument(part);
					if (Prefs.isDebugSelection()) {
						String msg = uidoc == null ? " does not contain a uidoc"
								: " contains a uidoc " + uidoc.getUrl();
						if (part instanceof IViewPart)
							Activator
									.getLogger()
									.log(Level.WARNING,
											"Active part "
													+ ((IViewPart) part)
															.getViewSite()
															.getId()
													+ "::"
													+ ((IViewPart) part)
															.getViewSite()
															.getSecondaryId()
													+ msg);
						else
							Activator.getLogger().log(
									Level.WARNING,
									"Active part is "
											+ (part == null ? "null" : part
													.getClass().toString())
											+ msg);
					}
					return uidoc;
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		// Any failure in either lookup gives null.
		return null;
	}

	public static ISelectionProvider getGutterViewSelectionProvider() {
		try {
			// Returns null when the gutter view preference is off or the current element is not a
			// view adapter.
			if (!Prefs.isGutterViewEnabled())
				return null;
			NotesUIWorkspace ws = new NotesUIWorkspace();
			NotesUIElement elem = ws.getCurrentElement();
			if (elem instanceof NotesUIViewAdapter) {
				return ((NotesUIViewAdapter) elem).getSelectionProvider();
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static ISelection getGutterViewSelection() {
		ISelectionProvider elem = getGutterViewSelectionProvider();
		return elem == null ? null : elem.getSelection();
	}

	public static Version getNotesPluginVersion() {
		// A missing bundle, a non-String Bundle-Version header, or any logged failure leaves the
		// result at 0.0.0.
		Version result = new Version(0, 0, 0);
		try {
			Bundle b = Platform.getBundle("com.ibm.notes.branding.version");
			if (b != null) {
				Object version = b.getHeaders().get(
						org.osgi.framework.Constants.BUNDLE_VERSION);
				if (version instanceof String) {
					result = new Version(version.toString());
				}
			}
		} catch (Throwable t) {
			Activator.getLogger().log(Level.WARNING,
					"Error getting Notes version", t);
		}
		return result;
	}
	
	public static boolean isMinimumNotesVersion(int major, int minor, int micro) {
		Version min = new Version(major, minor, micro);
		Version actual = getNotesPluginVersion();
		// With the bundle at 9.0.1, a minimum of 9.0.0 passes; a missing bundle yields 0.0.0 and
		// fails any positive minimum.
		if (actual.compareTo(min) >= 0)
			return true;
		return false;
	}
}
