// Stand-in for the Notes client's com.ibm.rcp.csiviews.CSIViewPart: the workbench part that shows a mail file's view.
package com.ibm.rcp.csiviews;

import com.ibm.rcp.csiviews.util.IApplicationType;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class CSIViewPart extends ViewPart implements IApplicationType {
	@Override
	public void createPartControl(Composite parent) {
	}

	@Override
	public void setFocus() {
	}
}
