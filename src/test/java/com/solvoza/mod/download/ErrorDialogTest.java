/*
 * Each test makes one failure happen at start-up and checks that the app shows its notice dialog
 * with the matching message and button. It then presses that button and checks what follows. The
 * failures covered are missing resources, a host that never resolves, full storage, a corrupt
 * archive, a server error, a redirected block, an unreadable unzip record and an unreadable
 * config. The server's answers are set per test through the harness, and dialogShown is the shared
 * wait and check.
 */
package com.solvoza.mod.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;

import app.download.DownloadManager;
import app.download.DownloadState;
import app.ui.dialog.PrivacyPolicyDialog;
import com.solvoza.mod.download.ui.MainActivity;
import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

public class ErrorDialogTest extends AppHarness {

    /**
     * Idles the looper for up to 30 s until a dialog is showing, then checks the notice title and
     * that the message starts with the given text; the full message serves as the failure text.
     */
    private PrivacyPolicyDialog dialogShown(String message) {
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30000));
        PrivacyPolicyDialog dialog = (PrivacyPolicyDialog) ShadowDialog.getLatestDialog();
        assertEquals("温馨提示", dialog.titleView.getText().toString());
        assertTrue(dialog.messageView.getText().toString(), dialog.messageView.getText().toString().startsWith(message));
        return dialog;
    }

    @Test
    public void missingResourceLinksToTheStore() throws Exception {
        // Nothing is published, so both archives are missing from the server.
        serve();
        MainActivity activity = launch();
        PrivacyPolicyDialog dialog = dialogShown("请前往光环助手下载游戏");
        assertEquals("立即跳转", dialog.agreeButton.getText().toString());
        // Every dialog shown so far is this one, so no other notice came first.
        assertTrue(ShadowDialog.getShownDialogs().stream().allMatch(shown -> shown == dialog));

        // The first press starts the view intent for the app link; by default Robolectric starts
        // an intent whether or not anything resolves it.
        dialog.agreeButton.performClick();
        assertEquals(Uri.parse("ghzhushou://home"), shadowOf(activity).getNextStartedActivity().getData());

        Application application = RuntimeEnvironment.getApplication();
        // From here a started intent must resolve, so the app link fails, and the next press opens
        // the website in the registered browser instead.
        shadowOf(application).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ghzs.com/"));
        ResolveInfo browserInfo = new ResolveInfo();
        browserInfo.activityInfo = new ActivityInfo();
        browserInfo.activityInfo.packageName = "browser";
        browserInfo.activityInfo.name = "browser.Main";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(browser, browserInfo);
        dialog.agreeButton.performClick();
        assertEquals(browser.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // With no browser left either, the press copies the address to the clipboard and shows a
        // toast.
        shadowOf(application.getPackageManager()).removeResolveInfosForIntent(browser, "browser");
        dialog.agreeButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.ghzs.com/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("打开浏览器失败，已将光环官网复制到粘贴板", ShadowToast.getTextOfLatestToast());
        // The statistics of the popup and of each press.
        List<Map<String, String>> events = UnzipTest.parsedEvents(5);
        assertEquals("online_resource_download_popup", events.get(0).get("event"));
        assertEquals("资源校验失败", events.get(0).get("popup_type"));
        Map<String, String> click = events.get(events.size() - 1);
        assertEquals("click_online_resource_download_popup", click.get("event"));
        assertEquals("立即跳转", click.get("name"));
    }

    @Test
    public void unknownHostShowsTheNetworkMessageAndRetries() throws Exception {
        // Every request is redirected to the same path on a .invalid host, a name reserved never
        // to resolve.
        serve((HttpExchange exchange) -> {
            exchange.getResponseHeaders().set("Location", "http://res.invalid" + exchange.getRequestURI());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        MainActivity activity = launch();
        PrivacyPolicyDialog dialog = dialogShown("网络异常，请检查网络后重试");
        assertEquals("重试", dialog.agreeButton.getText().toString());
        // Counts the errors logged before the retry, so a later rise proves that new attempts were
        // made.
        long failed = connectionErrors();

        dialog.agreeButton.performClick();

        // Retry closes the dialog and sets every task to downloading again.
        assertFalse(dialog.isShowing());
        assertTrue(activity.presenter.tasks.stream().allMatch(item -> item.task.status == DownloadState.DOWNLOADING));
        // The request keeps its redirected address, so the new attempts fail at the resolver.
        assertTrue(waitFor(() -> connectionErrors() > failed, 5000));
    }

    private static long connectionErrors() {
        return ShadowLog.getLogs().stream().filter(item -> item.msg.startsWith("onConnectionError")).count();
    }

    @Test
    public void fullStorageShowsTheStorageMessage() throws Exception {
        publish(0, 400_000);
        publish(1, 400_000);
        throttleMs = 40;
        // One block of free storage under /data is too little for the archives.
        freeSpace(1);
        serve();
        launch();
        PrivacyPolicyDialog dialog = dialogShown("设备可用空间不足，请清理后重试");
        assertEquals("确定", dialog.agreeButton.getText().toString());
        // The downloads stop once the message is up, and the request count marks the point from
        // which confirming is checked.
        assertTrue(idleUntil(() -> inFlight.get() == 0, 10000));
        int asked = requests.size();

        dialog.agreeButton.performClick();

        // Confirming restarts fetching: either a new request is recorded or one is in flight.
        assertTrue(waitFor(() -> requests.size() > asked || inFlight.get() > 0, 5000));
    }

    @Test
    public void corruptArchiveIsDownloadedAgainOnRetry() throws Exception {
        // The first archive is 5000 zero bytes and not a zip, so unzipping it fails.
        File corrupt = new File(served, ARCHIVES[0][0]);
        Files.write(corrupt.toPath(), new byte[5000]);
        publish(1, 5000);
        serve();
        MainActivity activity = launch();
        PrivacyPolicyDialog dialog = dialogShown("解压失败，点击重新尝试解决该问题");
        assertEquals("重试", dialog.agreeButton.getText().toString());

        // A real archive replaces the zero bytes before the retry.
        publish(0, 5000);
        dialog.agreeButton.performClick();

        assertEquals("game.GameActivity", gameStarted(activity).getComponent().getClassName());
        assertArrayEquals(UnzipTest.data(0, 5000), Files.readAllBytes(extracted(0, "data.bin").toPath()));
        // Two ranged GETs, for the corrupt file and for the retry's fresh copy, show that the
        // retry downloads again instead of reusing the saved file.
        assertEquals(2, requests.stream().filter(r -> r.startsWith("GET /pack_a.zip 206")).count());
    }

    @Test
    public void serverErrorShowsTheDownloadErrorWithoutFetching() throws Exception {
        // Every request, the size probe included, gets a 500.
        serve((HttpExchange exchange) -> {
            byte[] body = "server error".getBytes();
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        launch();
        dialogShown("下载错误，可点击重试重新下载");

        // There is no archive file and no ranged request, so the failure stops the download before
        // any block is fetched.
        assertFalse(archive(0).exists());
        assertTrue(requests.toString(), requests.stream().noneMatch(r -> r.contains("bytes=")));
    }

    @Test
    public void unfollowedRedirectOfABlockIsADownloadError() throws Exception {
        byte[] zip = zip("a", 5000, 1);
        // Plain requests get the whole archive with Accept-Ranges; ranged ones get a 302 to an
        // https address on the same port.
        serve((HttpExchange exchange) -> {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (exchange.getRequestHeaders().containsKey("Range")) {
                exchange.getResponseHeaders().set("Location", "https://127.0.0.1:" + PORT + exchange.getRequestURI());
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(200, zip.length);
                exchange.getResponseBody().write(zip);
            }
            exchange.close();
        });
        launch();

        // The block's redirect ends in the download error rather than in a fetch from the new
        // address.
        dialogShown("下载错误，可点击重试重新下载");
    }

    @Test
    public void unreadableUnzipRecordShowsTheErrorAndRetryRecovers() throws Exception {
        // A directory created at the record's path cannot be read as the record, so the unzip step
        // fails.
        File record = new File(RuntimeEnvironment.getApplication().getFilesDir(), "re_unzip_mapping.json");
        assertTrue(record.mkdirs());
        publish(0, 5000);
        publish(1, 5000);
        serve();
        MainActivity activity = launch();
        PrivacyPolicyDialog dialog = dialogShown("解压失败，点击重新尝试解决该问题");

        // Deleting the directory before the retry lets unzipping finish and the game start.
        deleteAll(record);
        dialog.agreeButton.performClick();

        assertEquals("game.GameActivity", gameStarted(activity).getComponent().getClassName());
    }

    @Test
    public void unreadableConfigShowsTheErrorAndStops() throws Exception {
        // Each exchange is closed with no answer.
        serve(HttpExchange::close);
        MainActivity activity = launch();
        // The manager's assets are the system's, which do not hold the app's config, so loading
        // the config fails.
        DownloadManager manager = new DownloadManager(new ContextWrapper(activity) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        });
        // With the activity as listener, the manager's error reaches the screen and shows the
        // dialog.
        manager.listener = activity;

        manager.loadManifest();

        dialogShown("解压失败，点击重新尝试解决该问题");
        // Loading stops at the error: no manifest is kept and no task is made.
        assertNull(manager.manifest);
        assertTrue(manager.tasks.isEmpty());
    }
}
