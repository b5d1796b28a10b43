/*
 * Stand-in for the upgrade host: starts one upgrade job by class name, as the host does. An
 * IUpgradeService gets beforeExecuteSqlWithResult, then afterExecuteSqlWithResult; any other class
 * its public upgrade(). Prints each result and exits non-zero when one failed. Background work
 * that a job leaves running ends before the process does.
 */
package kd.bos.service.upgrade;

import java.util.ArrayList;
import java.util.List;

public final class UpgradeRunner {

    private static final String VER = "1.0";
    private static final String ITERATION = "1";
    private static final String DB_KEY = "fi";
    private static final String SQL_FILE = "upgrade.sql";

    private UpgradeRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: UpgradeRunner <job class name>");
            System.exit(2);
        }
        boolean failed = false;
        for (UpgradeResult result : run(args[0])) {
            System.out.println("success: " + result.isSuccess());
            System.out.println("log: " + result.getLog());
            System.out.println("errorInfo: " + result.getErrorInfo());
            failed |= !result.isSuccess();
        }
        if (failed) {
            System.exit(1);
        }
    }

    public static List<UpgradeResult> run(String className) throws Exception {
        Object job = Class.forName(className).getDeclaredConstructor().newInstance();
        List<UpgradeResult> results = new ArrayList<>();
        if (job instanceof IUpgradeService) {
            IUpgradeService service = (IUpgradeService) job;
            results.add(service.beforeExecuteSqlWithResult(VER, ITERATION, DB_KEY, SQL_FILE));
            results.add(service.afterExecuteSqlWithResult(VER, ITERATION, DB_KEY, SQL_FILE));
        } else {
            results.add((UpgradeResult) job.getClass().getMethod("upgrade").invoke(job));
        }
        return results;
    }
}
