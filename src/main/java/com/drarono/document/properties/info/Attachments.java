/*
 * Gathers AttachmentInfo records for a document's file attachments in the order add is called, and
 * getInfo joins their text blocks in that same order. DocInfo calls add once per attachment name
 * and reads the result back through getInfo.
 */
package com.drarono.document.properties.info;

import com.drarono.document.properties.messages.Messages;

import java.util.ArrayList;
import java.util.List;

import lotus.domino.DateTime;
import lotus.domino.EmbeddedObject;
import lotus.domino.NotesException;

public class Attachments {
	private List<AttachmentInfo> attachments = new ArrayList<AttachmentInfo>();

	/**
	 * Anything other than a file attachment, null included, is ignored. If reading the object
	 * fails partway, the finally block still adds the record, with the error text in its
	 * internal-name slot, so the failure shows in getInfo.
	 */
	public void add(String attPath, EmbeddedObject attachment, Object modDate) throws NotesException {
		if (attachment!=null && attachment.getType() == EmbeddedObject.EMBED_ATTACHMENT) {
			AttachmentInfo attInfo = new AttachmentInfo();
			try {
				attInfo.setName(attachment.getSource());
				attInfo.setSize(attachment.getFileSize());
				if (!attachment.getName().equals(attachment.getSource())) {
					attInfo.setInternalName(attachment.getName());
				}
				if (modDate != null) {
					String modDateStr = modDate.toString();
					if (modDate instanceof DateTime) {
						modDateStr = Util.formatDate((DateTime) modDate);
					}
					attInfo.setModDate(modDateStr);
				}
			} catch (Exception e) {
				attInfo.setInternalName(
						Messages.get(Messages.ERR_ATTACHMENT_INFO, attPath) + ": " + e.getLocalizedMessage());
			} finally {
				attachments.add(attInfo);
			}
		}
	}

	/**
	 * An index outside 0 to size minus one yields null rather than an exception.
	 */
	public AttachmentInfo get(int idx) {
		if (idx < this.size() && idx >= 0) {
			return attachments.get(idx);
		}
		return null;
	}

	public int size() {
		return attachments.size();
	}

	public String getInfo() {
		StringBuilder info = new StringBuilder();
		for (AttachmentInfo attInfo : attachments) {
			info.append(attInfo.getInfo());
		}
		return info.toString();
	}

}
