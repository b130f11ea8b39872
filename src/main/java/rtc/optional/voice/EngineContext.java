package rtc.optional.voice;

/**
 * Engine-wide state the internals read: the app's report sink and whether live mode is on.
 */
public final class EngineContext {
    public static volatile boolean liveModeOn;
    private static volatile ReportSink reportSink;

    private EngineContext() {}

    public static void setReportSink(ReportSink sink) {
        reportSink = sink;
    }

    public static ReportSink getReportSink() {
        return reportSink;
    }
}
