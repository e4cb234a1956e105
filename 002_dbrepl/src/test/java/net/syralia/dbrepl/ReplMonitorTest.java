/*
 * Runs the monitor inside the publisher JVM set up by Servers, with target A's DAS process as the
 * live endpoint. The tests check how rows of Targets become monitor targets, Quartz triggers and
 * ReplTargets rows. Servers.target upserts a row and runs one scan. Servers.run runs a target's
 * job directly because the scheduler stays in standby, and the last test starts the scheduler only
 * for the wait that needs it. Each test uses its own target names.
 */
package net.syralia.dbrepl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.syralia.dp.apicomp.ServerInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.Trigger;

/** Jobs 3 and 11: the monitor takes its targets from the configuration; stop, resume, wait. */
class ReplMonitorTest {
	static Servers.Host a;
	/**
	 * Each test instance gets the shared singleton.
	 */
	ReplMonitor rm = ReplMonitor.getInstance();

	@BeforeAll
	static void start() throws Exception {
		a = Servers.targetA();
	}

	/**
	 * getReplicationTargets returns a raw Iterator, so each element is cast to String.
	 */
	static List<String> names() {
		List<String> names = new ArrayList<String>();
		ReplMonitor.getInstance().getReplicationTargets().forEachRemaining(n -> names.add((String) n));
		return names;
	}

	static Trigger trigger(String target) throws Exception {
		return Servers.scheduler().getTrigger("trTarget" + target, "Replication");
	}

	@Test
	void targetsAreAddedTakeTheirNewUrlAndAreRemoved() throws Exception {
		// X starts on port 1, unreachable here. Y uses A's DAS with a query suffix, so its URL
		// differs from A's.
		Servers.target("X", "https://localhost:1/sda/servlet/ApiHandler");
		Servers.target("Y", a.url() + "?y");
		assertTrue(names().containsAll(List.of("X", "Y")));
		assertNotNull(trigger("Y"));
		// A scan also records the target in ReplTargets.
		assertEquals(List.of("Y"), Servers.rows("SELECT name FROM ReplTargets WHERE name = 'Y'"));

		Servers.queue("X", 1, Servers.row("x1", "moved"));
		// X moves to A's DAS after its row was queued. The job run next delivers the row, so it
		// uses the URL from the latest scan.
		Servers.target("X", a.url() + "?x");
		Servers.run("X");
		assertEquals(List.of("x1|moved"), a.rows("SELECT id, v FROM T WHERE id = 'x1'"));

		Servers.sql("DELETE FROM Targets WHERE name = 'Y'");
		// After the row is deleted, the scan drops Y from the names, its trigger and ReplTargets,
		// while X keeps its trigger.
		rm.execute();
		assertFalse(names().contains("Y"));
		assertNull(trigger("Y"));
		assertEquals(List.of(), Servers.rows("SELECT name FROM ReplTargets WHERE name = 'Y'"));
		assertNotNull(trigger("X"));
	}

	@Test
	void aSuspendedTargetIsKnownButNotScheduled() throws Exception {
		// The suspended status 32 (bit 0x20) is stored before Z's first scan; the scan lists Z but
		// gives it no trigger.
		Servers.sql("INSERT INTO ReplTargets (name, status) VALUES ('Z', 32)");
		Servers.target("Z", a.url() + "?z");
		assertTrue(names().contains("Z"));
		assertNull(trigger("Z"));
		assertEquals(32, rm.getStatus("Z"));
		// A new URL does not resume it.
		Servers.target("Z", a.url() + "?z2");
		assertNull(trigger("Z"));
		assertEquals(32, rm.getStatus("Z"));
	}

	@Test
	void aStoppedTargetRestsAndAResumedOneIsWaitedFor() throws Exception {
		// The monitor as other components reach it, through ServerInfo's extension registry under
		// the name ReplMonitor.
		ReplMonitor monitor = (ReplMonitor) ServerInfo.getInstance().getExtension("ReplMonitor");
		String url = a.url() + "?w";
		Servers.target("W", url);
		monitor.stopTarget("W");
		assertNull(trigger("W"));
		assertEquals(0x20, monitor.getStatus("W") & 0x20);
		// An unknown name prints a message instead of throwing.
		assertTrue(Servers.output(() -> monitor.stopTarget("nosuch")).contains("Unable to find Notification target: nosuch"));
		// A wait on a stopped target, or on one whose DAS is down, fails.
		Servers.queue("W", 1, Servers.row("w1", "waited"));
		// W is stopped and has a queued row, so the wait must return false within 10 seconds.
		assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> monitor.replicateTargetWait(url)));
		// A target on port 2 whose job has run once and failed; waiting on it must also return
		// false.
		String down = "https://localhost:2/sda/servlet/ApiHandler";
		Servers.target("down", down);
		Servers.queue("down", 1, Servers.row("d1", "down"));
		Servers.run("down");
		assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> monitor.replicateTargetWait(down)));

		// Resuming recreates W's trigger and clears bit 0x20.
		monitor.resumeTarget("W");
		assertNotNull(trigger("W"));
		assertEquals(0, monitor.getStatus("W") & 0x20);
		// Nothing calls W's job here, so the scheduler runs just for this wait. It goes back to
		// standby in finally, so later tests keep running jobs themselves.
		Servers.scheduler().start();
		try {
			assertTrue(monitor.replicateTargetWait(url));
		} finally {
			Servers.scheduler().standby();
		}
		// The row queued while W was stopped reaches the DAS once W is resumed.
		assertEquals(List.of("w1|waited"), a.rows("SELECT id, v FROM T WHERE id = 'w1'"));
	}
}
