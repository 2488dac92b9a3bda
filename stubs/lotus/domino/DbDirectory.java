// Stand-in for HCL Notes' lotus.domino.DbDirectory: the databases of a server. The in-memory back end loads
// its local databases once from the DXL files (*.dxl) of the data folder (NotesFactory.dataDir()).
package lotus.domino;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class DbDirectory extends Base {
	public static final int TEMPLATE_CANDIDATE = 1246;

	private static List<Database> databases;

	private final String server;
	private int next;

	DbDirectory(String server) {
		this.server = server;
	}

	static synchronized List<Database> databases() throws NotesException {
		if (databases == null) {
			List<Database> loaded = new ArrayList<Database>();
			File[] files = NotesFactory.dataDir().listFiles((dir, name) -> name.endsWith(".dxl"));
			if (files == null) {
				throw new NotesException(4005, "No data folder at " + NotesFactory.dataDir().getAbsolutePath());
			}
			Arrays.sort(files);
			Session session = new Session();
			for (File file : files) {
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					loaded.add(new Database(session, file.getName(),
							factory.newDocumentBuilder().parse(file).getDocumentElement()));
				} catch (Exception e) {
					throw new NotesException(4005, "Cannot read " + file + ": " + e, e);
				}
			}
			databases = loaded;
		}
		return databases;
	}

	static Database findReplica(String server, String replicaId) throws NotesException {
		for (Database db : databases()) {
			if (db.getServer().equalsIgnoreCase(server) && db.getReplicaID().equalsIgnoreCase(replicaId)) {
				return db;
			}
		}
		return null;
	}

	public Database getFirstDatabase(int type) throws NotesException {
		next = 0;
		return getNextDatabase();
	}

	public Database getNextDatabase() throws NotesException {
		List<Database> all = databases();
		while (next < all.size()) {
			Database db = all.get(next++);
			if (db.getServer().equalsIgnoreCase(server)) {
				return db;
			}
		}
		return null;
	}
}
