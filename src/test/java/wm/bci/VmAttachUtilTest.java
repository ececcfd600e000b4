/*
 * Runs the attach and logging helpers inside the test JVM, where Jurno's logger and the metadata
 * read by NSSvcCoverage are shared static state. The steps within the first test depend on their
 * order, since each call reconfigures the same logger.
 */
package wm.bci;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javassist.ClassPool;

import org.junit.jupiter.api.Test;

import wm.bci.internal.Jurno;
import wm.bci.internal.NSSvcCoverage;

class VmAttachUtilTest {

    @Test
    void logConfigurationIsWrittenAndTakenByJurno() throws IOException {
        // The assertions below show the first three arguments going to Level, addFileHandler and
        // addSystemStreamHandler.
        VmAttachUtil.logConfiguration("FINE", "true", "false", true);
        Properties written = NSSvcCoverage.loadMetadata(null);
        assertEquals("FINE", written.getProperty("Level"));
        assertEquals("true", written.getProperty("addFileHandler"));
        assertEquals("false", written.getProperty("addSystemStreamHandler"));
        assertEquals(Level.FINE, Jurno.logger().getLevel());
        // Only a handler of exactly StreamHandler counts; subclasses such as ConsoleHandler or
        // FileHandler do not.
        assertFalse(hasConsoleHandler());

        // A second call reconfigures the same logger: the level changes and the console handler
        // appears.
        VmAttachUtil.logConfiguration("WARNING", "true", "true", true);
        assertEquals(Level.WARNING, Jurno.logger().getLevel());
        assertTrue(hasConsoleHandler());

        Jurno.writer().withLogFileLoc(Jurno.UTF_TESTEXEC_LOG_FILE).configure(true);
        String logDir = NSSvcCoverage.loadMetadata(null).getProperty("serverLogDir");
        // The log directory comes from the metadata, and the file name is the base name with
        // '.0.0.log' appended.
        assertTrue(Files.exists(Paths.get(logDir, Jurno.UTF_TESTEXEC_LOG_FILE + ".0.0.log")));

        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // The assertion below relies on this handler over the byte stream being the one that
        // writer().getStreamHandler() returns.
        Jurno.getStreamHandler(console, new SimpleFormatter());
        Jurno.writer().logError(new IllegalStateException("logged error"));
        Jurno.writer().getStreamHandler().flush();
        assertTrue(console.toString().contains("IllegalStateException: logged error"));
    }

    @Test
    void keptValuesAndUnknownLevels() throws IOException {
        NSSvcCoverage.appendTempProperties("serviceMockConfigDir", "first", true);
        // The first value stays after a second append with false, as the assertion shows.
        NSSvcCoverage.appendTempProperties("serviceMockConfigDir", "second", false);
        assertEquals("first", NSSvcCoverage.loadMetadata(null).getProperty("serviceMockConfigDir"));

        // A level name that is not a logging level is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> VmAttachUtil.logConfiguration("LOUD", "true", "false", true));
    }

    @Test
    void noServerThreadNoClassLoader() {
        // No thread of that name exists in the test JVM, so the lookup fails with this exact
        // message.
        Exception e = assertThrows(Exception.class, () -> VmAttachUtil.attachServerClassLoaders(new ClassPool()));
        assertEquals("'webMethods Integration Server' thread detection failed.", e.getMessage());
    }

    @Test
    void toByteArrayReadsPastItsBuffer() throws IOException {
        // A fixed seed keeps the data the same on every run, and the size makes reading loop more
        // than once.
        byte[] data = new byte[10000];
        new Random(1).nextBytes(data);
        assertArrayEquals(data, VmAttachUtil.toByteArray(new ByteArrayInputStream(data)));
    }

    private static boolean hasConsoleHandler() {
        return Arrays.stream(Jurno.logger().getHandlers()).anyMatch(h -> h.getClass() == StreamHandler.class);
    }
}
