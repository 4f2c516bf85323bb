package com.intel.console.server.infrastructure;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.spi.ExtendedLogger;

/**
 * Adds the console's loggers to the running log4j configuration: each writes to its own rolling
 * file, and may keep its latest entries in memory as well.
 */
public class LoggerFactory {

    /** Entries an in-memory (cyclic) log keeps. */
    private static final int CYCLIC_BUFFER_SIZE = 1000;

    /**
     * The logger handed to AppLogger and ActionLogger; they pass their own class name as fqcn so
     * that %C and %M name their callers.
     */
    public static class WrapperedLogger {
        private final ExtendedLogger logger;

        WrapperedLogger(ExtendedLogger logger) {
            this.logger = logger;
        }

        public void logIfEnabled(String fqcn, Level level, Marker marker, Object message, Throwable t) {
            logger.logIfEnabled(fqcn, level, marker, message, t);
        }
    }

    private LoggerFactory() {
    }

    /**
     * Creates the logger named name, writing lines of pattern at level and above to fileName. The
     * file rolls over at maxFileSize bytes into fileName.1 ... fileName.backups; with cyclic, the
     * latest entries are also kept in a CyclicAppender.
     */
    public static synchronized WrapperedLogger createLogger(String name, String fileName, Level level, String maxFileSize,
            int backups, String pattern, boolean cyclic) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        PatternLayout layout = PatternLayout.newBuilder().withPattern(pattern).withConfiguration(config).build();

        RollingFileAppender fileAppender = RollingFileAppender.newBuilder()
                .setName(name + ".file")
                .withFileName(fileName)
                .withFilePattern(fileName + ".%i")
                .withPolicy(SizeBasedTriggeringPolicy.createPolicy(maxFileSize))
                .withStrategy(DefaultRolloverStrategy.newBuilder().withMin("1").withMax(String.valueOf(backups))
                        .withFileIndex("min").withConfig(config).build())
                .setLayout(layout)
                .setConfiguration(config)
                .build();
        fileAppender.start();
        config.addAppender(fileAppender);

        // an unknown level name comes as null: nothing is held back then
        LoggerConfig loggerConfig = LoggerConfig.newBuilder().withAdditivity(false)
                .withLevel(level == null ? Level.ALL : level).withLoggerName(name).withIncludeLocation("true")
                .withConfig(config).build();
        loggerConfig.addAppender(fileAppender, null, null);
        if (cyclic) {
            Appender cyclicAppender = new CyclicAppender(name + ".cyclic", layout, CYCLIC_BUFFER_SIZE);
            cyclicAppender.start();
            config.addAppender(cyclicAppender);
            loggerConfig.addAppender(cyclicAppender, null, null);
        }
        config.addLogger(name, loggerConfig);
        ctx.updateLoggers();
        return new WrapperedLogger(ctx.getLogger(name));
    }
}
