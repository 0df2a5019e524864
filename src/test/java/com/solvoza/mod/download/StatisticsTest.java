/*
 * Checks that LogReporter records the device connection under the log's network key: UNKNOWN
 * without the network-state permission, WIFI with an active connected Wi-Fi network, and NO with
 * no active network. The three states are applied in that order to one reporter through
 * Robolectric's permission and connectivity shadows.
 */
package com.solvoza.mod.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.aliyun.sls.android.producer.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import statistics.LogReporter;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @Test
    public void networkFollowsTheDeviceConnection() {
        Application application = RuntimeEnvironment.getApplication();
        LogReporter reporter = new LogReporter(application);
        // Denying the permission first shows the reporter reports UNKNOWN before connectivity is
        // consulted at all.
        shadowOf(application).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertEquals("UNKNOWN", network(reporter));

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", network(reporter));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("NO", network(reporter));
    }

    /**
     * Each call builds a new log, so the value reflects the connection state set just before it;
     * null if the key is absent.
     */
    private static String network(LogReporter reporter) {
        Log log = reporter.buildLog("test");
        return log.getContent().get("network");
    }
}
