/*
 * Sets up what a job's runtime provides: a context of properties, a globalMap, and per-component
 * start, end and ok maps. It then calls the routines in the order a job's components would.
 * Logging is configured first, so the later log4j call lands in the log folder. Next it expands a
 * template against context and globalMap and rounds the current date. A three-pass loop, bracketed
 * by IterateTools.doIterate and finishIterate, writes a counter each pass, and the per-component
 * stats are printed at the end.
 */
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import routines.DateTool;
import routines.GlobalMapTools;
import routines.IterateTools;
import routines.Logger;
import routines.Template;

/**
 * Does the job runtime's part and no more: a context, a globalMap and the start, end and ok
 * hashes, then calls routines the way a job's components do.
 */
public class ExampleJob {

    public static void main(String[] args) {
        Properties context = new Properties();
        context.setProperty("customer", "ACME");
        context.setProperty("greeting", "Dear {0},");
        Map<String, Object> globalMap = new HashMap<String, Object>();
        Map<String, Long> start_Hash = new HashMap<String, Long>();
        Map<String, Long> end_Hash = new HashMap<String, Long>();
        Map<String, Boolean> ok_Hash = new HashMap<String, Boolean>();

        // The folder is created before initLogger so that the log file can be opened inside it.
        File logDir = new File("target/example-logs");
        logDir.mkdirs();
        // Takes the XML configuration, the target folder and a file-name prefix; as LoggerTest
        // shows, messages then go to folder/prefix.log, which is the path printed below.
        Logger.initLogger("src/main/resources/log4j.xml", logDir.getPath(), "ExampleJob");
        org.apache.log4j.Logger.getLogger(ExampleJob.class).info("job started");
        System.out.println("log file: " + new File(logDir, "ExampleJob.log").getPath());

        globalMap.put("file", "orders.csv");
        // [@greeting(...)] calls the context macro greeting, with the lower-cased customer filling
        // {0}. [$file] reads globalMap, and [customer] reads context.
        System.out.println("Template: " + Template.expand("[@greeting(\"[customer.LOWER()]\")] [$file] of [customer]", null, context, globalMap, null, null));

        Date now = new Date();
        // ">M" rounds up to the first instant of the next month; DateToolTest turns 2024-02-05
        // 10:30:15 into 2024-03-01 00:00:00.
        System.out.println("now: " + now + ", start of next month: " + DateTool.modifyDate(now, ">M"));

        start_Hash.put("tLoop_1", System.currentTimeMillis());
        for (int i = 1; i <= 3; i++) {
            // doIterate opens each pass before the pass's components write their counters.
            // finishIterate then sums the values written during the loop, so tFileOutput_1_NB_LINE
            // ends as 10 + 20 + 30 = 60.
            IterateTools.doIterate("tLoop_1", globalMap, ok_Hash);
            start_Hash.put("tFileOutput_1", System.currentTimeMillis());
            globalMap.put("tFileOutput_1_NB_LINE", i * 10);
            end_Hash.put("tFileOutput_1", System.currentTimeMillis());
            ok_Hash.put("tFileOutput_1", true);
        }
        // Closes the loop, storing the pass count (3 here) under tLoop_1_ITER and the components
        // marked ok during the loop under tLoop_1_ITER_COMP.
        IterateTools.finishIterate("tLoop_1", globalMap, ok_Hash);
        ok_Hash.put("tLoop_1", false);
        System.out.println("tFileOutput_1_NB_LINE=" + globalMap.get("tFileOutput_1_NB_LINE")
            + " tLoop_1_ITER=" + globalMap.get("tLoop_1_ITER")
            + " tLoop_1_ITER_COMP=" + globalMap.get("tLoop_1_ITER_COMP"));
        // The last argument names the component still running; as GlobalMapToolsTest shows, it is
        // printed as active and left out of the returned set of components not done.
        System.out.println("not done: " + GlobalMapTools.dumpComponentStats(globalMap, start_Hash, end_Hash, ok_Hash, "tLoop_1"));
    }
}
