// Stand-in for the native WebRTC engine, which cannot run on a JVM: called members only.
package org.webrtc;

public class LoggingExtend {
    private static final java.util.Set<LogSink> SINKS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static void addSink(Logging.Severity severity, LogSink sink) {
        SINKS.add(sink);
    }

    public static void removeSink(LogSink sink) {
        SINKS.remove(sink);
    }

    static void log(String message) {
        for (LogSink sink : SINKS) {
            sink.onLogMessage(message);
        }
    }
}
