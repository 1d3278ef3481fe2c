package db.lib;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Test helper: runs a program in its own JVM, as its users do, and reads tables over JDBC. */
public class ProgramRunner {
    public static final File EXAMPLES = new File("examples").getAbsoluteFile();

    public record Result(int status, String out) {}

    /** Runs mainClass in dir with the test class path; jvmArgs go before the class name. */
    public static Result run(File dir, List<String> jvmArgs, String mainClass, String... args)
            throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(jvmArgs);
        cmd.add(mainClass);
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return new Result(p.waitFor(), out);
    }

    /** The connection options of DBConnection for a local database, as dbuser. */
    public static String[] dbOptions(String db, String... more) {
        List<String> a = new ArrayList<>(List.of("-driver", "org.postgresql.Driver",
                "-url", "jdbc:postgresql://localhost/" + db, "-user", "dbuser", "-password", ""));
        a.addAll(List.of(more));
        return a.toArray(new String[0]);
    }

    private static Connection connect(String db) throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://localhost/" + db, "dbuser", "");
    }

    public static void update(String db, String sql) throws Exception {
        try (Connection c = connect(db); Statement s = c.createStatement()) {
            s.executeUpdate(sql);
        }
    }

    /** The rows of a query, each as its trimmed columns joined by '|'. */
    public static List<String> rows(String db, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = connect(db); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int k = 1; k <= n; k++) {
                    String v = rs.getString(k);
                    sb.append(k > 1 ? "|" : "").append(v == null ? null : v.trim());
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }
}
