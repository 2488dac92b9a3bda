/*
 * Key listener for Text widgets: Ctrl+A alone selects all text and cancels the key's default
 * handling.
 */
package com.drarono.document.properties.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Text;

public class TextFieldSelectAll extends KeyAdapter {

    @Override
	public void keyPressed(KeyEvent event) {

    	if (event.stateMask == SWT.CTRL && event.keyCode == 'a') {
    		((Text)event.widget).selectAll();
    		event.doit = false;
    	}
	}
    
}
