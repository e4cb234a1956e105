package net.syralia.dbrepl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import net.syralia.dbrepl.main.Startup;
import net.syralia.dp.db.ConfigDB;
import net.syralia.util.PropertiesManager;
import net.syralia.util.db.DB;

import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The servers of the tests. This JVM is a publisher on an in-memory database, started as the
 * host example starts one, its scheduler in standby: the tests run a target's job themselves
 * (run). Its targets are the rows of the entity Targets. The other servers are the host example
 * of stubs/host, each in a process and a folder target/hosts/NAME of its own.
 */
class Servers {
	/**
	 * Unlike Runnable, this allows code that throws checked exceptions.
	 */
	interface Action {
		void run() throws Exception;
	}

	private static final Map<String, Host> hosts = new HashMap<String, Host>();
	/**
	 * This flag lets the publisher and Startup run once per JVM, whichever test class calls first.
	 */
	private static boolean started = false;

	static synchronized void publisher() throws Exception {
		if (started)
			return;
		started = true;
		PropertiesManager pm = PropertiesManager.getInstance();
		pm.setProperty("server.name", "test");
		pm.setProperty("server.dbrep.publisher", "true");
		pm.setProperty("server.db.url", "jdbc:h2:mem:dms;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE");
		// The targets' own triggers wait for a day: the tests run the jobs.
		pm.setProperty("server.dbrep.queue", "86400");
		// The error interval is two days, so triggers never fire on their own during the tests
		// either.
		pm.setProperty("server.dbrep.errqueue", "172800");
		// Targets and both of its attributes are in place before Startup, so the first scan sees
		// them.
		sql("CREATE TABLE Targets (name VARCHAR PRIMARY KEY, url VARCHAR)",
			"INSERT INTO CustomAttr VALUES ('repl', 'Targets', 'name', 'varchar', 2), "
				+ "('repl', 'Targets', 'url', 'varchar', 4)");
		new Startup().start();
		// The monitor's own trigger is removed; the tests call execute themselves.
		scheduler().unscheduleJob("trMonitor", "Replication");
	}

	/** The DAS of target A, whose table T (id, v) was made by a request of opcode 7. */
	static synchronized Host targetA() throws Exception {
		publisher();
		// das-a is set up only once. Later callers reuse it and its table T.
		if (!hosts.containsKey("das-a")) {
			Host a = das("das-a", 19444, "server.dbrep.debug=true");
			target("A", a.url());
			queue("A", 7, "<entity>T</entity><ism>app</ism><singleAttrs><attr>v</attr></singleAttrs>");
			run("A");
		}
		return hosts.get("das-a");
	}

	static Host das(String name, int port, String... settings) throws Exception {
		List<String> all = new ArrayList<String>(List.of(settings));
		all.add("server.port=" + port);
		Host das = host(name, "das", all.toArray(new String[0]));
		// Returns only once the host serves on its port.
		das.await("Serving https://localhost:" + port);
		return das;
	}

	/**
	 * Starts the host example with the settings of stubs/host/KIND changed by settings, each
	 * "key=value" (an empty value drops the key), in a new folder target/hosts/NAME.
	 */
	static synchronized Host host(String name, String kind, String... settings) throws Exception {
		// A name already started returns the existing host. The kind and settings of later calls
		// are ignored.
		if (!hosts.containsKey(name))
			hosts.put(name, new Host(name, kind, settings));
		return hosts.get(name);
	}

	static Scheduler scheduler() throws Exception {
		return StdSchedulerFactory.getDefaultScheduler();
	}

	/** Sets the target's row of Targets and runs the monitor, as its job would. */
	static void target(String name, String url) throws SQLException {
		sql("MERGE INTO Targets VALUES (" + DB.quotes(name) + ", " + DB.quotes(url) + ")");
		ReplMonitor.getInstance().execute();
	}

	static void queue(String target, int opcode, String payload) throws SQLException {
		sql("INSERT INTO ReplQueue (opcode, payload, target) VALUES (" + opcode + ", "
			+ DB.quotes(payload) + ", " + DB.quotes(target) + ")");
	}

	/** The payload of a row (id, v) of T. */
	static String row(String id, String v) {
		return "<table>T</table><id>" + id + "</id><values><v>" + v + "</v></values>";
	}

	/** Runs the target's job, as its trigger would. */
	static void run(String target) {
		// The job runs in the calling thread, so this returns after the batch.
		ReplMonitor.getInstance().executeTarget(target);
	}

	static void sql(String... statements) throws SQLException {
		ConfigDB db = new ConfigDB();
		try {
			for (String statement : statements)
				db.executeUpdate(statement);
		} finally {
			db.close();
		}
	}

	/** The rows of this JVM's database, each one's columns joined by "|". */
	static List<String> rows(String sql) throws SQLException {
		ConfigDB db = new ConfigDB();
		try {
			return rows(db.executeQuery(sql));
		} finally {
			db.close();
		}
	}

	static List<String> rows(ResultSet rs) throws SQLException {
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			String row = rs.getString(1);
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
				row += "|" + rs.getString(i);
			rows.add(row);
		}
		return rows;
	}

	/** Waits up to 20 s for what the call returns to be expected; a call that throws is not. */
	static <T> void await(T expected, Callable<T> call) throws Exception {
		// 200 tries 100 ms apart make 20 s. The last call is outside the try, so its exception or
		// a mismatch fails the test.
		for (int i = 0; i < 200; i++) {
			try {
				if (expected.equals(call.call()))
					return;
			} catch (Exception e) {
				// not yet
			}
			Thread.sleep(100);
		}
		assertEquals(expected, call.call());
	}

	/** What the action prints on standard output. */
	static String output(Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		// The captured text is also echoed to the real output, so it stays in the test log.
		out.print(bytes);
		return bytes.toString();
	}

	static class Host {
		final Path dir;
		final Properties settings = new Properties();
		final Process process;
		private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

		Host(String name, String kind, String[] changes) throws Exception {
			dir = Paths.get("target/hosts", name).toAbsolutePath();
			if (Files.exists(dir))
				Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			Files.createDirectories(dir);
			try (Reader in = Files.newBufferedReader(Paths.get("../stubs/host", kind, "server.properties"))) {
				settings.load(in);
			}
			for (String change : changes) {
				// The limit of 2 lets a value hold "=". A change without "=" throws
				// ArrayIndexOutOfBoundsException.
				String[] kv = change.split("=", 2);
				if (kv[1].isEmpty())
					settings.remove(kv[0]);
				else
					settings.setProperty(kv[0], kv[1]);
			}
			try (Writer out = Files.newBufferedWriter(dir.resolve("server.properties"))) {
				settings.store(out, null);
			}
			List<String> cmd = new ArrayList<String>(List.of(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
			// The child gets this JVM's SSL settings. A setting that is not set is passed as the
			// text "null".
			for (String p : List.of("keyStore", "keyStorePassword", "trustStore", "trustStorePassword"))
				cmd.add("-Djavax.net.ssl." + p + "=" + System.getProperty("javax.net.ssl." + p));
			cmd.addAll(List.of("net.syralia.dp.host.Host", "server.properties"));
			// Error output is merged into lines, so await also sees it.
			process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
			// The hook kills the child when this JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			// The reader drains the child's output so the child never blocks on a full pipe. It is
			// a daemon so it does not keep this JVM alive.
			Thread reader = new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					for (String line = in.readLine(); line != null; line = in.readLine())
						lines.add(line);
				} catch (Exception e) {
					lines.add(e.toString());
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		String url() {
			return "https://localhost:" + settings.getProperty("server.port") + "/sda/servlet/ApiHandler";
		}

		/** The number of lines it printed so far. */
		int mark() {
			return lines.size();
		}

		/** Waits for a line holding text among the lines printed from mark on. */
		void await(String text, int mark) throws Exception {
			Servers.await(true, () -> output(mark).contains(text));
		}

		void await(String text) throws Exception {
			await(text, 0);
		}

		String output(int mark) {
			// Copying a subList of a synchronized list needs the list's lock while the reader adds
			// lines.
			synchronized (lines) {
				return String.join("\n", lines.subList(mark, lines.size()));
			}
		}

		void sql(String... statements) throws SQLException {
			try (Connection c = connect()) {
				for (String statement : statements)
					c.createStatement().executeUpdate(statement);
			}
		}

		List<String> rows(String sql) throws SQLException {
			try (Connection c = connect()) {
				return Servers.rows(c.createStatement().executeQuery(sql));
			}
		}

		private Connection connect() throws SQLException {
			// A relative H2 file URL is rewritten to the host's folder, since this JVM runs
			// elsewhere.
			return DriverManager.getConnection(settings.getProperty("server.db.url")
				.replace("jdbc:h2:./", "jdbc:h2:" + dir + "/"), "sa", "");
		}
	}
}
