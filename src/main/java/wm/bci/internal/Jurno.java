/*
 * A lazily created single holder for the shared java.util.logging logger's setup. It keeps a
 * Properties object loaded through NSSvcCoverage, the chosen output destination, and the stream
 * and file handlers it attached. configure reloads the properties, derives the destination from
 * the addSystemStreamHandler and addFileHandler flags, and sets the logger level. It then tries to
 * attach a System.out stream handler and a file handler, each of which returns early when the
 * destination excludes it. logger() only ensures the holder exists; no handler is attached until
 * configure or the static getStreamHandler runs.
 */
package wm.bci.internal;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * Provides access to a shared logger instance.
 */
public class Jurno {

    private static Jurno jurno;
    private Properties metadata;
    private Handler streamHandler;
    private Handler fileHandler;

    public static final String UTF_ATTACH_LOG_FILE = "utfagent-attach";
    public static final String UTF_TESTEXEC_LOG_FILE = "utf-testexec";

    /**
     * Base name of the log file. withLogFileLoc can change it before attachFileHandler builds the
     * file pattern.
     */
    private String logFileLoc = UTF_ATTACH_LOG_FILE;

    private enum LoggingDestination {
        FILE_ONLY, CONSOLE_ONLY, FILE_AND_CONSOLE;
    }

    /**
     * Stays the default until configure or a with-method changes it.
     */
    private LoggingDestination logDestination = LoggingDestination.FILE_ONLY;
    private Jurno() {

        try {
            metadata = new Properties();
            NSSvcCoverage.loadMetadata(metadata);
        } catch (IOException e) {
            // Only the stack trace is printed here. The instance is still created, and lookups
            // fall back to their defaults for missing keys.
            e.printStackTrace();
        }
    }
    public static Jurno writer() {
        // The first call constructs the instance, which loads the metadata; later calls return
        // that same instance.
        if (jurno == null) {
            jurno = new Jurno();
        }
        return jurno;
    }

    public Handler getStreamHandler() {
        return streamHandler;
    }

    private static final Logger LOGGER = Logger.getLogger(Jurno.class.getName());

    public static final String LOG_MESSAGE_PREFIX = "WmUnitTestManager";

    /**
     * Gets the logger instance.
     */
    public static Logger logger() {
        // Called only for its side effect of creating the holder and loading the metadata.
        writer();
        return LOGGER;
    }

    public void configure(boolean addHandlerByForce) throws IOException {
 
        NSSvcCoverage.loadMetadata(metadata);
        
        boolean streamLogRequired = Boolean
            .parseBoolean(metadata.getProperty("addSystemStreamHandler", "False"));
        boolean fileLogRequired = Boolean
            .parseBoolean(metadata.getProperty("addFileHandler", "True"));

        // With the defaults (console false, file true) the result is FILE_ONLY. If both flags are
        // false, no branch runs and the previous destination is kept.
        if(streamLogRequired && fileLogRequired) {
            this.logDestination = LoggingDestination.FILE_AND_CONSOLE;
        }
        else if(fileLogRequired && !streamLogRequired) {
            this.logDestination = LoggingDestination.FILE_ONLY;
        }
        else if(!fileLogRequired && streamLogRequired) {
            this.logDestination = LoggingDestination.CONSOLE_ONLY;
        }
        // Level.parse accepts any level name or integer it knows; an invalid value throws
        // IllegalArgumentException out of configure.
        LOGGER.setLevel(Level.parse(jurno.metadata.getProperty("Level", Level.INFO.getName())));
        attachStreamHandler(System.out, new LogFormatter(), addHandlerByForce);
        attachFileHandler(new LogFormatter(), addHandlerByForce);
    }

    /**
     * Logs an error.
     *
     * @param th The error to log
     */
    public void logError(Throwable th) {

        // The stack trace goes into the message text because LogFormatter prints only the message,
        // not the record's throwable.
        Writer buffer = new StringWriter();
        PrintWriter pw = new PrintWriter(buffer);
        th.printStackTrace(pw);
        LOGGER.log(Level.SEVERE, buffer.toString());
    }

    public static Logger getStreamHandler(OutputStream os, Formatter formatter) {

        Jurno writer = writer();
        // Forces console-only output and replaces any existing StreamHandler, then returns the
        // logger for direct use.
        writer.logDestination = LoggingDestination.CONSOLE_ONLY;
        return writer.attachStreamHandler(os, formatter, true);
    }

    public boolean isHandlerTypeAvailable(Class<?> handlerClazz, boolean addHandlerForce) {

        Handler[] handlers = LOGGER.getHandlers();
        List<Handler> handlerToRemove = new ArrayList<>();
        for (int i = 0; i < handlers.length; i++) {

            Handler handler = handlers[i];
            // Compares exact canonical names, so a subclass of the requested handler type does not
            // count as a match.
            if (handler.getClass().getCanonicalName().equals(handlerClazz.getCanonicalName())) {
                // Without force, the first match means the existing handler is kept. With force,
                // every match is collected, removed after the scan, and false is returned so a
                // fresh handler gets added.
                if (!addHandlerForce) {
                    return true;
                }
                else{
                    handlerToRemove.add(handler);
                }
            }
        }


        for (Handler handler: handlerToRemove) {
            LOGGER.removeHandler(handler);
        }

        return false;
    }

    public Logger attachStreamHandler(OutputStream os, Formatter formatter, boolean addHandlerForce) {

        if (!logDestination.equals(LoggingDestination.CONSOLE_ONLY) && !logDestination.equals(LoggingDestination.FILE_AND_CONSOLE)) {
            return LOGGER;
        }

        if (jurno.isHandlerTypeAvailable(StreamHandler.class, addHandlerForce)) {
            return LOGGER;
        }

        streamHandler = new StreamHandler(os, formatter);
        LOGGER.addHandler(streamHandler);
        // Turning off parent handlers keeps records from also reaching the root logger's console
        // handler.
        LOGGER.setUseParentHandlers(false);
        // The handler level comes from the same property as the logger level, so both filter
        // alike.
        streamHandler.setLevel(Level.parse(jurno.metadata.getProperty("Level", Level.INFO.getName())));
        return LOGGER;
    }

    public void attachFileHandler(Formatter formatter, boolean addHandlerForce) throws IOException {

        if (!logDestination.equals(LoggingDestination.FILE_ONLY) && !logDestination.equals(LoggingDestination.FILE_AND_CONSOLE)) {
            return;
        }

        if (jurno.isHandlerTypeAvailable(FileHandler.class, addHandlerForce)) {
            return;
        }

        String logDirVal = metadata.getProperty("serverLogDir", "");

        // With no configured directory, a fresh one such as .utf/_log-<millis> is created under
        // the temp directory. The path is written back with appendTempProperties, and metadata is
        // reloaded before the next line reads it.
        if (logDirVal.isEmpty()) {
            Path tmpLogDirectory = Paths.get(PropertyUtil.JAVA_IO_TMPDIR, ".utf",
                "_log-" + System.currentTimeMillis());

            Files.createDirectories(tmpLogDirectory);

            NSSvcCoverage.appendTempProperties("serverLogDir", tmpLogDirectory.toFile().getAbsolutePath(), true);
            NSSvcCoverage.loadMetadata(metadata);
        }

        File logDir = new File(metadata.getProperty("serverLogDir", ""));

        try {
            // In the pattern, %u is a unique number for resolving conflicts and %g is the
            // generation. With a 2,000,000-byte limit, a count of 1 and append mode, output goes
            // to a single file such as <dir>/utfagent-attach.0.0.log.
            fileHandler = new FileHandler(logDir + File.separator + logFileLoc + ".%u.%g.log", 2000000, 1, true);
            fileHandler.setFormatter(formatter);
            LOGGER.addHandler(fileHandler);
            fileHandler.setLevel(Level.parse(jurno.metadata.getProperty("Level", Level.INFO.getName())));
            LOGGER.setUseParentHandlers(false);
        } catch (SecurityException | IOException e) {
            // A failure to create the file is printed to stderr and also logged, so it reaches any
            // handler already attached.
            System.err.println(LOG_MESSAGE_PREFIX + " -- error initializing logger file handler.");
            logError(e);
        }
    }

    public Jurno withLogFileLoc(String logFileLoc) {
        this.logFileLoc = logFileLoc;
        return this;
    }

    public Jurno withLoggingDestination(LoggingDestination logDestination) {
        this.logDestination = logDestination;
        return this;
    }

    public Properties getMetadata() {
        return metadata;
    }

    static class LogFormatter extends Formatter {

        @Override
        public String format(LogRecord record) {

            // Produces lines such as "WmUnitTestManager -- INFO::main0::<date>::text". The message
            // is used as it stands, so {0}-style parameters are not substituted.
            return LOG_MESSAGE_PREFIX + " -- " + record.getLevel() + "::" + record.getSourceMethodName() + "::"
                + new Date(record.getMillis()) + "::" + record.getMessage() + "\n";
        }
    }
}
