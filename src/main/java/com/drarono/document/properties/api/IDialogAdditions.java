package com.drarono.document.properties.api;

import org.eclipse.swt.widgets.Composite;

/**
 * Shared options, dialog factory and standard button builders that document dialogs and callers
 * draw on.
 */
public interface IDialogAdditions
{
	public String getVersion();
	
	/** 
	 * @return The value of the "Allow editing" option 
	 */
	public boolean shouldAllowEditing();
	
	/** 
	 * @return The value of the "Convert MIME" option 
	 */
	public boolean shouldConvertMime();

	/**
	 * @return The dialogFactory.
	 */
	public IDialogFactory getDialogFactory();
	/**
	 * Set the dialogFactory to be used by default.
	 * @param dialogFactory The dialogFactory to set.
	 */
	public void setDefaultDialogFactory(IDialogFactory dialogFactory);
	
	/** Adds the standard Info dialog buttons to the provided bar. */
	public void addInfoButtonBarOptions(IDocumentDialog dialog, Composite buttonBar);
	
	/** Adds the standard Info dialog items that appear below the button bar. */
	public void addInfoActionButtons(IDocumentDialog dialog, Composite parent, int columns);
	
	// For public use in tracking
	public void trackOpenDocs(IDocInfo dInfo);
	/**
	 * Overload for tracking two documents at once, as in a comparison.
	 */
	public void trackOpenDocs(IDocInfo dInfo1, IDocInfo dInfo2);
}
