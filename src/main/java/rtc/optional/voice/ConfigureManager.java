/*
 * Resolves the configuration that lists signaling domains (a ConfigResult) for the SDK.
 * getConfigure returns a fixed setting config once setSettingHost has named a non-default host.
 * Otherwise resolveConfigure tries the in-memory copy, then JSON saved in preferences, then a live
 * request round, and finally a static default config. requestConfigure posts the same JSON body to
 * every configured host at once, keeps the first 200 response through a shared callback and latch,
 * waits about one second, and stores the parsed result in memory and on disk. context, the device
 * fields and hosts should be set before the first resolve, because the disk key and request body
 * are built from them.
 */
package rtc.optional.voice;

import android.content.Context;
import android.os.Build;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureManager {

    private static final String TAG = "ConfigureManager";

    // rtc 的域名
    public static final String[] ONLINE_HOSTS =  new String[]{
            "config.service.example",
            "config-hl.service.example",
            "config.cloud.example"
    };
    // rtc test 的域名
    public static final String[] TEST_HOSTS =  new String[]{
            "config-test.service.example",
            "config-sg-test.service.example",
            "config-va-test.service.example"
    };
    // 可在初始化前通过 setHosts 配置域名
    private String[] hosts = ONLINE_HOSTS;

    /**
     * A config at least this old, by its time field, is still returned, but resolveConfigure also
     * starts a background requestConfigure to replace it.
     */
    private static final long CACHE_EXPIRE_MS = TimeUnit.HOURS.toMillis(1);


    public static final String TRANSPORT_WEBSOCKET = "websocket";

    // 请求体中的Key
    private static final String APP_ID_KEY = "appID";
    private static final String DEVICE_ID_KEY = "deviceID";
    private static final String DEVICE_TYPE_KEY = "deviceType";
    private static final String DEVICE_API_KEY = "deviceAPI";

    //枚举定义配置的来源
    enum ConfigSource{
        DEFAULT,
        CACHE,
        DISK,
        SERVER,
    }

    // 用户自定义地址，将直接使用此地址进行请求
    public void setHosts(String[] hostList) {
        // A null or empty list is ignored and the previous hosts stay, so hosts is never empty.
        // Entries are copied into a new array, so later edits to the caller's array do not reach
        // requests. A new first host also changes getCacheKey, so the disk copy saved under the
        // old first host is no longer read.
        if(hostList != null && hostList.length > 0) {
            this.hosts = new String[hostList.length];
            String host = "";
            for (int i = 0; i < hostList.length; i++) {
                host = hostList[i];
                Logger.d(TAG, "user set host " + i + " : " + host);
                this.hosts[i] = host;
            }
        }
    }

    /**
     * 清空配置
     */
    public void clearCache() {
        // The disk entry is overwritten with an empty string rather than removed; parseConfigure
        // fails on "" and returns null, so the next resolve skips the disk step and asks the
        // server. Without a context only the memory copy is dropped.
        cachedConfig = null;
        if (context != null) {
            PreferenceHelper.get(context).putString(getCacheKey(), "");
        }
    }



    /**
     * Must be set before getConfigure reaches resolveConfigure, since the disk cache is read and
     * written through PreferenceHelper with it; clearCache is the only method here that checks it
     * for null.
     */
    public Context context;

    /**
     * deviceId, appId, deviceType and deviceApi are copied into each request body by buildRequest;
     * deviceApi defaults to the running API level as text.
     */
    public String deviceId = "unknown";
    public String appId = "unknown";

    public String deviceModel = "unknown";
    public String deviceBrand = "unknown";
    public String deviceType = "android";
    public String deviceApi = String.valueOf(Build.VERSION.SDK_INT);




    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final int SCHEMA_VERSION = 1;

    /**
     * Returned, as the same object each time, when no source yields at least one domain; the
     * constructor gives it the single defaultDomain.
     */
    private static final ConfigResult defaultConfig = new ConfigResult();
    /**
     * Wraps settingDomain, which setSettingHost changes in place, so an already returned
     * settingConfig reflects later calls.
     */
    private static ConfigResult settingConfig = new ConfigResult();

    private static final HostDomain defaultDomain = new HostDomain();
    private static HostDomain settingDomain = new HostDomain();

    /**
     * Set only by a successful requestConfigure and cleared by clearCache; the disk step in
     * resolveConfigure does not fill it.
     */
    private ConfigResult cachedConfig;

    /**
     * Holder class: the single instance is created on the first getInstance call, and JVM class
     * initialisation makes that happen once across threads.
     */
    static class ConfigureManagerHolder {
        private ConfigureManagerHolder() {}

        private static final ConfigureManager instance = new ConfigureManager();
    }

    public static ConfigureManager getInstance() {
        return ConfigureManagerHolder.instance;
    }

    /**
     * Each static config starts with exactly one domain; the constructor runs only for the
     * singleton, so this happens once.
     */
    private ConfigureManager(){
        defaultConfig.domains.add(defaultDomain);
        settingConfig.domains.add(settingDomain);
    }

    /**
     * Any non-null host other than HostDomain.DEFAULT_HOST makes getConfigure return settingConfig
     * and skip every cache and network step. secure is forced to false and stays false even if the
     * host is reset later; passing null or the default host switches back to resolveConfigure.
     */
    public void setSettingHost(String SettingHost){
        settingDomain.host = SettingHost;
        settingDomain.secure = false;
    }

    private String getSettingHost(){
        return settingDomain.host;
    }

    /**
     * The compared literal is the same string as HostDomain.DEFAULT_HOST, which settingDomain
     * starts with, so this is false until setSettingHost names another host.
     */
    private boolean hasSettingHost() {
        return getSettingHost() != null &&
                !"signal.service.example".equals(getSettingHost());
    }

    /**
     * On the server path the caller blocks in requestConfigure's wait for about one second, longer
     * if another round already holds the manager's lock.
     */
    public ConfigResult getConfigure() {

        if (hasSettingHost()) {
            Logger.d(TAG, "use configure from setting: " + settingDomain);
            return settingConfig;
        } else {
            return resolveConfigure();
        }
    }

    private ConfigResult resolveConfigure() {
        // Start of the durations sent to RtcStatsReporter; sendRequests resets it again when a
        // round starts.
        requestStartTime = System.currentTimeMillis();
        ConfigResult configure;
        String configHost = "config.service.example";
        if(cachedConfig != null && cachedConfig.domains != null &&
                cachedConfig.domains.size() > 0){
            Logger.d(TAG, "use configure from memory ");
            configure = cachedConfig;
            configSource = ConfigSource.CACHE;
            configHost = cachedConfig.host;
        }else if((configure = parseConfigure(PreferenceHelper.get(context)
                .getString(getCacheKey(), ""))) != null &&
                configure.domains != null && configure.domains.size() > 0){
            // Reads the JSON written by configureToJson; an empty or unparsable entry yields null
            // and falls through to the server. The disk copy is not stored in cachedConfig, so
            // each call parses it again until a server round succeeds.
            Logger.d(TAG, "use configure from disk ");
            configSource = ConfigSource.DISK;
            configHost = configure.host;
        }else if((configure = requestConfigure()) != null && configure.domains != null &&
                configure.domains.size() > 0){
            Logger.d(TAG, "use configure from server" );
            configSource = ConfigSource.SERVER;
            configHost = configure.host;
        }

        RtcStatsReporter.setConfigServer(configHost);

        // Re-checked because a server result with an empty domain list leaves configure non-null;
        // an empty list is treated as no config and ends in the default.
        if(configure != null && configure.domains != null &&
                configure.domains.size() > 0){
            String log = "get config from : " + configSource.toString() +
                    ", configure : " + Arrays.asList(configure.domains);
            RtcStatsReporter.reportGetConfig(0, log,
                    (int)(System.currentTimeMillis() - requestStartTime), "", "server");
            Logger.d(TAG, "getConfigure_get: " + configure);

            // Example: a config with time T read at T plus 61 minutes gives 3,660,000 ms, at least
            // 3,600,000, so a refresh runs on TaskScheduler while the older config is returned
            // now; the refresh only updates cachedConfig and the disk copy for later calls.
            if((System.currentTimeMillis() - configure.time) >= CACHE_EXPIRE_MS){
                TaskScheduler.execute(()->{
                    Logger.d(TAG,"acyn update configure from server");
                    requestConfigure();
                });
            }

            return configure;
        }

        // Restores the single default domain in case the shared list was emptied after being
        // returned.
        if(defaultConfig.domains.size() == 0){
            defaultConfig.domains.add(defaultDomain);
        }
        Logger.d(TAG, "getConfigure_get default: " + defaultDomain.toString());
        String log = String.format("get default config : %s", defaultDomain.toString());
        RtcStatsReporter.reportGetConfig(0, log,
                (int)(System.currentTimeMillis() - requestStartTime), "", "default");
        return defaultConfig;
    }

    /**
     * Keys compare case-insensitively, so hosts differing only in letter case share one entry, and
     * a later map replaces an earlier list for the same host. Only the first string of each list
     * is used, by the Dns in sendRequests, in rounds started afterwards.
     */
    public void addDnsOverrides(Map<String,List<String>> map){
        dnsOverrides.putAll(map);
    }

    public Map<String,List<String>> getDnsOverrides(){
        return dnsOverrides;
    }

    /**
     * The winning 200 response of the current round; requestConfigure reads its body, and a
     * leftover one is closed when the next round starts.
     */
    private Response firstResponse;
    private boolean firstResponseReceived = false;
    /**
     * Replaced each round with a count equal to the number of hosts; every success or failure
     * callback counts it down once.
     */
    private CountDownLatch responseLatch;

    private long requestStartTime = 0;
    private ConfigSource configSource = ConfigSource.DEFAULT;

    /**
     * Shared by every request of a round; only the first 200 response is kept, the others are
     * closed and counted down. Locks on the callback object, not on the manager.
     */
    private Callback responseCallback = new Callback(){
        @Override
        public void onFailure(Call call, IOException e) {
            synchronized (this) {
                Logger.d(TAG, "mCountDownLatch : " + responseLatch.getCount());
                Logger.i(TAG, "Response fail : " + call.request().toString()
                        + " . IOException : " +  ThrowableFormatter.format(e));
                // Failures count down too, so the wait can end before the timeout once every host
                // has answered, for example with three hosts after two failures and one success.
                responseLatch.countDown();
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            synchronized (this) {
                Logger.d(TAG, "mCountDownLatch : " + responseLatch.getCount());
                Logger.i(TAG, "Response success : " + call.request().toString());
                // Only a 200 can win; non-200 replies and every reply after the winner are closed
                // at once. If no host returns 200 in time, firstResponse stays null and the round
                // ends as no response.
                if(!firstResponseReceived && response.code() == 200){
                    firstResponseReceived = true;
                    firstResponse = response;
                    Logger.i(TAG, "Get First Response : " + response.toString());
                } else {
                    response.close();
                }
                responseLatch.countDown();
            }
        }
    };

    /**
     * Written by the Dns below on each lookup, so it holds the most recent lookup of any host in
     * the round; it is appended to the reports sent after a response.
     */
    private String dnsLookupLog = null;

    private Map<String,List<String>> dnsOverrides = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Synchronized on the manager, so the foreground round and background refreshes run one at a
     * time; the response callback locks a different object.
     */
    private synchronized ConfigResult requestConfigure() {

        Logger.d(TAG, "request config from decision center");
        if(hosts == null || hosts.length == 0){
            Logger.i(TAG, "host list is null !");
            return null;
        }
        // A response kept after the previous round's wait ended was never read.
        if (firstResponse != null) firstResponse.close();
        firstResponse = null;
        firstResponseReceived = false;
        responseLatch = new CountDownLatch(hosts.length);

        try {
            sendRequests(hosts);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(TAG, "Request error : " + ThrowableFormatter.format(e));
            RtcStatsReporter.reportGetConfig(8221996, ThrowableFormatter.format(e),
                    (int)(System.currentTimeMillis() - requestStartTime), "", "Request");
            return null;
        }


        try {
            // The timeout result is ignored: the method goes on once all hosts answered or one
            // second passed, and uses whatever winner is set by then.
            responseLatch.await(1, TimeUnit.SECONDS);
            Logger.d(TAG," Current thread is working");
        } catch (InterruptedException e) {
            Logger.e(TAG, "CountDownLatch wait error : " + ThrowableFormatter.format(e));
            return null;
        }

        if(firstResponse != null ){
            int errorCode = firstResponse.code();
            Logger.d(TAG, "get response form decision center success");
            if(firstResponse.body() != null) {
                try {
                    String s = firstResponse.body().string();
                    ConfigResult configResult = parseConfigure(s);

                    // parseConfigure returns null on malformed JSON or a missing multiDomain
                    // array; an empty array gives an empty list, which passes here and is cached.
                    if(configResult == null || configResult.domains == null) {
                        Logger.w(TAG, "bad configure from response:" + s);
                        return null;
                    }

                    // Replaces any requestHost from the body with the host that actually answered;
                    // resolveConfigure later reports it as the config server.
                    configResult.host = firstResponse.request().url().host();

                    cachedConfig = configResult;
                    // The JSON keeps domains, time and host in the form parseConfigure reads back,
                    // so the disk copy keeps its age across restarts.
                    String json = configureToJson(configResult);
                    PreferenceHelper.get(context).putString(getCacheKey(), json);

                    Logger.d(TAG, "success to request configure:" + json);

                    String log = "config response : " + json + " , DNS log + " + dnsLookupLog;
                    RtcStatsReporter.reportGetConfig(errorCode, log,
                            (int)(System.currentTimeMillis() - requestStartTime), firstResponse.request().url().host(), "Response");
                    return configResult;
                } catch (IOException e) {
                    Logger.i(TAG, "bad configure from response", e);
                    RtcStatsReporter.reportGetConfig(8249993,
                            ThrowableFormatter.format(e) + dnsLookupLog,
                            (int)(System.currentTimeMillis() - requestStartTime),
                            firstResponse.request().url().host(), "Response");
                    return null;
                }
            }else{
                Logger.w(TAG, "response body is empty !");
                RtcStatsReporter.reportGetConfig(8249993,
                        "response body is empty" + dnsLookupLog,
                        (int)(System.currentTimeMillis() - requestStartTime),
                        firstResponse.request().url().host(), "Response");
            }
        }else{
            Logger.w(TAG, String.format(Locale.getDefault(), "request config from decision center " +
                    "get no response"));
            RtcStatsReporter.reportError(8221998, "on response");
        }

        return null;
    }

    /**
     * Each host gets its own client from the shared builder, all using the override-aware Dns
     * below and a one-second connect timeout that matches the latch wait.
     */
    private void sendRequests(String[] hosts) throws JSONException {
        requestStartTime = System.currentTimeMillis();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.dns(new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {

                try {
                    // Example: if the first override entry is an IP literal,
                    // InetAddress.getAllByName returns that address without a lookup; a hostname
                    // entry is resolved instead. An empty or absent list uses the system resolver.
                    List<String> dnsStrings = dnsOverrides.get(hostname);
                    String dnsString = dnsStrings == null || dnsStrings.isEmpty() ? null : dnsStrings.get(0);
                    if(!(dnsString == null || dnsString.isEmpty())){

                        dnsLookupLog = String.format(" lookupDns:{%s:%s}", hostname, dnsString);
                        List<InetAddress> addresses = new ArrayList<>();
                        addresses.addAll(Arrays.asList(InetAddress.getAllByName(dnsString)));
                        return addresses;
                    }else{
                        List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);

                        if(addresses != null)
                            dnsLookupLog = String.format(" lookupDns:{%s:%s}", hostname, addresses.toString());

                        return addresses;
                    }
                }catch (IOException e){
                    Logger.w(TAG, e.toString());
                    // UnknownHostException from getAllByName is an IOException, so a bad override
                    // falls back to the system resolver; if that fails too, the exception reaches
                    // OkHttp and onFailure counts the latch down.
                    List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);

                    if(addresses != null)
                        dnsLookupLog = String.format(" lookupDns:{%s:%s}", hostname, addresses.toString());

                    return addresses;
                }
            }
        });
        builder.connectTimeout(1, TimeUnit.SECONDS);
        for(int i = 0; i < hosts.length; i++) {
            Request request = buildRequest(hosts[i]);
            Logger.d(TAG, "config manager request url:" + request.url().toString()
                    + " request headers:" + request.headers().toString());
            // Calls run on OkHttp's dispatcher threads and report through responseCallback;
            // nothing here waits for them.
            builder.build().newCall(request).enqueue(responseCallback);
        }
    }

    /**
     * Builds the same POST body for every host: device type, appID, deviceID, API level, the SDK
     * version string and the key names from ConfigResult.getKeys().
     */
    private Request buildRequest(String host) throws JSONException {
        JSONArray keys = new JSONArray();

        for (String key : ConfigResult.getKeys()) {
            keys.put(key);
        }

        JSONObject bodyJson = new JSONObject();
        bodyJson.put(DEVICE_TYPE_KEY, deviceType);
        bodyJson.put(APP_ID_KEY, appId);
        bodyJson.put(DEVICE_ID_KEY, deviceId);
        bodyJson.put(DEVICE_API_KEY, deviceApi);
        bodyJson.put("sdkVersion", "1.29.100");
        bodyJson.put("keys", keys);

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, bodyJson.toString());

        return new Request.Builder()
                .url(buildUrl(host))
                .addHeader("User-Agent", getUserAgent())
                .post(body)
                .build();
    }

    private String buildUrl(String host) {
        return String.format("https://%s/decision/v1/multi", host);
    }

    /**
     * For API level 30 this gives "android/30/" followed by the SDK version string that
     * buildRequest also sends.
     */
    private String getUserAgent(){
        return "android/" + android.os.Build.VERSION.SDK_INT +
                "/" + "1.29.100";
    }

    /**
     * Keyed by the first configured host, which always exists because hosts is never empty;
     * different first hosts keep separate disk copies.
     */
    private String getCacheKey(){
        return String.format("%s:%s", "pref_configure1.29.100", hosts[0]);
    }

    /**
     * Writes multiDomain, time and requestHost, the keys parseConfigure reads. A null config or
     * null domain list gives "{}", and a JSONException is only logged, the partly built object
     * still being returned.
     */
    private String configureToJson(ConfigResult configure) {
        JSONObject jsonObject = new JSONObject();
        JSONArray ja = new JSONArray();
        try {
            if (configure != null && configure.domains != null) {
                for (int i = 0; i < configure.domains.size(); i++) {
                    JSONObject json = new JSONObject();
                    HostDomain domain =  configure.domains.get(i);
                    json.put("host", domain.host);
                    json.put("secure", domain.secure);
                    json.put("path", domain.path);
                    json.put("priority", domain.priority);
                    ja.put(json);
                }
                jsonObject.put("multiDomain", ja);
                jsonObject.put("time", configure.time);
                jsonObject.put("requestHost", configure.host);
            }
        } catch (JSONException e) {
            Logger.i(TAG, "transConfigureToJson JSONException : " + e.toString());
        } finally {
            return jsonObject.toString();
        }
    }

    /**
     * A missing multiDomain array makes getJSONArray throw and the method return null, while
     * missing fields inside a domain fall back to HostDomain defaults, secure defaulting to true.
     * A missing time becomes the current time, so such a config counts as fresh for an hour.
     */
    private ConfigResult parseConfigure(String configureString) {

        ConfigResult configResult = new ConfigResult();

        Logger.i(TAG, "response : " + configureString);
        //解析getConfigure响应体
        try {
            ArrayList<HostDomain> domainList = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(configureString);

            JSONArray ja = jsonObject.getJSONArray("multiDomain");
            if (ja != null && ja.length() > 0) {
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject json = ja.getJSONObject(i);
                    HostDomain domain = new HostDomain();
                    domain.host = json.optString("host", HostDomain.DEFAULT_HOST);
                    domain.path = json.optString("path", HostDomain.DEFAULT_PATH);
                    domain.secure = json.optBoolean("secure", true);
                    domain.priority = json.optInt("priority", 0);
                    domainList.add(domain);
                }
            }
            configResult.domains = domainList;
            configResult.time = jsonObject.optLong("time", System.currentTimeMillis());
            configResult.host = jsonObject.optString("requestHost", "config.service.example");
            return configResult;
        } catch (JSONException e) {
            Logger.e(TAG, "JSONException : " +  ThrowableFormatter.format(e));
            return null;
        }
    }
}
