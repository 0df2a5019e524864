/*
 * Runs the app's launcher activity inside Robolectric against a ResourceServer on PORT serving
 * stubs/samples, and prints a one-line summary of the screen whenever it changes. start grants the
 * permissions, sizes the /data storage from the host disk, starts the server, resolves the
 * launcher activity, then polls the main looper every 50 ms for up to two minutes. Polling ends
 * when another activity is started, the screen finishes or a dialog is showing, and finally stops
 * the server whichever way the loop ends. describe builds the summary from MainActivity's status,
 * size and progress fields and any showing PrivacyPolicyDialog.
 */
package com.solvoza.mod.download;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import app.ui.dialog.PrivacyPolicyDialog;
import com.solvoza.mod.download.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

import server.ResourceServer;

/**
 * The README's start: Robolectric hosts the app as Android would, beside the resource server
 * stand-in, and the screen's texts are printed as they change. Not a test (surefire's patterns
 * skip it): run it with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * A fixed port: if another process already holds it, ResourceServer.start throws before any
     * activity is launched.
     */
    public static final int PORT = 18321;

    @Test
    public void start() throws Exception {
        // Android grants the manifest's normal permissions at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The device's free storage, as the real disk has it.
        long blocks = new File("/").getUsableSpace() / 4096;
        // StatFs takes int block counts, so the number of 4096-byte blocks is capped at
        // Integer.MAX_VALUE; 100 GiB free gives 26,214,400 blocks, well under the cap.
        int free = (int) Math.min(Integer.MAX_VALUE, blocks);
        // Total, free and available blocks get the same count, so all of /data appears free.
        ShadowStatFs.registerStats("/data", free, free, free);
        HttpServer server = ResourceServer.start(new ResourceServer(new File("stubs/samples")), PORT);
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            // The launcher activity is found as Android would find it, by resolving MAIN and
            // LAUNCHER within this package; get(0) throws if none is declared.
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
            Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
            System.out.println("launching " + cls.getName());
            // setup() takes the activity through create, start, resume and visible, so the screen
            // is on display before polling begins.
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            String last = "";
            long end = System.currentTimeMillis() + 120_000;
            while (System.currentTimeMillis() < end) {
                // Idling runs the main-thread work queued since the last pass, so the screen read
                // next is up to date.
                shadowOf(Looper.getMainLooper()).idle();
                String screen = describe(activity);
                // Printing only on change gives one line per distinct screen state rather than one
                // every 50 ms.
                if (!screen.equals(last)) {
                    System.out.println(screen);
                    last = screen;
                }
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    System.out.println("started " + next.getComponent().getClassName());
                    break;
                }
                if (activity.isFinishing()) {
                    System.out.println("the screen finished");
                    break;
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Nothing here answers a dialog, so the run stops once one is showing.
                if (dialog != null && dialog.isShowing()) {
                    break;
                }
                Thread.sleep(50);
            }
        } finally {
            server.stop(0);
        }
    }

    private static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        // statusText stays null when the screen finishes before binding its views, so the fields
        // are read only once it is set.
        if (activity instanceof MainActivity && ((MainActivity) activity).statusText != null) {
            MainActivity main = (MainActivity) activity;
            sb.append("[").append(main.statusText.getText()).append("] [")
                    .append(main.sizeText.getText()).append("] ")
                    .append(main.progressView.progress).append("%");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a PrivacyPolicyDialog is described, by its title, message and agree button; any
        // other dialog adds nothing to the line.
        if (dialog instanceof PrivacyPolicyDialog && dialog.isShowing()) {
            PrivacyPolicyDialog shown = (PrivacyPolicyDialog) dialog;
            sb.append(" dialog: ").append(shown.titleView.getText()).append(" / ")
                    .append(shown.messageView.getText()).append(" [").append(shown.agreeButton.getText()).append("]");
        }
        return sb.toString();
    }
}
