// Stand-in for the Notes client's com.ibm.csi.types.DocumentSummary: a document selected in a view, with its Notes URL.
package com.ibm.csi.types;

public class DocumentSummary {
	private final String url;

	public DocumentSummary(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
