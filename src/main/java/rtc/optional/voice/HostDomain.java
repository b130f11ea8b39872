/*
 * Describes one signaling endpoint: host, path, secure flag and priority, each with a default used
 * when the JSON omits it. The Gson names match the keys ConfigureManager reads and writes with
 * org.json.
 */
package rtc.optional.voice;

import com.google.gson.annotations.SerializedName;

public class HostDomain {
  public static final String DEFAULT_HOST = "signal.service.example";
  public static final String DEFAULT_PATH = "/socket.io/";

  @SerializedName("host") public String host = DEFAULT_HOST;
  @SerializedName("path") public String path = DEFAULT_PATH;
  /**
   * Defaults to true here and in parseConfigure; setSettingHost sets it false.
   */
  @SerializedName("secure") public boolean secure = true;
  @SerializedName("priority") public int priority = 0;

  @Override
  public String toString() {
    return "Domain{"
        + "host='"
        + host
        + '\''
        + ", path='"
        + path
        + '\''
        + ", secure="
        + secure
        + '\''
        + ", priority="
        + priority
        + '}';
  }
}
