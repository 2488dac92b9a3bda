// Stand-in for the Notes client's com.ibm.rcp.swt.events.IFocusChangedListener.
package com.ibm.rcp.swt.events;

public interface IFocusChangedListener {
	void focusChanged(FocusChangedEvent event);
}
