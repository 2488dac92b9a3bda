/*
 * Holds one attachment's file name, optional internal name, modification date and size in bytes,
 * all filled in through setters by Attachments.add, and turns them into a localized text block.
 * getInfo writes one label and tab-separated value per line and ends with an empty line, so blocks
 * for several attachments join into separate paragraphs.
 */
package com.drarono.document.properties.info;

import com.drarono.document.properties.messages.Messages;

public class AttachmentInfo {

	private String name;
	private String internalName;
	private String modDate;
	private int size;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInternalName() {
		return this.internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public String getModDate() {
		return this.modDate;
	}

	public void setModDate(String modDate) {
		this.modDate = modDate;
	}

	public int getSize() {
		return this.size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getInfo() {
		StringBuilder info = new StringBuilder();
		info.append(Messages.get(Messages.LABEL_FILE_NAME)).append(": \t").append(this.name).append('\n');
		info.append(Messages.get(Messages.LABEL_FILE_SIZE)).append(": \t")
				.append(Util.formatNumber(this.size)).append(' ')
				.append(Messages.get(Messages.LABEL_BYTES)).append('\n');
		// The internal-name line appears only when it was set, which Attachments.add does when the
		// stored name differs from the source name or when reading the attachment failed.
		if (this.internalName != null)
			info.append(Messages.get(Messages.LABEL_INTERNAL_NAME)).append(": \t").append(this.internalName)
					.append('\n');
		info.append(Messages.get(Messages.LABEL_MODIFIED)).append(": \t").append(this.modDate).append('\n');
		info.append('\n');
		return info.toString();
	}

}
