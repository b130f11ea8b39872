/*
 * Four log severities, declared from DEBUG up to ERROR.
 */
package rtc.optional.voice;

public enum LogLevel {
  DEBUG,
  INFO,
  WARN,
  ERROR
}
