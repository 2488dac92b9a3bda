// Stand-in for the Notes client's com.ibm.rcp.jface.viewers.AsyncStructuredViewer: a view ("gutter view") whose
// focus changes are told to listeners.
package com.ibm.rcp.jface.viewers;

import com.ibm.rcp.swt.events.IFocusChangedListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.viewers.ISelectionProvider;

public abstract class AsyncStructuredViewer implements ISelectionProvider {
	protected final List<IFocusChangedListener> focusListeners = new CopyOnWriteArrayList<IFocusChangedListener>();

	public void addPostFocusChangedListener(IFocusChangedListener listener) {
		focusListeners.add(listener);
	}

	public void removePostFocusChangedListener(IFocusChangedListener listener) {
		focusListeners.remove(listener);
	}
}
