/*
 * Runs the profile menu flow over named documents, creating one collection per handler on first
 * use and reusing it afterwards.
 */
package com.drarono.document.properties.handlers;

public class NamedDocMenuHandler extends ProfileMenuHandler
{
	private ProfileDocCollection docCollection;
	
	@Override
	protected ProfileDocCollection getProfileDocCollection()
	{
		if (docCollection == null)
		{
			docCollection = new NamedDocCollection();
		}
		return docCollection;
	}	
}
