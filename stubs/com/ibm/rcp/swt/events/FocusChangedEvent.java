// Stand-in for the Notes client's com.ibm.rcp.swt.events.FocusChangedEvent: the widget that got the focus.
package com.ibm.rcp.swt.events;

import org.eclipse.swt.widgets.Widget;

public class FocusChangedEvent {
	private final Widget focusWidget;

	public FocusChangedEvent(Widget focusWidget) {
		this.focusWidget = focusWidget;
	}

	public Widget getFocusWidget() {
		return focusWidget;
	}
}
