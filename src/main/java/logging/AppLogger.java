package logging;

import android.content.Context;
import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Sets up log4j for the app: the root logger at the builder's level, writing to Android's log
 * under the builder's name as tag. Without additive the configuration found is reset first;
 * with it the appender is added to what is there.
 */
public class AppLogger {

    public static class LoggerConfigBuilder {
        final String name;
        Level level = Level.DEBUG;
        boolean additive = true;

        public LoggerConfigBuilder(String name) {
            this.name = name;
        }

        public LoggerConfigBuilder setLevel(Level level) {
            this.level = level;
            return this;
        }

        public LoggerConfigBuilder setAdditive(boolean additive) {
            this.additive = additive;
            return this;
        }
    }

    /** Writes each event to android.util.Log with the tag and the event's level. */
    static class LogcatAppender extends AppenderSkeleton {
        LogcatAppender(String tag) {
            setName(tag);
            setLayout(new PatternLayout("[%c{1}] %m"));
        }

        @Override
        protected void append(LoggingEvent event) {
            int priority = event.getLevel().isGreaterOrEqual(Level.ERROR) ? Log.ERROR
                    : event.getLevel().isGreaterOrEqual(Level.WARN) ? Log.WARN
                    : event.getLevel().isGreaterOrEqual(Level.INFO) ? Log.INFO : Log.DEBUG;
            String message = layout.format(event);
            if (event.getThrowableInformation() != null) {
                message += '\n' + Log.getStackTraceString(event.getThrowableInformation().getThrowable());
            }
            Log.println(priority, getName(), message);
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public boolean requiresLayout() {
            return true;
        }
    }

    public static void init(Context context, LoggerConfigBuilder config) {
        if (!config.additive) {
            LogManager.resetConfiguration();
        }
        Logger root = Logger.getRootLogger();
        root.setLevel(config.level);
        root.addAppender(new LogcatAppender(config.name));
    }
}
