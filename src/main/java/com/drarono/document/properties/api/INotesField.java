/*
 * Describes one document field: its name, its value as text, bytes or list, its data type,
 * duplicate count and flags.
 */
package com.drarono.document.properties.api;

public interface INotesField
{
	String getName();
	String getValue();
	byte[] getValueBytes();
	String getValueNoNull();
	String getValueList();
	int getDataType();
	int getDupCount();
	boolean isEditable();
	boolean isList();
	boolean isBinaryType();
	String getDataTypeString();
	String getInfo();
}
