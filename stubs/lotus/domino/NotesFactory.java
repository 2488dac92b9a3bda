// Stand-in for HCL Notes' lotus.domino.NotesFactory: creates sessions on the in-memory Notes back end.
package lotus.domino;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class NotesFactory {
	/** The folder of the stand-in's databases (DXL) and notes.ini: system property notes.data, else stubs/data. */
	public static File dataDir() {
		return new File(System.getProperty("notes.data", "stubs/data"));
	}

	/** The values of notes.ini (system property notes.ini, else notes.ini in the data folder), read anew each time. */
	public static Properties notesIni() {
		Properties ini = new Properties();
		File file = new File(System.getProperty("notes.ini", new File(dataDir(), "notes.ini").getPath()));
		try (InputStream in = new FileInputStream(file)) {
			ini.load(in);
		} catch (IOException e) {
			// no notes.ini: no values
		}
		return ini;
	}

	public static Session createSession() throws NotesException {
		return new Session();
	}
}
