/*
 * Walks the named documents of the database behind a Notes URL, reusing the profile-document flow
 * by overriding its collection and message hooks. init resolves the URL to a document, form, view
 * or database, takes that database, and fetches its named document collection, first document and
 * count. getFirstDocument and getNextDocument walk the collection while holding only one current
 * document, recycling the previous one at each step. recycle frees the current document, the
 * collection and the resolved object. The message getters supply the texts for the no-documents,
 * gathering and selection dialogs.
 */
package com.drarono.document.properties.handlers;

import com.drarono.document.properties.messages.Messages;

import lotus.domino.Base;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Form;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.View;

@SuppressWarnings("deprecation")
public class NamedDocCollection extends ProfileDocCollection
{
	private Base obj;
	private Database db;
	private DocumentCollection dc;
	private Document profile;
	private int count;
	/**
	 * Stored lower-cased at init so that checkUserName can compare names without regard to case.
	 */
	private String username;
	
	@Override
	public void init(Session s, String url) throws NotesException
	{
		// A URL that resolves to null leaves db, dc and count unset, so getCount returns 0 and
		// isLocalDb returns true.
		obj = s.resolve(url);
		username = s.getUserName().toLowerCase();
		if (obj != null)
		{
			if (obj instanceof Document)
			{
				db = ((Document)obj).getParentDatabase();
			}
			else if (obj instanceof Form)
			{
				db = ((Form)obj).getParent();
			}
			else if (obj instanceof View)
			{
				db = ((View)obj).getParent();
			}
			else if (obj instanceof Database)
			{
				db = (Database)obj;
			}
			
			if (db != null)
			{
				try
				{
					// A Notes runtime without getNamedDocumentCollection throws NoSuchMethodError,
					// which is turned into a NotesException carrying a version message so that
					// callers handle it like other Notes errors.
					dc = db.getNamedDocumentCollection();
					profile = dc.getFirstDocument();
					count = dc.getCount();
				}
				catch (NoSuchMethodError err)
				{
					throw new NotesException(14733, Messages.get(Messages.ERR_NDOC_BAD_VERSION));
				}
			}
		}
	}

	@Override
	public int getCount()
	{
		return count;
	}

	@Override
	public boolean isLocalDb() throws NotesException
	{
		if (db == null)
		{
			return true;
		}
		else
		{
			// An empty server name means the database is on the local machine.
			if (db.getServer().length() == 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	@Override
	public Document getFirstDocument() throws NotesException
	{
		// A count of 0 also covers an init that found no database, where dc is null, so the
		// collection is never touched.
		if (count == 0)
		{
			return null;
		}
		if (profile != null)
		{
			// The held document is recycled before a fresh first document is fetched, so only one
			// document handle is held at a time.
			profile.recycle();
			profile = null;
		}
		profile = dc.getFirstDocument();

		return profile;
	}

	@Override
	public Document getNextDocument() throws NotesException
	{
		// Before any earlier call, the walk starts at the first document.
		if (profile == null)
		{
			return getFirstDocument();
		}
		
		// The next document is fetched before the current one is recycled, because the current
		// document is the anchor for the lookup. At the end tmp is null, so a further call starts
		// again from the first document.
		Document tmp = dc.getNextDocument(profile);
		profile.recycle();
		profile = tmp;

		return profile;
	}

	@Override
	public boolean checkUserName(Document doc) throws NotesException
	{
		String n = (""+doc.getUserNameOfDoc()).toLowerCase();						
		// Only names starting with cn= are checked, and they must end with the user's lower-cased
		// name; for user CN=A/O=X, cn=a/o=x passes, cn=b/o=x fails, and names in any other form
		// always pass.
		if (n.startsWith("cn="))
		{
			if (!n.endsWith(username))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public void recycle() {
		try
		{
			// count is reset first so that getFirstDocument returns null after recycle instead of
			// using the freed collection.
			count = 0;
			if (profile != null)
			{
				profile.recycle();
			}
			if (dc != null)
			{
				dc.recycle();
			}
			if (obj != null)
			{
				obj.recycle();
			}
		}
		catch (Exception e)
		{
			
		}
	}

	@Override
	public String getNoProfilesTitle()
	{
		return Messages.get(Messages.MSG_TITLE_NO_NDOCS);
	}

	@Override
	public String getNoProfilesMessage()
	{
		return Messages.get(Messages.MSG_NO_NDOCS);
	}

	@Override
	public String getGatheringProfilesTitle()
	{
		return Messages.get(Messages.MSG_TITLE_GATHERING_NDOCS);
	}

	@Override
	public String getGatheringProfilesMessage()
	{
		return Messages.get(Messages.MSG_GATHERING_NDOCS);
	}

	@Override
	public String getProfileDialogTitle()
	{
		return Messages.get(Messages.NDOC_SELECT_DIALOG_TITLE);
	}

	@Override
	public String getProfileDialogMessage()
	{
		return Messages.get(Messages.NDOC_SELECT_DIALOG_MSG);
	}
}
