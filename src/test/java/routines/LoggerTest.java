/*
 * Checks that initLogger configures log4j from the XML file so that messages land in a file named
 * after the prefix inside the given folder. An info message is written, and a debug message is
 * not.
 */
package routines;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {

    @Test
    void logsToPrefixFileInFolder(@TempDir Path tempDir) throws Exception {
        Logger.initLogger("src/main/resources/log4j.xml", tempDir.toString(), "job");
        org.apache.log4j.Logger.getLogger("routines.test").info("hello from the job");
        org.apache.log4j.Logger.getLogger("routines.test").debug("below the root level");
        String log = Files.readString(tempDir.resolve("job.log"));
        assertTrue(log.contains("INFO  routines.test - hello from the job"), log);
        assertTrue(!log.contains("below the root level"), log);
    }
}
