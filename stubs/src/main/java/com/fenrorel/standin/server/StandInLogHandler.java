// Stand-in for the Paper server: its log, printed to the console's output.
package com.fenrorel.standin.server;

import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Prints records as `[<name>] <message>`, WARNING and SEVERE lines prefixed `WARN` / `ERROR`, then any stack trace. */
public final class StandInLogHandler extends Handler {
    private static final Formatter MESSAGE = new Formatter() {
        @Override
        public String format(LogRecord record) {
            return formatMessage(record);
        }
    };

    private final String name;
    private final PrintStream out;

    public StandInLogHandler(String name, PrintStream out) {
        this.name = name;
        this.out = out;
    }

    /** A logger of its own (not in the global tree) that prints only through this handler. */
    public static Logger logger(String name, PrintStream out) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        logger.addHandler(new StandInLogHandler(name, out));
        return logger;
    }

    @Override
    public void publish(LogRecord record) {
        String prefix = record.getLevel().intValue() >= Level.SEVERE.intValue() ? "ERROR "
                : record.getLevel().intValue() >= Level.WARNING.intValue() ? "WARN " : "";
        synchronized (out) {
            out.println(prefix + "[" + name + "] " + MESSAGE.format(record));
            if (record.getThrown() != null) {
                record.getThrown().printStackTrace(out);
            }
        }
    }

    @Override
    public void flush() {
        out.flush();
    }

    @Override
    public void close() {
        flush();
    }
}
