// Stand-in for the Notes client's com.ibm.rcp.managedsettings.ManagedSettingsScope: serves the notes.ini values
// of the stand-in's data folder (lotus.domino.NotesFactory.notesIni()) as a preference node.
package com.ibm.rcp.managedsettings;

import java.util.Map;

import lotus.domino.NotesFactory;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

@SuppressWarnings("restriction")
public class ManagedSettingsScope {
	public IEclipsePreferences getNode(String qualifier) {
		IEclipsePreferences node = new EclipsePreferences();
		for (Map.Entry<Object, Object> e : NotesFactory.notesIni().entrySet()) {
			node.put(e.getKey().toString(), e.getValue().toString());
		}
		return node;
	}
}
