/*
 * Gives each test its own in-memory H2 database, built from the two schema scripts on the test
 * classpath, and points the kd.db.url system property at it. The helpers run raw SQL, turn query
 * results into short strings for assertEquals, and start an upgrade job by class name through
 * UpgradeRunner.
 */
package kd.fi.gl.upgradeservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeEach;

import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.service.upgrade.UpgradeRunner;

/** A fresh H2 database from the shipped scripts for each test, and short ways to fill and read it. */
abstract class JobTestBase {

    /**
     * A counter that gives each test a new database name (t1, t2 and so on), so no data carries
     * over between tests.
     */
    private static final AtomicInteger DATABASES = new AtomicInteger();

    @BeforeEach
    void freshDatabase() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the last connection closes,
        // which matters because every helper opens and closes its own. MODE=MSSQLServer lets H2
        // accept SQL Server syntax.
        System.setProperty("kd.db.url", "jdbc:h2:mem:t" + DATABASES.incrementAndGet() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        for (String script : new String[] {"/host-schema.sql", "/gl-schema.sql"}) {
            try (Connection c = connect()) {
                RunScript.execute(c, new InputStreamReader(getClass().getResourceAsStream(script), StandardCharsets.UTF_8));
            }
        }
    }

    static Connection connect() throws Exception {
        return DriverManager.getConnection(System.getProperty("kd.db.url"));
    }

    static void sql(String... statements) throws Exception {
        // All statements share one Statement, so a failing statement throws and the ones after it
        // do not run.
        try (Connection c = connect(); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /** The rows of the query: columns joined by ",", rows by " | ". */
    static String rows(String query) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            StringJoiner rows = new StringJoiner(" | ");
            while (rs.next()) {
                StringJoiner row = new StringJoiner(",");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // String.valueOf turns SQL NULL into "null", and a query with no rows gives
                    // the empty string.
                    row.add(String.valueOf(rs.getObject(i)));
                }
                rows.add(row.toString());
            }
            return rows.toString();
        }
    }

    /** Starts the job as the host does; each result must succeed. Returns the first result. */
    static UpgradeResult run(Class<?> job) throws Exception {
        List<UpgradeResult> results = UpgradeRunner.run(job.getName());
        for (UpgradeResult result : results) {
            // The message carries the error info and the log, so a failed job shows why it failed.
            assertTrue(result.isSuccess(), result.getErrorInfo() + " / " + result.getLog());
        }
        // Throws IndexOutOfBoundsException if the runner returned no result.
        return results.get(0);
    }
}
