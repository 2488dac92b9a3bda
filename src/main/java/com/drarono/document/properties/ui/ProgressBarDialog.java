/*
 * Modeless progress dialog with a single Cancel button. Title, message and limits are read once
 * when the dialog area is created, so they must be set before that; tick then advances the bar.
 * Cancel sets an AtomicBoolean, and setCancelListener lets the caller pass in its own flag so a
 * worker polling it sees the cancel.
 */
package com.drarono.document.properties.ui;

import com.drarono.document.properties.Activator;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class ProgressBarDialog extends Dialog {
	private String title, message;
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	private ProgressBar progressBar;
	private int pbMin = 0, pbMax = 100, pbCount = 0;

	public ProgressBarDialog(Shell parentShell) {
		super(parentShell);
		// Without SWT.CLOSE there is no close box, so Cancel is the only way to dismiss.
		setShellStyle(SWT.TITLE | SWT.MODELESS | SWT.BORDER | SWT.RESIZE);
		setDefaultImage(Activator.getDefault().getImage(Activator.ICON_IMAGE));
	}

	public void setText(String dialogTitle, String message) {
		this.title = dialogTitle;
		this.message = message;
	}

	public void setCancelListener(AtomicBoolean canceller) {
		this.cancelled = canceller;
	}
	
	/**
	 * Also resets the count to min, so later ticks start from the lower limit.
	 */
	public void setProgressBarLimits(int min, int max) {
		pbMin = min;
		pbMax = max;
		pbCount = min;
	}
	
	public void tick() {
		tick(1);
	}
	
	/**
	 * Synchronized so ticks from several callers do not lose counts; ticks before the bar exists
	 * or after disposal are dropped. E.g. limits 0..50 and five tick(10) calls fill the bar.
	 */
	public synchronized void tick(int count) {
		if (progressBar != null && !progressBar.isDisposed()) {
			pbCount += count;
			progressBar.setSelection(pbCount);
		}
	}
	
	public Display getDisplay() {
		return getParentShell() == null ? Display.getDefault() : getParentShell().getDisplay();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CANCEL_ID,
		        IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.marginWidth = 8;
		gl_container.marginHeight = 8;
		container.setLayout(gl_container);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 450;
		container.setLayoutData(gd);

		if (message != null) {
			Label label = new Label(container, SWT.NONE);
			label.setText(message);
		}
		
		Composite progressHolder = new Composite(container, SWT.NONE);
		progressHolder.setLayout(new GridLayout(1, false));
		progressHolder.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressBar = new ProgressBar(progressHolder, SWT.HORIZONTAL);
		progressBar.setMinimum(pbMin);
		progressBar.setMaximum(pbMax);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		parent.getShell().setText(title);
		return container;
	}

	@Override
	protected void cancelPressed() {
		// The flag is set before the base class closes the dialog, so a worker sees the cancel
		// even once the window is gone.
		cancelled.set(true);
		super.cancelPressed();
	}

}
