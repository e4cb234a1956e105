/*
 * Runs end-to-end tests with the host example started as separate processes through Servers.host.
 * The publisher is driven with ReplMonitorClient commands, and each process's log lines and H2
 * database are read back. The first test goes from an empty configuration to two targets: a live
 * DAS and one on port 1, which is unreachable. It then checks a forced scan, a resync and the
 * status report. Every step waits on a log line, or polls with Servers.await, because the
 * processes work asynchronously. The second test checks that a host with no publisher setting
 * exits with code 1.
 */
package net.syralia.dbrepl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs 1, 2 and 6 to 9: the publisher and the DAS of stubs/host, each in its process, and the
 * client, whose fixed URL needs the publisher on 9443.
 */
class HostTest {

	/**
	 * Runs the client's main in this JVM and returns what it printed on standard output.
	 */
	static String client(String... args) throws Exception {
		return Servers.output(() -> ReplMonitorClient.main(args));
	}

	/** The lines that -status prints for the target. */
	static String status(String out, String target) {
		// Cuts from the target's header to the next "Target: " header; starting the search at 1
		// skips its own header. For "Target: das1 … Target: down …", das1 gets only its own block.
		// A target missing from the output makes substring throw, which Servers.await treats as
		// not yet.
		String block = out.substring(out.indexOf("Target: " + target));
		int next = block.indexOf("Target: ", 1);
		return next < 0 ? block : block.substring(0, next);
	}

	@Test
	void theClientRunsThePublisherThatReplicatesToTheDas() throws Exception {
		Servers.Host das = Servers.host("e2e-das", "das");
		Servers.Host dms = Servers.host("e2e-dms", "publisher");
		// These log lines show that both handlers are registered and that the publisher listens on
		// 9443, the fixed port the client uses.
		das.await("Registered DAS replication handler.");
		dms.await("Registered DMS replication monitor handler.");
		dms.await("No Database Replication Configured.");
		dms.await("Serving https://localhost:9443");
		assertTrue(client("-status").contains("No target is currently registered for replication"));

		// The URL attribute, configured after a scan, is taken at the next one.
		dms.sql("CREATE TABLE Targets (name VARCHAR PRIMARY KEY, url VARCHAR)",
			"INSERT INTO CustomAttr VALUES ('repl', 'Targets', 'name', 'varchar', 2)");
		// The first scan sees only the name attribute, so the publisher logs the missing URL
		// attribute.
		client("-scantargets");
		dms.await("Missing TargetURL attribute.");
		// Adds the url attribute and the DAS target das1. It also adds a target on an unreachable
		// port, the Customer table, and three queued requests: a schema request (opcode 7) and a
		// row for das1, and a row for down.
		dms.sql("INSERT INTO CustomAttr VALUES ('repl', 'Targets', 'url', 'varchar', 4), "
				+ "('crm', 'Customer', 'city', 'varchar', 1)",
			"INSERT INTO Targets VALUES ('das1', '" + das.url() + "'), "
				+ "('down', 'https://localhost:1/sda/servlet/ApiHandler')",
			"CREATE TABLE Customer (id VARCHAR PRIMARY KEY, city VARCHAR)",
			"INSERT INTO Customer VALUES ('c1', 'Paris')",
			"INSERT INTO ReplQueue (opcode, payload, target) VALUES "
				+ "(7, '<entity>Customer</entity><ism>crm</ism><singleAttrs><a>city</a></singleAttrs>', 'das1'), "
				+ "(1, '<table>Customer</table><id>c1</id><values><city>Paris</city></values>', 'das1'), "
				+ "(1, '<table>Customer</table><id>d1</id><values><city>Oslo</city></values>', 'down')");
		assertTrue(client("-scantargets").contains("Requested immediate scan"));
		dms.await("new target das1");
		dms.await("new target down");

		// Unknown names are reported, and the scan still runs on the known targets.
		String out = client("-forcescan", "das1", "down", "nosuch");
		assertTrue(out.contains("errmsg = Unable to force scan for the unknown targets: nosuch\n"
			+ "DB forced scan on the targets das1, down"), out);
		Servers.await(List.of("c1|Paris"), () -> das.rows("SELECT * FROM Customer"));
		// The row for down stays queued because its DAS cannot be reached.
		Servers.await(List.of("down"), () -> dms.rows("SELECT target FROM ReplQueue"));

		// The resync brings the DAS's replicated table back in line.
		das.sql("UPDATE Customer SET city = 'Lyon'", "INSERT INTO Customer VALUES ('x', 'stray')");
		out = client("-resynch", "das1", "nosuch");
		assertTrue(out.contains("DB resynchronization started on the targets das1"), out);
		Servers.await(List.of("c1|Paris"), () -> das.rows("SELECT * FROM Customer"));

		// Polls until the down target's block reports the communication error, then takes a fresh
		// report for the checks below.
		Servers.await(true, () -> status(client("-status"), "down").contains("Communication error"));
		out = client("-status");
		assertTrue(status(out, "down").contains("Message:    Communication Error"), out);
		String das1 = status(out, "das1");
		assertTrue(das1.contains("Status:                Active"), out);
		assertFalse(das1.contains("Last error"), out);
		assertTrue(das1.contains("Nb. Synchronizations:  "), out);
	}

	@Test
	void aServerThatIsNeitherPublisherNorDasIsRefused() throws Exception {
		// An empty value drops the publisher key from the copied settings; its own port keeps it
		// clear of the other hosts.
		Servers.Host host = Servers.host("no-role", "das", "server.dbrep.publisher=", "server.port=19449");
		host.await("The property server.dbrep.publisher is not defined");
		// waitFor blocks until the refused host exits.
		assertEquals(1, host.process.waitFor());
	}
}
