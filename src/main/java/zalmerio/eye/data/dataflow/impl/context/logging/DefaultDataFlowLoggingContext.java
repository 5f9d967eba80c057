/*
 * Routes dataflow log messages and stats to log4j. Messages go to an instance logger that defaults
 * to the shared portxlog logger, while stats always go to the shared portxstat logger. Both paths
 * end in one private helper that checks whether the level is enabled on the target logger and then
 * calls the matching log4j method. A null level falls back to ERROR for messages and INFO for
 * stats.
 */
package zalmerio.eye.data.dataflow.impl.context.logging;

import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.DataFlowLoggingContext;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.DataFlowStat;
import com.zalmerio.plugins.common.interfaces.dataflow.context.logging.LoggingLevel;

import org.apache.log4j.Logger;

public class DefaultDataFlowLoggingContext implements DataFlowLoggingContext {

    public static final Logger portxLog = Logger.getLogger("portxlog");
    public static final Logger portxStat = Logger.getLogger("portxstat");

    public static final LoggingLevel PORTXLOG_DEFAULT_LEVEL = LoggingLevel.ERROR;
    public static final LoggingLevel PORTXSTAT_DEFAULT_LEVEL = LoggingLevel.INFO;

    protected Logger logger;

    public DefaultDataFlowLoggingContext() {
        this.logger = portxLog;
    }

    /**
     * A null argument is replaced by portxLog, so the field is non-null after construction;
     * setLogger applies no such replacement.
     */
    public DefaultDataFlowLoggingContext(Logger logger) {
        if (logger == null) {
            logger = portxLog;
        }

        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void log(String s, LoggingLevel loggingLevel, Throwable throwable) {
        LoggingLevel chosenLevel = loggingLevel != null ? loggingLevel : PORTXLOG_DEFAULT_LEVEL;
        log(getLogger(), chosenLevel, s, throwable);
    }

    @Override
    public void stat(DataFlowStat obj) {
        // The message is "[source]" followed by the source, plus "[data]" and the data only when
        // the data is non-null; e.g. source s1 and data x give "[source]s1[data]x". A null stat
        // still produces an entry: an empty message at INFO.
        StringBuilder messageBuilder = new StringBuilder();
        if (obj != null) {
            messageBuilder.append("[source]")
                    .append(obj.getSource());
            if (obj.getDataObj() != null) {
                messageBuilder.append("[data]").append(obj.getDataObj());
            }
        }

        LoggingLevel chosenLevel = obj == null || obj.getLevel() == null ? PORTXSTAT_DEFAULT_LEVEL : obj.getLevel();
        log(portxStat, chosenLevel, messageBuilder.toString(), null);
    }

    @Override
    public boolean isLogEnabled(LoggingLevel loggingLevel) {
        return isLogLevelEnabledForLogger(getLogger(), loggingLevel);
    }

    @Override
    public boolean isStatLogEnabled(LoggingLevel loggingLevel) {
        return isLogLevelEnabledForLogger(portxStat, loggingLevel);
    }

    @Override
    public void close() {
        //do nothing here
    }

    /**
     * Returns false for any level without a case here. A null loggingLevel makes the switch throw
     * NullPointerException, which is why log and stat replace a null level before calling this.
     */
    private boolean isLogLevelEnabledForLogger(Logger logger, LoggingLevel loggingLevel) {
        switch (loggingLevel) {
            case DEBUG -> {
                return logger.isDebugEnabled();
            }
            case INFO -> {
                return logger.isInfoEnabled();
            }
            case WARN -> {
                return logger.isWarnEnabled();
            }
            case ERROR -> {
                return logger.isErrorEnabled();
            }
        }

        return false;
    }

    /**
     * The enabled check runs before dispatch, so a disabled level never reaches log4j. The cases
     * match those in the check, so every level that passes is written. throwable may be null.
     */
    private void log(Logger logger, LoggingLevel chosenLevel, String message, Throwable throwable) {
        if (isLogLevelEnabledForLogger(logger, chosenLevel)) {
            switch (chosenLevel) {
                case DEBUG -> {
                    logger.debug(message, throwable);
                }
                case INFO -> {
                    logger.info(message, throwable);
                }
                case WARN -> {
                    logger.warn(message, throwable);
                }
                case ERROR -> {
                    logger.error(message, throwable);
                }
            }
        }
    }
}
