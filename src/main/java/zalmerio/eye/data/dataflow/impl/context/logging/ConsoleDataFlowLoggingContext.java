/*
 * Prints dataflow log messages to standard output when their level passes a threshold given at
 * construction, and drops every stat. The threshold is a java.util.logging Level, and each
 * LoggingLevel is translated to a Level through a fixed table before the two are compared by
 * intValue.
 */
package zalmerio.eye.data.dataflow.impl.context.logging;

import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.DataFlowLoggingContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.DataFlowStat;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;

import java.util.Map;
import java.util.logging.Level;

/**
 * Console logger which allows to print to {@link java.lang.System#out} all logs based on log level.
 * Log level is passed via constructor.
 * Stats are not supported.
 */
public class ConsoleDataFlowLoggingContext implements DataFlowLoggingContext {

    /**
     * An immutable table; a LoggingLevel absent from it is reported as disabled. DEBUG maps to
     * Level.FINE, so DEBUG messages pass when the threshold is FINE or any lower level.
     */
    static Map<LoggingLevel, Level> maps = Map.of(LoggingLevel.ERROR, Level.SEVERE,
            LoggingLevel.INFO, Level.INFO, LoggingLevel.WARN, Level.WARNING, LoggingLevel.DEBUG, Level.FINE);

    protected Level level;

    public ConsoleDataFlowLoggingContext(Level level) {
        this.level = level;
    }

    @Override
    public void log(String s, LoggingLevel loggingLevel, Throwable throwable) {
        if (isLogEnabled(loggingLevel)) {
            System.out.println(loggingLevel.name() + " - " +  s);
            if (throwable != null) {
                // printStackTrace writes to System.err, so the trace and the message line can land
                // on different streams.
                throwable.printStackTrace();
            }
        }
    }

    @Override
    public void stat(DataFlowStat dataFlowStat) {
        
    }

    @Override
    public boolean isLogEnabled(LoggingLevel loggingLevel) {
        // Example: with threshold WARNING (900), WARN maps to WARNING (900) and passes because 900
        // <= 900, while INFO maps to INFO (800) and is rejected.
        Level mappedLevel = maps.get(loggingLevel);
        if (mappedLevel == null) {
            return false;
        } else if (level.intValue() <= mappedLevel.intValue()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isStatLogEnabled(LoggingLevel loggingLevel) {
        return false;
    }

    @Override
    public void close() {

    }
}
