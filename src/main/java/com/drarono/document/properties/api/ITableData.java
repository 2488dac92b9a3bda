package com.drarono.document.properties.api;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/** Holds the texts, colors and images to display for a row
 * in the Info dialog table.
 */
public interface ITableData
{
	/** Returns the text to be displayed in the table column requested */
	public String getColumnText(int column);
	
	/** Returns the image to be displayed in the table column requested */
	public Image getColumnImage(int column);
	
	/** Gets the color that {@link ITableData} should be painted */
	public Color getRowColor();
	
	/** Sets the background color for the row of the table that this row represents */
	public void setRowColor(Color color);
	
	/** A long-form text preview of this data row */
	public String getPreviewText();
	
	/**
	 * Gets text to be placed in a CSV field, so that the process of creating CSV output strings can be more dynamic
	 */
	public String getCSVText();

	/**
	 * Gets header text to be placed in a CSV file, so that the process of creating CSV output strings can be more dynamic
	 */
	public String getCSVHeader();
	
	/**
	 * Gets sortable string representation name (if we're comparing a name column)
	 */
	public String getSortableName();
}
