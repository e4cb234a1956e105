/*
 * Tests the replication monitor against a private in-memory H2 publisher database without starting
 * the Quartz scheduler. Each step writes rows into Targets or CustomAttr through a fresh ConfigDB,
 * calls ReplMonitor.execute() for one synchronous scan, and then checks the trigger named
 * "trTarget" plus the target name, the status bits, or what stopTarget prints. Both tests share
 * the static monitor and the Targets table made in start. The second test uses MERGE for the
 * CustomAttr rows, so it still works after the first test has inserted them.
 */
package net.syralia.dbrepl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;

import net.syralia.dp.db.ConfigDB;
import net.syralia.util.PropertiesManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The earlier copy of ReplMonitor (jobs 3 and 11) on an in-memory publisher database whose
 * targets are the rows of the entity Targets; the scheduler is not started. The tests run in the
 * order of their names: the first one configures the targets.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ReplMonitorTest {
	/**
	 * Comparing this count before and after a scan shows whether the scan left an H2 session, and
	 * so a connection, open.
	 */
	static final String SESSIONS = "SELECT count(*) FROM INFORMATION_SCHEMA.SESSIONS";
	static ReplMonitor rm;

	@BeforeAll
	static void start() throws Exception {
		PropertiesManager pm = PropertiesManager.getInstance();
		pm.setProperty("server.name", "test");
		// The H2 options keep the in-memory database alive after its last connection closes, which
		// every helper here does. They also keep mixed-case names such as Targets and CustomAttr
		// as written.
		pm.setProperty("server.db.url", "jdbc:h2:mem:dms001;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE");
		// Created before the monitor is obtained; rows are later upserted by their primary key,
		// name.
		sql("CREATE TABLE Targets (name VARCHAR PRIMARY KEY, url VARCHAR)");
		rm = ReplMonitor.getInstance();
	}

	/**
	 * Opens a new ConfigDB for each statement and closes it in finally even when the update
	 * throws, so no session outlives the call.
	 */
	static void sql(String statement) throws SQLException {
		ConfigDB db = new ConfigDB();
		try {
			db.executeUpdate(statement);
		} finally {
			db.close();
		}
	}

	/**
	 * Reads the first column of the first row, which count(*) always returns; the int is read
	 * before the finally block closes the connection.
	 */
	static int count(String query) throws SQLException {
		ConfigDB db = new ConfigDB();
		try {
			ResultSet rs = db.executeQuery(query);
			rs.next();
			return rs.getInt(1);
		} finally {
			db.close();
		}
	}

	/**
	 * A null result means the target has no trigger, for example a stopped or removed target;
	 * target X is looked up as trTargetX in group Replication.
	 */
	static Trigger trigger(String target) throws Exception {
		return StdSchedulerFactory.getDefaultScheduler().getTrigger("trTarget" + target, "Replication");
	}

	/**
	 * MERGE replaces the row with the same name, so calling this again with a new URL changes the
	 * target. The scan then runs at once, and the URL is returned for a later wait.
	 */
	static String target(String name, String url) throws SQLException {
		sql("MERGE INTO Targets VALUES ('" + name + "', '" + url + "')");
		rm.execute();
		return url;
	}

	@Test
	void targetsFollowTheConfiguration() throws Exception {
		// The URL attribute, configured after a scan, is taken at the next one.
		sql("INSERT INTO CustomAttr VALUES ('repl', 'Targets', 'name', 'varchar', 2)");
		// The scan below, which finds no url attribute, must close every connection it opens, or
		// the two counts differ.
		int sessions = count(SESSIONS);
		target("X", "https://localhost:1/x");
		assertEquals(sessions, count(SESSIONS));
		// Row X exists, but with only the name attribute configured the scan yields no target
		// names.
		assertFalse(rm.getReplicationTargets().hasNext());
		// Once the url attribute exists, the scan run by target Y also takes X, whose row was
		// already there.
		sql("INSERT INTO CustomAttr VALUES ('repl', 'Targets', 'url', 'varchar', 4)");
		target("Y", "https://localhost:1/y");
		assertNotNull(trigger("X"));
		assertNotNull(trigger("Y"));

		// A paused target stays paused when its URL changes.
		rm.stopTarget("X");
		// X was stopped, which sets bit 0x20 (32). Re-merging it with a new URL and rescanning
		// must neither reschedule it nor clear that bit.
		target("X", "https://localhost:1/x2");
		assertNull(trigger("X"));
		assertEquals(0x20, rm.getStatus("X") & 0x20);

		// A removed target is unscheduled.
		sql("DELETE FROM Targets WHERE name = 'Y'");
		// The scan after the delete drops Y's trigger.
		rm.execute();
		assertNull(trigger("Y"));
	}

	@Test
	void theWaitOnAStoppedTargetFails() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Captures standard output; the original stream is restored in finally even if stopTarget
		// throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			// An unknown name prints a message rather than throwing.
			rm.stopTarget("nosuch");
		} finally {
			System.setOut(out);
		}
		assertTrue(bytes.toString().contains("Unable to find Notification target: nosuch"), bytes.toString());

		// MERGE keeps this test working whether or not the previous test already added these
		// attribute rows.
		sql("MERGE INTO CustomAttr VALUES ('repl', 'Targets', 'name', 'varchar', 2), ('repl', 'Targets', 'url', 'varchar', 4)");
		String url = target("W", "https://localhost:1/w");
		// A queued request gives W outstanding work, so the wait cannot succeed simply because
		// nothing is pending.
		sql("INSERT INTO ReplQueue (opcode, payload, target) VALUES (1, '<table>T</table>', 'W')");
		rm.stopTarget("W");
		// With W stopped, replicateTargetWait must return false. The preemptive timeout fails the
		// test if the call blocks for more than 10 seconds.
		assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> rm.replicateTargetWait(url)));
	}
}
