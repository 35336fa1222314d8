/*
 * Integration tests that run the program in a separate JVM with a JDBC URL and three host
 * properties set to loopback, then check what it writes to the phone table and what it prints. One
 * test waits for two new rows, one points it at a missing database and expects the error text, and
 * one calls the ping helper directly.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// Runs the program in a child JVM against the local database "test", all hosts at 127.0.0.1.
public class insertDataIntoDatabaseServerTest {

	static final String TEST_DB = "jdbc:postgresql://localhost:5432/test?user=postgres";

	/**
	 * Uses the current JVM's java binary and classpath so the child sees the same classes and
	 * driver; stderr is merged into stdout so one stream holds all output.
	 */
	static Process start(String url) throws Exception {
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Durl=" + url, "-Dkarl=127.0.0.1", "-Dpaul=127.0.0.1",
				"-Dotto=127.0.0.1", "insertDataIntoDatabaseServer").redirectErrorStream(true).start();
	}

	static int count(Statement stmt) throws Exception {
		ResultSet rset = stmt.executeQuery("SELECT count(*) FROM phone");
		rset.next();
		return rset.getInt(1);
	}

	@Test
	public void recordsEachHostAsReachable() throws Exception {
		try (Connection c = DriverManager.getConnection(TEST_DB); Statement stmt = c.createStatement()) {
			// The schema script runs first so the table exists, and rows already there are
			// expected to appear in the program's record count.
			stmt.execute(Files.readString(Path.of("schema.sql")));
			int before = count(stmt);
			Process p = start(TEST_DB);
			// Polls at most 120 times at 250 ms, about 30 seconds, until two rows beyond the
			// starting count exist.
			for (int i = 0; i < 120 && count(stmt) < before + 2; i++) {
				TimeUnit.MILLISECONDS.sleep(250);
			}
			// The child is stopped before its output is read, since readAllBytes waits for end of
			// stream.
			p.toHandle().destroy();
			assertTrue(count(stmt) >= before + 2);
			String out = new String(p.getInputStream().readAllBytes());
			assertTrue(out, out.contains("Total number of records = " + before));
			ResultSet rset = stmt.executeQuery("SELECT time, karl, paul, otto FROM phone ORDER BY time DESC LIMIT 2");
			for (int row = 0; row < 2; row++) {
				assertTrue(rset.next());
				assertNotNull(rset.getTimestamp(1));
				// A value of 1 in each host column means every loopback host was recorded as
				// reachable.
				assertEquals(1, rset.getInt(2));
				assertEquals(1, rset.getInt(3));
				assertEquals(1, rset.getInt(4));
			}
		}
	}

	@Test
	public void printsTheErrorAndEnds() throws Exception {
		Process p = start("jdbc:postgresql://localhost:5432/no_such_db?user=postgres");
		// The program must exit on its own within 30 seconds after the connection fails.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(out, out.contains("org.postgresql.util.PSQLException: FATAL: database \"no_such_db\" does not exist"));
	}

	@Test
	public void pingsThisMachine() throws Exception {
		assertEquals(1, insertDataIntoDatabaseServer.sendPingRequest("127.0.0.1"));
	}
}
