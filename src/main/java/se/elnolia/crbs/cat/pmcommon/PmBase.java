package se.elnolia.crbs.cat.pmcommon;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

/**
 * Tracing base of the PM classes. Each line carries the time, the level and the class name. enter and debug
 * lines are written only when the system property pm.trace is true.
 */
public class PmBase {

    private static final boolean m_trace = Boolean.getBoolean("pm.trace");

    protected void enter(final String method) {
        if (m_trace) {
            write("ENTER", method);
        }
    }

    protected void debug(final String message) {
        if (m_trace) {
            write("DEBUG", message);
        }
    }

    protected void general(final String message) {
        write("GENERAL", message);
    }

    protected void info(final String message) {
        write("INFO", message);
    }

    protected void abnormal(final String message) {
        write("ABNORMAL", message);
    }

    protected void error(final String message) {
        write("ERROR", message);
    }

    private void write(final String level, final String message) {
        System.out.println(new StringBuffer().append(LocalTime.now().truncatedTo(ChronoUnit.MILLIS))
                .append(" ").append(level).append(" ").append(getClass().getSimpleName())
                .append(": ").append(message).toString());
    }
}
