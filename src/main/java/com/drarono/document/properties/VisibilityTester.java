/*
 * Answers plugin.xml expression properties for menu visibility and selection type. test dispatches
 * on the property name: preference-based properties delegate to Prefs, isDocumentSelection
 * inspects the first element of a structured selection, and isNotesPart checks the receiver type.
 * expectedValue is never consulted; the boolean is returned directly, and any unrecognized
 * property yields true. When the debugSelections preference is on and the expression passes the
 * "loggable" argument, the selection is described in the log.
 */
package com.drarono.document.properties;

import com.ibm.csi.types.DocumentSummary;
import com.ibm.notes.java.ui.NotesUIElement;
import com.ibm.notes.java.ui.NotesUIWorkspace;
import com.ibm.notes.java.ui.documents.NotesUIDocument;
import com.ibm.notes.java.ui.views.NotesUIView;
import com.ibm.rcp.csiviews.util.IApplicationType;
import com.ibm.workplace.noteswc.views.NotesView;
import com.drarono.document.properties.info.Util;

import java.net.URI;
import java.util.logging.Level;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.w3c.dom.Node;

/**
 * Bridge to query private settings from expression in plugin.xml
 */
public class VisibilityTester extends PropertyTester {
	private static final String MENU_VISIBLE_PROPERTY = "menuVisible";
	private static final String PROFILE_VISIBLE_PROPERTY = "profileMenuVisible";
	private static final String NAMED_DOC_VISIBLE_PROPERTY = "namedDocMenuVisible";
	private static final String COMPARE_LATER_VISIBLE_PROPERTY = "compareLaterMenuVisible";
	private static final String MENU_VISIBLE_IN_MAIL_VIEW_PROPERTY = "menuVisibleMailView";
	private static final String IS_DOCUMENT_SELECTION = "isDocumentSelection";
	private static final String IS_NOTES_PART = "isNotesPart";
	
	/**
	 * Exceptions in the selection and part checks are caught and turn into false.
	 */
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		if (MENU_VISIBLE_PROPERTY.equals(property)) {
			debugMenuVisible(property, Prefs.isMenuVisible());

			// Menu evaluation doubles as the trigger that keeps the hotkey context in step with
			// its preference.
			Prefs.checkKeyBinding(); //make sure key binding matches settings
			
			// Both isMenuVisible calls usually return the same cached value within the five-second
			// window.
			return Prefs.isMenuVisible();
		}
		else if (PROFILE_VISIBLE_PROPERTY.equals(property)) {
			return Prefs.isProfileMenuVisible();
		}
		else if (NAMED_DOC_VISIBLE_PROPERTY.equals(property)) {
			return Prefs.isNamedDocMenuVisible();
		}
		else if (COMPARE_LATER_VISIBLE_PROPERTY.equals(property)) {
			return Prefs.isCompareLaterVisible();
		}
		else if (MENU_VISIBLE_IN_MAIL_VIEW_PROPERTY.equals(property) && receiver!=null) {
			// Matches on the text of the receiver's runtime class; any other receiver falls
			// through to the final return true.
			if(receiver.getClass().toString().contains("csiview")) {
				debugMenuVisible(property, Prefs.isMenuVisibleInMailView());						
				return Prefs.isMenuVisibleInMailView();						
			}
		}
		else if (IS_DOCUMENT_SELECTION.equals(property)) {
			try {
				debugSelection(receiver, args);
				if (receiver instanceof IStructuredSelection) {
					//Determine selection without conversion
					Object selected = ((IStructuredSelection)receiver).getFirstElement();
					// An empty structured selection is retried with the gutter view's selection.
					if (selected == null) {
						//If it's the GutterView, use that
						ISelection gutterSelection = Util.getGutterViewSelection();
						if (gutterSelection instanceof IStructuredSelection) {
							selected = ((IStructuredSelection)gutterSelection).getFirstElement();
						}
					}
					if (selected == null) {
						//Empty doc, Profile and Gutter view allowed if enabled
						if (hasArg(args, "emptyViews") && Prefs.isProfileMenuVisible()) {
							return true;
						}
						else {
							return false;
						}
					}
					if (selected instanceof DocumentSummary) {
						return true;
					}
					else if (selected instanceof Node) {
						return true;
					}
					else if (selected.getClass().getPackage().getName().equals("com.ibm.workplace.noteswc.browser")) {
						return true;
					}
					// A DocumentSummary or IFile adapter is enough; a URI adapter counts only
					// under the same emptyViews and profile-menu condition.
					if (selected instanceof IAdaptable) {
						IAdaptable adaptable = ((IAdaptable)selected);
						if (adaptable.getAdapter(DocumentSummary.class) != null) return true;
						if (adaptable.getAdapter(IFile.class) != null) return true;
						if (hasArg(args, "emptyViews") && Prefs.isProfileMenuVisible() && adaptable.getAdapter(URI.class) != null) return true;
					}
					return false;
				}
				return false;
			}
			catch (Exception e) {
				// Errors are logged only while selection debugging is on.
				if (Prefs.isDebugSelection()) {
					Activator.getLogger().log(Level.WARNING, "Error getting document selection", e);
				}
				return false;
			}
		}
		else if (IS_NOTES_PART.equals(property)) {
			try {
				debugSelection(receiver, args);
				
				if (receiver instanceof NotesView) return true;
			    if (receiver instanceof IApplicationType) return true;
			    // A null receiver fails here with an exception, which the catch turns into false.
			    if (receiver.getClass().getPackage().getName().equals("com.ibm.designer.domino.navigator")) return true;
			    return false;
			} catch (Exception e) {
				if (Prefs.isDebugSelection()) {
					Activator.getLogger().log(Level.WARNING, "Error getting active part", e);
				}
				return false;
			}			
		}
	    // Reached for unknown properties and for the mail-view property when the receiver is null
	    // or not a csiview class.
	    return true;
	}
	
	private boolean hasArg(Object[] args, String param) {
		if (args == null || args.length <= 0) return false;
		
		for (Object o : args) {
			// Compared by equals, so only String arguments equal to param match.
			if(param.equals(o)) return true;
		}
		
		return false;
	}
	
	private void debugMenuVisible(String property, boolean result) {
		// Only false results are logged, explaining why a menu is hidden.
		if (Prefs.isDebugSelection() && !result) {
			Activator.getLogger().log(Level.WARNING, "Menu not visible because " + property + " is false");
		}
	}

	private void debugSelection(Object receiver, Object[] args) {
		if (!Prefs.isDebugSelection() || receiver == null) return;

		try {
			// Both the debug preference and a "loggable" argument are required.
			if (!hasArg(args, "loggable")) {
				//Only log when explicitly requested
				return;
			}
			
			final String br = "\n\t";
			StringBuilder debugMsg = new StringBuilder(br);

			if (receiver instanceof IStructuredSelection) {
				IStructuredSelection sel = (IStructuredSelection) receiver;
				// Records whether either URL conversion in Util produces any entries.
				boolean canConvert = Util.convertUrls(sel, false).size() > 0;
				boolean canAdapt = Util.convertAdaptableUrls(sel, false).size() > 0;

				Object firstSelected = sel.getFirstElement();
				if (firstSelected != null) {
					debugMsg.append("Selected object is ").append(firstSelected.getClass()).append(br)
							.append("canConvert = ").append(canConvert).append(br)
							.append("canAdapt = ").append(canAdapt).append(br);
				} 
				// The current Notes UI element is appended whether or not anything is selected.
				NotesUIElement element = new NotesUIWorkspace().getCurrentElement();
				if (element != null) {
					debugMsg.append("Notes UI object is ").append(element.getClass()).append(br)
							.append(element.getUrl()).append(br);
				}
			} else {
				debugMsg.append("Selection is ").append(receiver.getClass()).append(br);
				
				if (receiver instanceof IAdaptable) {
					// Each adapter the receiver supplies is logged with its URL.
					NotesUIDocument uiDoc = (NotesUIDocument)((IAdaptable)receiver).getAdapter(NotesUIDocument.class);
					NotesUIView uiView = (NotesUIView)((IAdaptable)receiver).getAdapter(NotesUIView.class);
					NotesUIElement uiElement = (NotesUIElement)((IAdaptable)receiver).getAdapter(NotesUIElement.class);
					
					if (uiDoc != null) {
						debugMsg.append("Notes UI object can be a NotesUIDocument: ").append(uiDoc.getUrl()).append(br);
					}
					if (uiView != null) {
						debugMsg.append("Notes UI object can be a NotesUIView: ").append(uiView.getUrl()).append(br);
					}
					if (uiElement != null) {
						debugMsg.append("Notes UI object can be a NotesUIElement: ").append(uiElement.getUrl()).append(br);
					}
				}
				
				if (receiver instanceof IViewPart) {
					IViewPart vp = (IViewPart)receiver;
					NotesUIDocument d = new NotesUIWorkspace().getUIDocument(vp);
					String docMsg = d == null ? " does not contain a uidoc" : " contains a uidoc " + d.getUrl(); 
					debugMsg.append("Selected part ")
						.append(vp.getViewSite().getId())
						.append("::")
						.append(vp.getViewSite().getSecondaryId())
						.append(docMsg)
						.append(br);
				}
			}
			Activator.getLogger().log(Level.WARNING, debugMsg.toString());
		} catch (Exception e) {
			// Logging failures are reported instead of thrown, so test continues normally.
			Activator.getLogger().log(Level.WARNING, "Error getting selected item", e);
		}
	}

}
