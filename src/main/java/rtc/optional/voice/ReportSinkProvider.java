package rtc.optional.voice;

/**
 * Where the stats code finds the app's report sink (the one set on EngineContext).
 */
public final class ReportSinkProvider {
    private ReportSinkProvider() {}

    public static ReportSink getReportSink() {
        return EngineContext.getReportSink();
    }
}
