/*
 * Holds FEC settings, an approach name, empty by default, and a minimum video protection factor
 * starting at DEFAULT_MIN_PROTECTION_FACTOR (0x3f, which is 63), with toString for logs.
 */
package rtc.optional.voice;

public class FecConfig {

  public static final String FEC_APPROACH = "BDFEC";
  public static final String MIN_FEC_PROTECT_FACTOR_KEY = "WebRTC-MinFecProtectFactor";
  public static final int DEFAULT_MIN_PROTECTION_FACTOR = 0x3f;

  public String approach = "";
  public int minVideoProtectionFactor = DEFAULT_MIN_PROTECTION_FACTOR;

  @Override
  public String toString() {
    return "Fec{"
        + "approach='"
        + approach
        + '\''
        + ", minVideoProtectionFactor="
        + minVideoProtectionFactor
        + '}';
  }
}
