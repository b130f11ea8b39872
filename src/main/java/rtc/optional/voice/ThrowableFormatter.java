package rtc.optional.voice;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns a throwable into text for logs and reports.
 */
public final class ThrowableFormatter {

    private ThrowableFormatter() {}

    /** The full stack trace. */
    public static String format(Throwable t) {
        if (t == null) return "";
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Class and message of the throwable and each of its causes, on one line. */
    public static String summarize(Throwable t) {
        StringBuilder sb = new StringBuilder();
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (sb.length() > 0) sb.append(" <- ");
            sb.append(c.getClass().getSimpleName()).append(": ").append(c.getMessage());
        }
        return sb.toString();
    }
}
