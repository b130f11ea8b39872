/*
 * Chooses which signaling domain to use from round-trip times to each host's /api/ping, keeping
 * measurements as history in preferences. selectBestHost loads history once, drops entries seven
 * days old, copies matching history into one HostRtt per domain, and returns the lowest-RTT domain
 * only when every domain has history, otherwise the first domain. Hosts without history, or
 * measured two or more hours ago, go to a background task running measureRtt, which pings them in
 * parallel for up to two seconds, merges results into cachedHistory and saves it. selectBestHost,
 * measureRtt and saveHistory share the instance lock, so a selection waits while a measurement
 * runs.
 */
package rtc.optional.voice;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HostSelector {
  private static final String TAG = "HostSelector";

  /**
   * Reset by each selectBestHost and set once measureRtt's wait ends; ping callbacks that find it
   * set leave their record unchanged.
   */
  volatile boolean timedOut = false;

  /**
   * Entries this old are deleted; entries older than UPDATE_INTERVAL_MS but younger than this
   * still compete but are queued for re-measurement.
   */
  private static final long CACHE_TTL_MS = TimeUnit.DAYS.toMillis(7); // 7 days
  private static final long UPDATE_INTERVAL_MS = TimeUnit.HOURS.toMillis(2); // 2 hours

  private static final int SELECTOR_VERSION = 1;

  /**
   * Loaded from preferences on first use and then replaced by each measureRtt result; it becomes
   * null after an interrupted measurement, which makes the next call reload it.
   */
  private ArrayList<HostRtt> cachedHistory = null;
  private ArrayList<HostRtt> pendingUpdates = null;
  private ConcurrentHashMap<String, HostRtt> rttHistoryMap = null;

  /**
   * rttMillis and updateTime are -1 until known; matched marks a record filled from history, and
   * expired marks one queued for re-measurement whose old value is dropped unless a new answer
   * arrives.
   */
  class HostRtt {
    String host;
    long rttMillis;
    long updateTime;
    boolean matched;
    boolean expired = false;

    HostRtt(String host) {
      this.host = host;
      this.rttMillis = -1;
      this.updateTime = -1;
      this.matched = false;
    }

    HostRtt(String host, long rttMillis, long updateTime, boolean matched) {
      this.host = host;
      this.rttMillis = rttMillis;
      this.updateTime = updateTime;
      this.matched = matched;
    }
  }

  static class HostSelectorHolder {
    private HostSelectorHolder() {}

    private static final HostSelector instance = new HostSelector();
  }

  public static HostSelector getInstance() {
    return HostSelectorHolder.instance;
  }

  /**
   * Default HostDomain returned, the same object each time, when there is no application context
   * or no domain to choose from.
   */
  private static final HostDomain FALLBACK_HOST = new HostDomain();

  public synchronized HostDomain selectBestHost(ArrayList<HostDomain> domains) {

    if (AppContextHolder.getInstance().getContext() == null
        || domains == null
        || domains.size() == 0) {
      return FALLBACK_HOST;
    }

    timedOut = false;
    HostDomain best = null;
    ArrayList<HostRtt> domainRttList = new ArrayList<>();

    pendingUpdates = new ArrayList<>();

    long minRtt = Long.MAX_VALUE;

    // Built in input order, so an index into this list is also an index into domains.
    for (int i = 0; i < domains.size(); i++) {
      domainRttList.add(new HostRtt(domains.get(i).host));
    }

    // 从配置信息获取RTT历史数据
    if (cachedHistory == null) {
      Logger.d(TAG, " 1. Local rtt data is null. Get from cache. ");
      // The context was checked above, so loadHistory returns a list, empty when nothing is
      // stored.
      cachedHistory = loadHistory(AppContextHolder.getInstance().getContext());
    }

    removeExpired(cachedHistory, CACHE_TTL_MS);

    // 没有历史数据
    if (cachedHistory == null || cachedHistory.size() == 0) {
      Logger.d(TAG, " 2. Rtt data History is Null, add to update list");
      // 首次使用，需要更新全部域名的RTT
      pendingUpdates = domainRttList;
      // First use: every domain is measured in the background and the first domain is used now.
      best = domains.get(0);
    } else if (countMatchedHistory(cachedHistory, domainRttList) != domainRttList.size()) {
      // 缺少某些域名的RTT历史数据
      Logger.d(TAG, " 3. Rtt data History is not match all input data, add to update list");
      // countMatchedHistory, in the condition above, has copied history into the records; expired
      // is still false here, so only unmatched hosts are queued. Example: domains A, B, C with
      // history for A and B give 2 of 3, so C is measured and A returned.
      collectStale(domainRttList, pendingUpdates);
      best = domains.get(0);
    } else {
      long currentTimeMillis = System.currentTimeMillis();
      int minRttHostIndex = 0;
      for (int i = 0; i < domainRttList.size(); i++) {
        HostRtt hostRtt = domainRttList.get(i);
        // 选取RTT最小的域名
        if (hostRtt.rttMillis < minRtt) {
          minRttHostIndex = i;
          minRtt = hostRtt.rttMillis;
        }
        //更新时间距离当前时间超过2小时，需要更新RTT
        if (currentTimeMillis - hostRtt.updateTime >= UPDATE_INTERVAL_MS) {
          hostRtt.expired = true;
          pendingUpdates.add(hostRtt);
        }
      }
      best = domains.get(minRttHostIndex);
    }


    if (best == null) best = domains.get(0);
    // 异步更新RTT
    if (pendingUpdates != null && pendingUpdates.size() > 0) {
      // This call's list, which a newer selectBestHost call may replace before the task runs.
      ArrayList<HostRtt> updates = pendingUpdates;
      TaskScheduler.execute(
          () -> {
            Logger.d(TAG, " 4. asyncUpdateHostRtt : " + updates.size());
            // measureRtt returns null if its wait is interrupted; saveHistory then writes nothing
            // and the null history is reloaded from preferences on the next call.
            cachedHistory = measureRtt(cachedHistory, updates);
            saveHistory(cachedHistory);
          });
    }

    Logger.d(TAG, " Best Host : " + best.host);
    return best;
  }

  /**
   * Works in place and returns how many were removed. Entries stored without an updateTime carry
   * -1, so their age exceeds any TTL and they are always removed.
   */
  private int removeExpired(ArrayList<HostRtt> dataList, long expireTime) {
    int removeCount = 0;
    if (dataList == null || dataList.size() == 0) return removeCount;

    long currentTimeMillis = System.currentTimeMillis();
    Iterator<HostRtt> iter = dataList.iterator();

    while (iter.hasNext()) {
      HostRtt hostRtt = iter.next();
      if ((currentTimeMillis - hostRtt.updateTime) >= expireTime) {
        iter.remove();
        Logger.d(
            TAG,
            " remove over time data : "
                + hostRtt.host
                + ", "
                + hostRtt.rttMillis
                + " ,"
                + hostRtt.updateTime);
        removeCount++;
      }
    }
    return removeCount;
  }

  /**
   * For each domain record, copies rtt and updateTime from the first history entry with the same
   * host and sets matched; each record counts once at most, so the result equals hostOrder.size()
   * only when every domain has history.
   */
  private int countMatchedHistory(ArrayList<HostRtt> dataArrayList, ArrayList<HostRtt> hostOrder) {
    int count = 0;
    if (dataArrayList != null && hostOrder != null) {
      int i = 0;
      for (int j = 0; j < hostOrder.size(); j++) {
        HostRtt order = hostOrder.get(j);
        for (i = 0; i < dataArrayList.size(); i++) {
          HostRtt data = dataArrayList.get(i);
          if (order.host.equals(data.host)) {
            order.rttMillis = data.rttMillis;
            order.updateTime = data.updateTime;
            order.matched = true;

            Logger.d(
                TAG,
                " match history data : "
                    + order.host
                    + ", "
                    + order.rttMillis
                    + " ,"
                    + order.updateTime);
            count++;
            break;
          }
        }
      }
    }
    return count;
  }

  /**
   * Returns the new history: cached entries for hosts not being re-measured, plus re-measured
   * records that got an answer in time.
   */
  private synchronized ArrayList<HostRtt> measureRtt(
      ArrayList<HostRtt> cachedList, ArrayList<HostRtt> needUpdateList) {
    // 检测RTT

    Logger.d(
        TAG,
        " needUpdateList size : "
            + needUpdateList.size()
            + " , cacheDataList "
            + cachedList.size());

    CountDownLatch countDownLatch = new CountDownLatch(needUpdateList.size());

    ArrayList<HostRtt> result = new ArrayList<>();

    //从History中加入无需更新的数据
    for (int i = 0; i < cachedList.size(); i++) {
      HostRtt cachedHost = cachedList.get(i);
      boolean matched = false;
      for (int j = 0; j < needUpdateList.size(); j++) {
        HostRtt hostRtt = needUpdateList.get(j);
        if (cachedHost.host.equals(hostRtt.host)) {
          matched = true;
          break;
        }
      }
      if (!matched) {
        result.add(cachedHost);
      }
    }

    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.connectTimeout(1, TimeUnit.SECONDS);

    for (int i = 0; i < needUpdateList.size(); i++) {
      HostRtt hostRtt = needUpdateList.get(i);
      Request request = buildPingRequest(hostRtt.host);
      // Taken before enqueue, so the RTT includes DNS, connection setup and TLS; any HTTP
      // response, whatever its status, counts as an answer.
      long requestStartTime = System.currentTimeMillis();
      builder
          .build()
          .newCall(request)
          .enqueue(
              new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                  Logger.d(TAG, "Callback f " + e.getMessage());
                  if (timedOut) {
                    Logger.d(TAG, "time out !");
                    return;
                  }

                  countDownLatch.countDown();
                  hostRtt.updateTime = requestStartTime;
                  // A failed ping gets rtt -1, so the record is not kept.
                  hostRtt.rttMillis = -1;
                  hostRtt.matched = false;
                  hostRtt.expired = false;
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                  Logger.d(TAG, "Callback r " + response.toString());

                  if (timedOut) {
                    Logger.d(TAG, "time out !");
                    return;
                  }
                  hostRtt.updateTime = requestStartTime;
                  // Example: enqueued at 1000 ms and answered at 1120 ms gives an RTT of 120 ms.
                  hostRtt.rttMillis = System.currentTimeMillis() - requestStartTime;
                  hostRtt.matched = false;
                  hostRtt.expired = false;
                  countDownLatch.countDown();
                }
              });
    }

    try {
      // Waits until every ping answered or two seconds passed, then marks the round over either
      // way.
      countDownLatch.await(2, TimeUnit.SECONDS);
      timedOut = true;
      Logger.d(TAG, " Current thread is working");
    } catch (InterruptedException e) {
      Logger.e(TAG, "CountDownLatch wait error : " + ThrowableFormatter.format(e));
      return null;
    }

    for (int i = 0; i < needUpdateList.size(); i++) {
      HostRtt hostRtt = needUpdateList.get(i);
      // A record still marked expired got no callback in time, so its old history value is not
      // carried over; an unmatched record without an answer still has rtt -1 and is dropped too.
      if (hostRtt.rttMillis > 0 && !hostRtt.expired) {
        result.add(hostRtt);
      }
    }
    return result;
  }

  private Request buildPingRequest(String host) {
    String url = String.format("https://%s/api/ping", host);
    return new Request.Builder().url(url).build();
  }

  private void collectStale(
      ArrayList<HostRtt> domainRttList, ArrayList<HostRtt> needUpdateRttHostList) {

    for (int i = 0; i < domainRttList.size(); i++) {
      HostRtt rtt = domainRttList.get(i);
      if (!rtt.matched || rtt.expired) {
        needUpdateRttHostList.add(rtt);
      }
    }
  }

  /**
   * Reads the format saveHistory writes: an object whose domainHistory array holds host, rtt and
   * updateTime. Missing fields default to "", -1 and -1; a parse error returns the entries read
   * before it.
   */
  private ArrayList<HostRtt> loadHistory(Context context) {
    if (context == null) return new ArrayList<>();
    String rttHistory =
        PreferenceHelper.get(context).getString("pref_host_rtt_history", null);
    if (rttHistory != null && !TextUtils.isEmpty(rttHistory)) {
      Logger.i(TAG, "host rtt history : " + rttHistory);
      ArrayList<HostRtt> rttArrayList = new ArrayList<>();
      try {
        JSONObject rttHistoryJson = new JSONObject(rttHistory);
        JSONArray domainHistory = rttHistoryJson.optJSONArray("domainHistory");

        if (domainHistory == null || domainHistory.length() == 0) return rttArrayList;

        for (int i = 0; i < domainHistory.length(); i++) {
          JSONObject subObject = domainHistory.optJSONObject(i);

          String host = subObject.optString("host", "");
          long rttMillis = subObject.optLong("rtt", -1);
          long updateTime = subObject.optLong("updateTime", -1);

          HostRtt hostRtt = new HostRtt(host, rttMillis, updateTime, false);
          rttArrayList.add(hostRtt);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return rttArrayList;
    } else {
      Logger.i(TAG, "host rtt history is null ");

      return new ArrayList<>();
    }
  }

  /**
   * Replaces the whole stored history with the given list; nothing is written without a context or
   * a list.
   */
  private synchronized void saveHistory(ArrayList<HostRtt> datalist) {
    if (AppContextHolder.getInstance().getContext() == null || datalist == null) return;

    JSONObject cacheData = new JSONObject();

    try {
      JSONArray hostRttHistory = new JSONArray();
      for (int i = 0; i < datalist.size(); i++) {
        HostRtt hostRtt = datalist.get(i);
        JSONObject subObject = new JSONObject();
        subObject.put("host", hostRtt.host);
        subObject.put("rtt", hostRtt.rttMillis);
        subObject.put("updateTime", hostRtt.updateTime);
        hostRttHistory.put(subObject);
      }
      cacheData.put("domainHistory", hostRttHistory);
    } catch (JSONException e) {
      e.printStackTrace();
      return;
    }
    Logger.i(TAG, "save rtt data : " + cacheData.toString());

    PreferenceHelper.get(AppContextHolder.getInstance().getContext())
        .putString("pref_host_rtt_history", cacheData.toString());
  }
}
