/*
 * Reads and writes plug-in preferences, letting a managed Notes setting override the stored value.
 * String and boolean lookups take the preference store value as a fallback, then consult the
 * managed settings node under the "AdvProp_" key prefix once the IPC dispatcher service has been
 * found. Booleans accept "true" in any case or "1". Some flags go through a shared map that
 * rereads them at most every five seconds. Integers come from the store alone. checkKeyBinding
 * syncs a hotkey context with its flag. Every accessor goes through Activator.getDefault, so the
 * plug-in must be started.
 */
package com.drarono.document.properties;

import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.drarono.document.properties.api.IDialogAdditions;
import com.drarono.document.properties.info.Util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Preferences including caching
 */
public class Prefs {
	/**
	 * Managed-setting keys are this prefix plus the preference name, e.g. "menuVisible" is read as
	 * "AdvProp_menuVisible".
	 */
	private static final String NOTES_INI_PREFIX = "AdvProp_";
	
	private static final String MENU_VISIBLE_PREF = "menuVisible";
	private static final boolean MENU_VISIBLE_DEFAULT = true;
	private static final String PROFILE_VISIBLE_PREF = "profileMenuVisible";
	private static final boolean PROFILE_VISIBLE_DEFAULT = true;
	private static final String PROFILE_SHOW_ALL_PREF = "profileShowAll";
	private static final boolean PROFILE_SHOW_ALL_DEFAULT = false;
	private static final String PROFILE_ALLOW_DELETE_PREF = "profileAllowDelete";
	private static final boolean PROFILE_ALLOW_DELETE_DEFAULT = false;
	private static final String COMPARE_LATER_VISIBLE_PREF = "compareLaterMenuVisible";
	private static final boolean COMPARE_LATER_VISIBLE_DEFAULT = true;
	private static final String MENU_VISIBLE_IN_MAIL_VIEW_PREF = "menuVisibleInMailView";
	private static final boolean MENU_VISIBLE_IN_MAIL_VIEW_DEFAULT = true;
	public static final String LOGO_URL = "https://www.vendor.example/kbase/x/wgS0Ag";

	private static final String INFO_DIALOG_WIDTH_PREF = "infoDialogWidth";
	private static final String INFO_DIALOG_HEIGHT_PREF = "infoDialogHeight";
	private static final String INFO_DIALOG_PANE_LEFT_PREF = "infoDialogPaneLeft";
	private static final String INFO_DIALOG_PANE_RIGHT_PREF = "infoDialogPaneRight";
	private static final String INFO_DIALOG_FOLLOW_SELECTIONS = "infoDialogFollowSelections";
	private static final String COMPARE_DIALOG_WIDTH_PREF = "compareDialogWidth";
	private static final String COMPARE_DIALOG_HEIGHT_PREF = "compareDialogHeight";
	
	private static final String DEBUG_SELECTIONS_PREF = "debugSelections";
	private static final boolean DEBUG_SELECTIONS_DEFAULT = false;

	private static final String HOTKEY_ENABLED_PREF = "hotkeyEnabled";
	private static final boolean HOTKEY_ENABLED_DEFAULT = true;
	/**
	 * Non-null exactly while the hotkey context is active.
	 */
	private static IContextActivation keyBindingContext = null;

	private static final String NO_PRO_PREF = "noPro";
	private static final boolean NO_PRO_DEFAULT = false;
	
	private static final String NO_BINARY_DXL_PREF = "noBinaryDXL";
	private static final boolean NO_BINARY_DXL_DEFAULT = false;

	/**
	 * Becomes true once the dispatcher service is seen and is never reset; until then every
	 * getNotesIniValue call queries the service registry again.
	 */
	private static boolean ipcServiceFound = false;
	private static boolean notesVersionChecked = false;
	private static boolean isNotes1201 = false;

	/**
	 * A boolean preference valid until expiration, in epoch milliseconds; the initial expiration
	 * of 0 forces a load on first use.
	 */
	static final class CachedPref {
		public String name;
		public boolean value;
		public long expiration;
	}

	/**
	 * Keyed by preference name and only accessed from the synchronized getCachedPref.
	 */
	private static Map<String, CachedPref> cachedPrefs = new HashMap<String, CachedPref>();
	private static long cacheDuration = 5000;

	private static String getPrefString(String pref, String defaultValue) {
		// The store value becomes the fallback for the managed setting, so a managed value wins
		// when present.
		String notesIniDefault = Activator.getDefault().getPreferenceStore().getString(pref);
		String result = getNotesIniValue(NOTES_INI_PREFIX + pref, notesIniDefault);
		// Null or whitespace-only results fall back to the default, e.g. a managed value of "  "
		// with an empty store value gives defaultValue.
		if (result == null || result.trim().length() == 0) return defaultValue;
		return result.trim();
	}

	private static boolean getPrefBoolean(String pref, boolean defaultValue) {
		String value = getPrefString(pref, Boolean.toString(defaultValue));
		// Anything else is false, e.g. "yes" or "TRUE " after trimming to "TRUE" gives true only
		// in the second case; passing the default as "true"/"false" keeps it when nothing is set.
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	private static int getPrefInt(String pref, int defaultValue) {
		int value = Activator.getDefault().getPreferenceStore().getInt(pref);
		//use the default when no valid integer is stored
		if (!Activator.getDefault().getPreferenceStore().getString(pref).equals(Integer.toString(value)))
			return defaultValue;
		return value;
	}
	
	private static void setPref(String pref, String value) {
		Activator.getDefault().getPreferenceStore().setValue(pref, value);
	}

	private static void setPref(String pref, boolean value) {
		Activator.getDefault().getPreferenceStore().setValue(pref, value);
	}

	private static void setPref(String pref, int value) {
		Activator.getDefault().getPreferenceStore().setValue(pref, value);
	}
	
	/**
	 * Returns defaultValue unless the dispatcher service has been found and the managed node holds
	 * the setting.
	 */
	public static String getNotesIniValue(String setting, String defaultValue) {
		String result = defaultValue;
		
		if (!ipcServiceFound) {
			try {
				BundleContext context = Activator.getDefault().getContext();
				ServiceReference ref = context.getServiceReference("com.ibm.workplace.notes.ipc.IDispatcherService");
				if (ref != null && context.getService(ref) != null) {
					ipcServiceFound = true;
					// Releases the reference taken by the check above; only the presence of the
					// service is needed.
					context.ungetService(ref);
				}
			}
			catch (Exception ignored) {
			}
		}

		if (ipcServiceFound) {
			IEclipsePreferences prefs = new ManagedSettingsScope().getNode("com.ibm.notes.desktopsets");
			if (prefs != null)
				result = prefs.get(setting, result);
		}
		
		return result;
	}
	
	/** Accessor that handles caching */
	@SuppressWarnings("restriction")
	private static synchronized boolean getCachedPref(String pref, boolean defaultValue) {
		CachedPref result = cachedPrefs.get(pref);
		if (result == null) {
			result = new CachedPref();
			result.name = pref;
			
			cachedPrefs.put(pref, result);
		}

		long currentTime = System.currentTimeMillis();
		if (currentTime > result.expiration) {
			result.value = getPrefBoolean(pref, defaultValue);
			result.expiration = currentTime + cacheDuration;
		}
		
		return result.value;
	}
	
	public static boolean isMenuVisible() {
		return getCachedPref(MENU_VISIBLE_PREF, MENU_VISIBLE_DEFAULT);
	}
	
	public static boolean isProfileMenuVisible() {
		// Unlike the menu flag this is read fresh on every call.
		return getPrefBoolean(PROFILE_VISIBLE_PREF, PROFILE_VISIBLE_DEFAULT);
	}

	public static boolean showAllProfileDocs() {
		return getPrefBoolean(PROFILE_SHOW_ALL_PREF, PROFILE_SHOW_ALL_DEFAULT);
	}

	public static boolean allowProfileDelete() {
		return getPrefBoolean(PROFILE_ALLOW_DELETE_PREF, PROFILE_ALLOW_DELETE_DEFAULT);
	}
	
	public static boolean isNamedDocMenuVisible() {
		// The version is computed once; later calls reuse the stored flag.
		if (!Prefs.notesVersionChecked) getNotesVersion();
		// Needs Notes 12.0.1 or later and reuses the profile-menu preference rather than a
		// separate one.
		return Prefs.isNotes1201 && getPrefBoolean(PROFILE_VISIBLE_PREF, PROFILE_VISIBLE_DEFAULT);
	}
	
	private synchronized static void getNotesVersion() {
		Prefs.isNotes1201 = Util.isMinimumNotesVersion(12, 0, 1);
		Prefs.notesVersionChecked = true;
	}
	
	public static boolean isCompareLaterVisible() {
		return getPrefBoolean(COMPARE_LATER_VISIBLE_PREF, COMPARE_LATER_VISIBLE_DEFAULT);
	}
	
	public static boolean isMenuVisibleInMailView() {
		return getCachedPref(MENU_VISIBLE_IN_MAIL_VIEW_PREF, MENU_VISIBLE_IN_MAIL_VIEW_DEFAULT);
	}
	
	public static boolean allowEditing() {
		IDialogAdditions additions = Activator.getDefault().getDialogAdditions();
		// Without an additions service, whether absent or disallowed by noPro, editing is off.
		if (additions != null)
			return additions.shouldAllowEditing();
		else
			return false;
	}
	
	public static boolean isConvertMime() {
		IDialogAdditions additions = Activator.getDefault().getDialogAdditions();
		// Without an additions service the default is to convert.
		if (additions != null)
			return additions.shouldConvertMime();
		else
			return true;
	}
	
	public static void saveInfoDialogSize(Rectangle r) {
		// Zero or negative sizes are not stored, keeping the previous size.
		if (r != null && r.width > 0 && r.height > 0) {
			setPref(INFO_DIALOG_WIDTH_PREF, r.width);
			setPref(INFO_DIALOG_HEIGHT_PREF, r.height);
		}
	}

	/**
	 * Returns {width, height}, each 0 when no valid integer is stored.
	 */
	public static int[] getInfoDialogSize() {
		int[] result = new int[2];
		result[0] = getPrefInt(INFO_DIALOG_WIDTH_PREF, 0);
		result[1] = getPrefInt(INFO_DIALOG_HEIGHT_PREF, 0);

		return result;
	}

	public static void saveInfoSashPaneSize(int[] weights) {
		// Only the first two weights are stored; the array must have at least two entries.
		if (weights != null) {
			setPref(INFO_DIALOG_PANE_LEFT_PREF, weights[0]);
			setPref(INFO_DIALOG_PANE_RIGHT_PREF, weights[1]);
		}
	}

	public static int[] getInfoSashPaneSize(int defaultLeftWidth, int defaultRightWidth) {
		int[] result = new int[2];
		result[0] = getPrefInt(INFO_DIALOG_PANE_LEFT_PREF, defaultLeftWidth);
		result[1] = getPrefInt(INFO_DIALOG_PANE_RIGHT_PREF, defaultRightWidth);
		
		return result;
	}

	public static void saveInfoFollowDocsEnabled(boolean enabled) {
		setPref(INFO_DIALOG_FOLLOW_SELECTIONS, enabled);
	}
	
	public static boolean isInfoFollowDocsEnabled() {
		// Read uncached; defaults to false.
		return getPrefBoolean(INFO_DIALOG_FOLLOW_SELECTIONS, false);
	}

	public static void saveCompareDialogSize(Rectangle r) {
		if (r != null && r.width > 0 && r.height > 0) {
			setPref(COMPARE_DIALOG_WIDTH_PREF, r.width);
			setPref(COMPARE_DIALOG_HEIGHT_PREF, r.height);
		}
	}

	public static int[] getCompareDialogSize() {
		int[] result = new int[2];
		result[0] = getPrefInt(COMPARE_DIALOG_WIDTH_PREF, 0);
		result[1] = getPrefInt(COMPARE_DIALOG_HEIGHT_PREF, 0);

		return result;
	}
	
	public static boolean isDebugSelection() {
		return getCachedPref(DEBUG_SELECTIONS_PREF, DEBUG_SELECTIONS_DEFAULT);
	}
	
	public synchronized static boolean isGutterViewEnabled() {
		// True only for exactly "1"; without the dispatcher service the "0" default applies and
		// this is false.
		String gutterPref = getNotesIniValue("ViewsCheckMarkSel", "0");
		return "1".equals(gutterPref);
	}
	
	public static boolean isProAllowed() {
		// The stored preference is the opt-out, so its value is inverted.
		return !getCachedPref(NO_PRO_PREF, NO_PRO_DEFAULT);
	}
	
	public static boolean isUseBinaryDXL() {
		return !getCachedPref(NO_BINARY_DXL_PREF, NO_BINARY_DXL_DEFAULT);
	}
	
	public static synchronized void checkKeyBinding() {
		// ipcServiceFound is only set by getNotesIniValue, so this does nothing until some lookup
		// has found the service.
		if (!ipcServiceFound) return;
		
		boolean hasBinding = getCachedPref(HOTKEY_ENABLED_PREF, HOTKEY_ENABLED_DEFAULT);
		boolean alreadyBound = keyBindingContext != null;
		
		// Acts only when the wanted and current state differ, e.g. enabled with no context
		// activates it and disabled with a context deactivates it; otherwise the call is a no-op.
		if (hasBinding != alreadyBound) {
			try {
				IContextService context = (IContextService)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IContextService.class);
				if (alreadyBound) {
					context.deactivateContext(keyBindingContext);
					keyBindingContext = null;
				}
				else {
					keyBindingContext = context.activateContext("com.drarono.document.properties.hotkey");
				}
			}
			catch (Exception e) {
				// Clearing the handle on failure means the next call with the hotkey enabled tries
				// activation again.
				keyBindingContext = null;
			}
		}
	}

}
