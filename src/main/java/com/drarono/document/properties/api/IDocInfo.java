package com.drarono.document.properties.api;

import java.util.List;

/**
 * Data gathered from one document and its database for the Info dialog. A failure while gathering
 * is held in getError rather than thrown, so callers must check it.
 */
public interface IDocInfo
{
	String getNoteid();

	String getUnid();

	String getUrl();

	/**
	 * Callers set the URL the doc was opened from. CompareWithPreviousMenuHandler matches it
	 * against a new selection.
	 */
	void setUrl(String url);

	int getSize();

	String getCreated();

	String getAccessed();

	String getModified();

	String getModifiedBy();

	String getForm();

	String getTitle();

	String getDbName();

	String getDbServer();

	String getDbPath();

	String getDbReplicaID();

	String getDbURL();

	int getDbAccess();

	boolean isProfile();

	boolean isNamedDocument();

	boolean isStub();

	String getProfileName();

	String getProfileKey();

	List<ITableData> getTableFields();

	List<INotesField> getNotesFields();

	Exception getError();

	/** Gets the non-html output string */
	String getInfo();

	/** Gets the non-html output string */
	String getAttachmentInfo();

	/** Gets the dialog title */
	String getDialogTitle();

	/** Gets whether the document is hidden */
	boolean isHidden();

	/**
	 * Sets a "Hidden" value, which will be reflected in a checkbox. Useful if you
	 * want a programmatic action to hide the document.
	 */
	void setHidden(String hiddenValue);
}
