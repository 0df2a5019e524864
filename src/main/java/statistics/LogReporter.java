/*
 * Builds analytics events and ships them to a log producer client. Each log from buildLog gets the
 * event name and a timestamp in seconds. It also gets a set of device and app fields, filled on
 * first use and reused for the reporter's lifetime, and the current network type. send hands
 * finished logs to a single-thread executor, whose LogTask adds them to the client that
 * getProducer creates lazily under lock; while that client cannot be created, events are dropped.
 */
package statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerException;

import common.AppLogger;
import brand.RomBrand;
import util.IntArrays;
import util.NetworkPermissionCheck;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LogReporter {
  public final Context context;
  /**
   * Volatile so that the unlocked null check in getProducer sees a client fully built by another
   * thread.
   */
  public volatile LogProducerClient producerClient;
  public final Object lock = new Object();
  /**
   * One worker thread, so logs reach the client in the order send was called.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Null until the first buildLog fills it; after that every event reuses the same values.
   */
  public HashMap baseParams;

  public LogReporter(Context context) {
    this.context = context;
  }

  public final void reportResourceClick(String name) {
    Log log = buildLog("click_online_resource_download_popup");
    log.putContent("name", name);
    send(log);
  }

  public final void reportPopup(String popupType) {
    Log log = buildLog("online_resource_download_popup");
    log.putContent("popup_type", popupType);
    send(log);
  }

  public final Log buildLog(String event) {
    Log log = new Log();
    // Device info is shared through AppLogger and built at most once, with a second null check
    // inside the class lock.
    if (AppLogger.deviceInfo == null) {
      synchronized (AppLogger.class) {
        if (AppLogger.deviceInfo == null) {
          AppLogger.deviceInfo = AppLogger.createDeviceInfo();
        }
      }
    }
    RomBrand deviceInfo = AppLogger.deviceInfo;
    log.putContent("event", event);
    // Seconds, not milliseconds: 1700000000123 ms becomes "1700000000".
    log.putContent("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
    if (baseParams == null) {
      baseParams = new HashMap<>();
      String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
      // Well-known shared id reported by some devices, treated as missing
      if ("9774d56d682e549c".equals(androidId)) {
        androidId = "";
      }
      // A null id is stored as an empty string, so every base value is a non-null String for the
      // cast below.
      baseParams.put("android_id", androidId == null ? "" : androidId);
      baseParams.put("android_sdk", String.valueOf(Build.VERSION.SDK_INT));
      baseParams.put("android_version", Build.VERSION.RELEASE);
      String packageName = context.getPackageName();
      PackageManager packageManager = context.getPackageManager();
      String appName = "";
      // If the package lookup fails, the label stays empty instead of failing the event; the
      // version name below is handled the same way.
      try {
        appName = packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager).toString();
      } catch (PackageManager.NameNotFoundException ignored) {
      }
      baseParams.put("game_name", appName);
      baseParams.put("game_package", context.getPackageName());
      String versionPackageName = context.getPackageName();
      PackageManager versionPackageManager = context.getPackageManager();
      String versionName = "";
      try {
        versionName = versionPackageManager.getPackageInfo(versionPackageName, 0).versionName;
      } catch (PackageManager.NameNotFoundException ignored) {
      }
      baseParams.put("game_version", versionName);
      baseParams.put("manufacturer", deviceInfo.manufacturer);
      String model = Build.MODEL;
      baseParams.put("model", model == null ? "" : model);
      // The enum name and the major version are joined with no separator.
      baseParams.put("rom", deviceInfo.name() + deviceInfo.majorVersion);
      SharedPreferences preferences = context.getSharedPreferences("download_global_config", 0);
      // The flag is written false as soon as it is read true, so only the first event ever built
      // with these preferences sends true; later reporters and later runs send false.
      boolean firstStart = preferences.getBoolean("slslog_first_start", true);
      if (firstStart) {
        preferences.edit().putBoolean("slslog_first_start", false).apply();
      }
      baseParams.put("first_start", String.valueOf(firstStart));
      PackageManager checkPackageManager = context.getPackageManager();
      boolean appExists;
      try {
        // A failed lookup counts as the package being absent, and the result is stored as "true"
        // or "false".
        appExists = checkPackageManager.getPackageInfo("com.gh" +
                ".gamecenter", 0) != null;
      } catch (PackageManager.NameNotFoundException e) {
        appExists = false;
      }
      baseParams.put("ghzs_exists", String.valueOf(appExists));
      // A fresh random id per reporter, fixed for all its events because baseParams is built only
      // once.
      baseParams.put("launch_id", UUID.randomUUID().toString());
      baseParams.put("oaid", "");
    }

    Iterator iterator = baseParams.entrySet().iterator();
    while(iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      log.putContent((String) entry.getKey(), (String) entry.getValue());
    }

    // A nonzero state from checkNetworkPermission on API 23 and above skips detection and leaves the
    // network as UNKNOWN.
    boolean noPermission = Build.VERSION.SDK_INT >= 23 && NetworkPermissionCheck.checkNetworkPermission(context) != 0;
    String networkName = "UNKNOWN";
    if (!noPermission) {
      // Type codes: 1 ethernet, 2 wifi, 3 5G, 4 4G, 5 3G, 6 2G, 7 unknown, 8 none
      int networkType = 1;
      ConnectivityManager ethernetManager = (ConnectivityManager) context.getSystemService("connectivity");
      // 9 is the ethernet network type
      NetworkInfo ethernetInfo = ethernetManager == null ? null : ethernetManager.getNetworkInfo(9);
      boolean ethernetConnected;
      if (ethernetInfo != null) {
        NetworkInfo.State state = ethernetInfo.getState();
        if (state == null) {
          ethernetConnected = false;
        } else {
          ethernetConnected = NetworkInfo.State.CONNECTED == state || NetworkInfo.State.CONNECTING == state;
        }
      } else {
        ethernetConnected = false;
      }

      if (!ethernetConnected) {
        ConnectivityManager activeManager = (ConnectivityManager) context.getSystemService("connectivity");
        NetworkInfo activeInfo = activeManager == null ? null : activeManager.getActiveNetworkInfo();
        // No active network, or one that is not available, gives code 8. ConnectivityManager type
        // 1 is wifi and type 0 is mobile, and any other type gives 7.
        if (activeInfo == null || !activeInfo.isAvailable()) {
          networkType = 8;
        } else if (activeInfo.getType() == 1) {
          networkType = 2;
        } else if (activeInfo.getType() == 0) {
          // Subtypes are TelephonyManager network types: GPRS, EDGE, CDMA, 1xRTT, iDEN and GSM
          // give 2G, LTE and IWLAN give 4G, NR gives 5G, and the other listed ones give 3G.
          // Example: subtype 13, LTE, sets 4, which the switch below names "4G".
          switch(activeInfo.getSubtype()) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
            case 16:
              networkType = 6;
              break;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
            case 17:
              networkType = 5;
              break;
            case 13:
            case 18:
              networkType = 4;
              break;
            case 20:
              networkType = 3;
              break;
            default:
              // Unlisted subtypes fall back to the subtype name, so the three named 3G standards
              // still give 3G and anything else is unknown.
              String subtypeName = activeInfo.getSubtypeName();
              if (!subtypeName.equalsIgnoreCase("TD-SCDMA")
                      && !subtypeName.equalsIgnoreCase("WCDMA")
                      && !subtypeName.equalsIgnoreCase("CDMA2000")) {
                networkType = 7;
                break;
              }

              networkType = 5;
              break;
          }
        } else {
          networkType = 7;
        }
      }

      // The cases follow the type codes in order, so code 7, unknown, hits the empty case and
      // keeps "UNKNOWN".
      switch (IntArrays.toZeroBased(networkType)) {
        case 0:
          networkName = "ETHERNET";
          break;
        case 1:
          networkName = "WIFI";
          break;
        case 2:
          networkName = "5G";
          break;
        case 3:
          networkName = "4G";
          break;
        case 4:
          networkName = "3G";
          break;
        case 5:
          networkName = "2G";
          break;
        case 6:
          break;
        case 7:
          networkName = "NO";
          break;
        default:
          throw new IncompatibleClassChangeError();
      }
    }

    log.putContent("network", networkName);

    return log;
  }

  public final void send(Log log) {
    // Building the client first means no task is queued while it cannot be created.
    if (getProducer() != null) {
      LogTask task = new LogTask(this, log);
      this.executor.execute(task);
    }
  }

  public final LogProducerClient getProducer() {
    if (producerClient == null) {
      synchronized (lock) {
        if (producerClient == null) {
          // A failed attempt leaves the field null, so a later call tries to create the client
          // again.
          try {
            LogProducerConfig config = new LogProducerConfig(
                    "cn-shenzhen.log.aliyuncs.com",
                    "YOUR_PROJECT",
                    "local_mod",
                    "YOUR_ACCESS_KEY_ID",
                    "YOUR_ACCESS_KEY_SECRET"
            );
            producerClient = new LogProducerClient(config);
          } catch (LogProducerException ignored) {
          }
        }
      }
    }
    return producerClient;
  }
}
