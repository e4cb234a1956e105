/*
 * Feeds hand-built dbrepl documents straight to ReplHandler.execute in the publisher JVM and
 * checks the result in this JVM's database through Servers.rows. Each request gets its number from
 * a counter that is never reset, so numbers keep rising across the tests. The handler records the
 * number of the last request it applied in LastSeq, and requests whose number is not above it are
 * skipped. The first test goes through the opcode families on a generated entity, its group table
 * E_1 and a typed table C. The others check the skip rule, and check that malformed documents
 * throw BadParameterException while changing neither data nor LastSeq.
 */
package net.syralia.dbrepl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.syralia.appproto.BadParameterException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Job 5: ReplHandler applies a publisher's requests to this server's database. */
class ReplHandlerTest {
	static final String SESSIONS = "SELECT count(*) FROM INFORMATION_SCHEMA.SESSIONS";
	/**
	 * Shared by all tests and only incremented, except where one test reuses a number on purpose.
	 */
	static int seq = 0;

	@BeforeAll
	static void start() throws Exception {
		Servers.publisher();
		Servers.sql("CREATE TABLE S (id VARCHAR PRIMARY KEY, v VARCHAR)");
	}

	/**
	 * Numbers the request before building it: with seq at 3, req(1, "…") yields
	 * <req><seq>4</seq><opcode>1</opcode>…</req>.
	 */
	static String req(int opcode, String payload) {
		return "<req><seq>" + (++seq) + "</seq><opcode>" + opcode + "</opcode>" + payload + "</req>";
	}

	/**
	 * Wraps the requests in one dbrepl root and hands the parsed document to the handler through a
	 * lambda. It expects an OK root in the answer, and any exception reaches the caller's
	 * assertThrows.
	 */
	static void apply(String... reqs) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
			new StringReader("<dbrepl app='_dbrepl'>" + String.join("", reqs) + "</dbrepl>")));
		assertEquals("OK", new ReplHandler().execute(() -> doc).getDocument().getDocumentElement().getTagName());
	}

	@Test
	void appliesEachOpcodeFamily() throws Exception {
		List<String> sessions = Servers.rows(SESSIONS);
		apply(req(12, ""),
			req(7, "<entity>E</entity><ism>h</ism><singleAttrs><n>a</n></singleAttrs>"
				+ "<group><n>b</n></group><indexes><n>a</n></indexes>"),
			req(1, "<table>E</table><id>e1</id><values><a>x</a></values>"),
			req(3, "<table>E</table><id>e1</id><values><a>y</a></values>"),
			req(4, "<table>E_1</table><id>e1</id><prim_key_>7</prim_key_><values><b>m</b></values>"),
			req(4, "<table>E_1</table><id>e1</id><prim_key_>8</prim_key_><values><b>n</b></values>"),
			req(6, "<table>E_1</table><prim_key_>7</prim_key_><values><b>o</b></values>"),
			req(5, "<table>E_1</table><prim_key_>8</prim_key_>"));
		// The batch must leave the H2 session count unchanged, so the handler closes every
		// connection it opens.
		assertEquals(sessions, Servers.rows(SESSIONS));
		assertEquals(List.of("e1|y"), Servers.rows("SELECT * FROM E"));
		// Row 8 was deleted by opcode 5 and row 7 updated to o by opcode 6; the columns read
		// prim_key_, id, then b.
		assertEquals(List.of("7|e1|o"), Servers.rows("SELECT * FROM E_1"));
		// The schema request records one attribute row for the entity's single attribute and one
		// for its group table, both with repType 1.
		assertEquals(List.of("h|E|a|1", "h|E_1|b|1"),
			Servers.rows("SELECT ism, entity, name, repType FROM CustomAttr WHERE ism = 'h' ORDER BY entity"));
		apply(req(2, "<table>E</table><id>e1</id>"), req(11, "<table>E_1</table>"));
		// Opcode 2 removed e1 from E, and opcode 11 emptied E_1 without naming a key.
		assertEquals(List.of("0", "0"), Servers.rows("SELECT count(*) FROM E UNION ALL SELECT count(*) FROM E_1"));

		Servers.sql("CREATE TABLE C (name VARCHAR PRIMARY KEY, n INT, s SMALLINT, l BIGINT, f DOUBLE, "
			+ "d TIMESTAMP, t VARCHAR, b VARBINARY)");
		// Each value names its column type. The datetime text uses a 12-hour clock with
		// milliseconds after a colon and comes back as a 24-hour timestamp. The varbinary 0x0aff
		// is stored as two bytes, which RAWTOHEX shows as 0aff.
		apply(req(8, "<table>C</table><id name='name'>k</id><values><n type='int'>1</n>"
			+ "<s type='smallint'>2</s><l type='long'>3</l><f type='float'>1.5</f>"
			+ "<d type='datetime'>Jan 2 2024 3:04:05:006PM</d><t type='varchar(9)'>txt</t>"
			+ "<b type='varbinary'>0x0aff</b></values>"));
		assertEquals(List.of("k|1|2|3|1.5|2024-01-02 15:04:05.006|txt|0aff"), Servers.rows("SELECT name, n, s, l, f, d, t, RAWTOHEX(b) FROM C"));
		apply(req(10, "<table>C</table><id name='name'>k</id><values><n type='int'>9</n></values>"));
		assertEquals(List.of("9"), Servers.rows("SELECT n FROM C"));
		apply(req(9, "<table>C</table><id name='name'>k</id>"));
		assertEquals(List.of(), Servers.rows("SELECT n FROM C"));
		// LastSeq holds the number of the last request applied, which is the counter's current
		// value.
		assertEquals(List.of("" + seq), Servers.rows("SELECT seq FROM LastSeq"));
	}

	@Test
	void aRequestNotAboveLastSeqIsSkipped() throws Exception {
		apply(req(1, "<table>S</table><id>s1</id><values><v>new</v></values>"));
		// The next request reuses the number just applied, so it is not above LastSeq. It still
		// answers OK, but the value stays new.
		seq--;
		apply(req(3, "<table>S</table><id>s1</id><values><v>again</v></values>"));
		assertEquals(List.of("s1|new"), Servers.rows("SELECT * FROM S WHERE id = 's1'"));
	}

	@Test
	void aBadRequestAnswersAnErrorAndChangesNothing() throws Exception {
		apply(req(1, "<table>S</table><id>b1</id><values><v>before</v></values>"));
		// A valid request runs first, so LastSeq has a value to compare against after the
		// failures.
		List<String> lastSeq = Servers.rows("SELECT seq FROM LastSeq");
		assertEquals("Missing req element(s) in remote db request",
			assertThrows(BadParameterException.class, () -> apply()).getMessage());
		assertEquals("Missing id element", assertThrows(BadParameterException.class,
			() -> apply(req(3, "<table>S</table><values><v>x</v></values>"))).getMessage());
		assertEquals("Unrecognized opcode value 42 in remote db request",
			assertThrows(BadParameterException.class, () -> apply(req(42, "<table>S</table>"))).getMessage());
		// An unknown column makes the update fail; only the exception type is checked.
		assertThrows(BadParameterException.class,
			() -> apply(req(3, "<table>S</table><id>b1</id><values><nosuch>x</nosuch></values>")));
		assertEquals(List.of("b1|before"), Servers.rows("SELECT * FROM S WHERE id = 'b1'"));
		// No failing document advanced LastSeq or changed row b1.
		assertEquals(lastSeq, Servers.rows("SELECT seq FROM LastSeq"));
	}
}
