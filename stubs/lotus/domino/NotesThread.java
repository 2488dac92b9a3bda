// Stand-in for HCL Notes' lotus.domino.NotesThread: the in-memory back end needs no per-thread initialisation.
package lotus.domino;

public class NotesThread {
	public static void sinitThread() {
	}

	public static void stermThread() {
	}
}
