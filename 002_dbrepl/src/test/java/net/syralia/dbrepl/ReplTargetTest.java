package net.syralia.dbrepl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.SimpleTrigger;

/**
 * Jobs 4 and 10: a target's job drains its rows of the queue to its DAS, through the endpoint
 * and ReplHandler.
 */
class ReplTargetTest {
	/**
	 * Opcode 7 with this payload makes table T (id, v) on the DAS.
	 */
	static final String SCHEMA = "<entity>T</entity><ism>app</ism><singleAttrs><attr>v</attr></singleAttrs>";
	static Servers.Host a;
	static Servers.Host b;
	ReplMonitor rm = ReplMonitor.getInstance();

	@BeforeAll
	static void start() throws Exception {
		a = Servers.targetA();
		// Port 19445 is kept apart from A's 19444.
		b = Servers.das("das-b", 19445);
		Servers.target("B", b.url());
		Servers.queue("B", 7, SCHEMA);
		Servers.run("B");
	}

	@Test
	void queuedRowsReachTheDasAndLeaveTheQueue() throws Exception {
		// Counts are totals over all tests, so only the increase is checked; it is one per row.
		int before = rm.getNbCompletedRequests("A");
		Servers.queue("A", 1, Servers.row("q1", "one"));
		Servers.queue("A", 1, Servers.row("q2", "two"));
		Servers.run("A");
		assertEquals(List.of("q1|one", "q2|two"), a.rows("SELECT id, v FROM T WHERE id LIKE 'q%' ORDER BY id"));
		assertEquals(List.of(), Servers.rows("SELECT seq FROM ReplQueue WHERE target = 'A'"));
		assertEquals(before + 2, rm.getNbCompletedRequests("A"));
	}

	@Test
	void interleavedRowsOfTwoTargetsEachReachTheirOwnDas() throws Exception {
		// The rows are interleaved in the queue, yet each job takes only its own target's rows.
		Servers.queue("A", 1, Servers.row("i1", "a"));
		Servers.queue("B", 1, Servers.row("i2", "b"));
		Servers.queue("A", 1, Servers.row("i3", "a"));
		Servers.run("A");
		Servers.run("B");
		assertEquals(List.of("i1", "i3"), a.rows("SELECT id FROM T WHERE id LIKE 'i%' ORDER BY id"));
		assertEquals(List.of("i2"), b.rows("SELECT id FROM T WHERE id LIKE 'i%'"));
	}

	@Test
	void aTargetLockedByAnotherServerIsSkipped() throws Exception {
		// The lock belongs to another server and expires an hour ahead, so the job skips A and the
		// row stays queued.
		Servers.sql("INSERT INTO TargetLocks VALUES ('A', 'other', DATEADD(HOUR, 1, CURRENT_TIMESTAMP))");
		Servers.queue("A", 1, Servers.row("k1", "locked"));
		Servers.run("A");
		assertEquals(List.of("1"), Servers.rows("SELECT count(*) FROM ReplQueue WHERE target = 'A'"));
		// Once expired, the lock of a server that is gone no longer holds.
		Servers.sql("UPDATE TargetLocks SET expiration = DATEADD(HOUR, -1, CURRENT_TIMESTAMP)");
		Servers.run("A");
		assertEquals(List.of("k1|locked"), a.rows("SELECT id, v FROM T WHERE id = 'k1'"));
		assertEquals(List.of(), Servers.rows("SELECT * FROM TargetLocks"));
	}

	@Test
	void errorsSetTheirStatusRecordTheLastErrorAndKeepTheBatch() throws Exception {
		// A DAS that is down: status 4, and the error interval, also after a forced scan.
		Servers.target("late", "https://localhost:19446/sda/servlet/ApiHandler");
		// The handler does not know opcode 99, so it rejects it.
		Servers.queue("late", 99, "<table>T</table>");
		// The run asked for by scanQueue goes through the scheduler, so the scheduler runs until
		// the job has finished with bit 4 set.
		Servers.scheduler().start();
		try {
			rm.scanQueue("late");
			Servers.await(true, () -> Servers.scheduler().getCurrentlyExecutingJobs().isEmpty()
				&& (rm.getStatus("late") & 4) != 0);
		} finally {
			Servers.scheduler().standby();
		}
		assertEquals("Communication Error", rm.getLastError("late").getMessage());
		SimpleTrigger trigger = (SimpleTrigger) Servers.scheduler().getTrigger("trTargetlate", "Replication");
		// After a communication error, the trigger repeats at the error interval, in seconds times
		// 1000.
		assertEquals(ReplTarget.getErrorScanInterval() * 1000L, trigger.getRepeatInterval());

		// The DAS is up and rejects the request: status 8, and its error is the last one.
		Servers.das("das-c", 19446);
		Servers.run("late");
		assertTrue((rm.getStatus("late") & 8) != 0);
		ReplError error = rm.getLastError("late");
		assertEquals(400, error.getHttpCode());
		assertEquals("Unrecognized opcode value 99 in remote db request", error.getMessage());
		// A rejected batch stays in the queue.
		assertEquals(List.of("99"), Servers.rows("SELECT opcode FROM ReplQueue WHERE target = 'late'"));

		// Once a batch goes through, the errors clear, the interval is back and the batch counts.
		Servers.sql("DELETE FROM ReplQueue WHERE target = 'late'");
		Servers.queue("late", 7, SCHEMA);
		Servers.run("late");
		// 0x1c is 4 | 8 | 16, so this checks that all the error bits are clear.
		assertEquals(0, rm.getStatus("late") & 0x1c);
		assertEquals(1, rm.getNbCompletedRequests("late"));
		assertEquals(1, rm.getNbLastCompletedRequests("late"));
		trigger = (SimpleTrigger) Servers.scheduler().getTrigger("trTargetlate", "Replication");
		// Once a batch succeeds, the trigger is back on the operation interval.
		assertEquals(ReplTarget.getOperationScanInterval() * 1000L, trigger.getRepeatInterval());

		// A payload that is not XML: status 16.
		Servers.target("notxml", a.url() + "?notxml");
		// The unterminated tag is not XML. That gives status 16, and the row is kept.
		Servers.queue("notxml", 1, "<table>T");
		Servers.run("notxml");
		assertTrue((rm.getStatus("notxml") & 16) != 0);
		assertEquals("Unable to parse XML request", rm.getLastError("notxml").getMessage());
		assertEquals(List.of("1"), Servers.rows("SELECT count(*) FROM ReplQueue WHERE target = 'notxml'"));
	}
}
