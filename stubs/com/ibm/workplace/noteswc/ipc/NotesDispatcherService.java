// Stand-in for the Notes client's com.ibm.workplace.noteswc.ipc.NotesDispatcherService: the client's message
// channel to its background thread. The stand-in answers no request (the reply stays empty).
package com.ibm.workplace.noteswc.ipc;

public class NotesDispatcherService {
	private static final NotesDispatcherService INSTANCE = new NotesDispatcherService();

	public static NotesDispatcherService getInstance() {
		return INSTANCE;
	}

	public void sendMessageToBackgroundThread(String request, byte[][] reply) {
	}
}
