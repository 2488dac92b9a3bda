// Stand-in for the Notes client's com.ibm.notes.java.api.util.NotesSessionJob: an Eclipse job that runs
// runInNotesThread with a new Notes session and ends the session afterwards.
package com.ibm.notes.java.api.util;

import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public abstract class NotesSessionJob extends Job {
	public NotesSessionJob(String name) {
		super(name);
	}

	protected abstract IStatus runInNotesThread(Session session, IProgressMonitor monitor) throws NotesException;

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		NotesThread.sinitThread();
		Session session = null;
		try {
			session = NotesFactory.createSession();
			return runInNotesThread(session, monitor);
		} catch (NotesException e) {
			return new Status(IStatus.ERROR, "com.ibm.notes.java.api", e.text, e);
		} finally {
			try {
				if (session != null) {
					session.recycle();
				}
			} catch (NotesException e) {
				// already ended
			}
			NotesThread.stermThread();
		}
	}
}
