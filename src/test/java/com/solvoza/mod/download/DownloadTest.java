/*
 * Drives whole downloads through the launched screen against the harness server, then compares the
 * saved archives byte for byte and checks the requests and byte counts the server recorded. The
 * cases cover block splitting with ranged fetches, pausing and resuming on the screen, resuming
 * after a relaunch from the saved entry, a server that ignores Range, and the block layout a task
 * saves to the database. Most cases launch with launchDownloadsOnly, so the archives are not
 * unzipped before they are read.
 */
package com.solvoza.mod.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.download.model.DownloadItem;
import app.download.task.DownloadHandler;
import com.solvoza.mod.download.ui.MainActivity;
import com.solvoza.mod.kernel.gson.JsonConverter;
import com.solvoza.mod.lib.ndownload.DownloadEntry;
import com.solvoza.mod.lib.ndownload.DownloadEntryDao;
import com.solvoza.mod.lib.ndownload.DownloadRequest;
import com.solvoza.mod.lib.ndownload.DownloadTask;
import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import util.DownloadUtils;

public class DownloadTest extends AppHarness {

    @Test
    public void archivesDownloadInRangedBlocks() throws Exception {
        // Past 50 MiB an archive is split into a block for each of the two threads.
        byte[] a = publish(0, 51 << 20);
        byte[] b = publish(1, 200_000);
        serve();
        MainActivity activity = launchDownloadsOnly();
        AtomicInteger progress = new AtomicInteger();

        // Progress is sampled on every pass and its maximum kept, so a value shown only
        // mid-download still counts.
        assertTrue(idleUntil(() -> {
            progress.accumulateAndGet(activity.progressView.progress, Math::max);
            return downloaded(activity);
        }, 30000));

        assertArrayEquals(a, Files.readAllBytes(archive(0).toPath()));
        assertArrayEquals(b, Files.readAllBytes(archive(1).toPath()));
        // A recorded line reads "METHOD path code range", so these count ranged 206 answers: two
        // blocks for the 51 MiB archive and one for the 200000-byte one.
        assertEquals(2, requests.stream().filter(r -> r.startsWith("GET /pack_a.zip 206 bytes=")).count());
        assertEquals(1, requests.stream().filter(r -> r.startsWith("GET /pack_b.zip 206 bytes=")).count());
        assertTrue(progress.get() > 0);
        // The size line must have the shape that formatProgress builds: speed with two decimals,
        // then whole megabytes done and total.
        assertTrue(activity.sizeText.getText().toString().matches("\\d+\\.\\d\\dKB/s \\(\\d+MB / \\d+MB\\)"));
    }

    @Test
    public void pauseStopsAndResumeCompletes() throws Exception {
        byte[] a = publish(0, 400_000);
        byte[] b = publish(1, 400_000);
        // A 40 ms wait per written chunk slows serving enough for the pause to land mid-download.
        throttleMs = 40;
        serve();
        MainActivity activity = launchDownloadsOnly();
        assertTrue(idleUntil(() -> bytesServed.get() > 100_000, 20000));

        // The first press pauses and the label changes; every connection must then end.
        activity.pauseButton.performClick();
        assertEquals("开始", activity.pauseButton.getText().toString());
        assertTrue(idleUntil(() -> inFlight.get() == 0, 10000));
        long stoppedAt = bytesServed.get();
        // The condition never holds, so this only idles for 500 ms; no byte served in that time
        // shows that nothing restarted.
        idleUntil(() -> false, 500);
        assertEquals(stoppedAt, bytesServed.get());
        assertFalse(downloaded(activity));

        // With throttling off, the second press resumes, and both archives must finish intact.
        throttleMs = 0;
        activity.pauseButton.performClick();
        assertEquals("暂停", activity.pauseButton.getText().toString());
        assertTrue(idleUntil(() -> downloaded(activity), 30000));
        assertArrayEquals(a, Files.readAllBytes(archive(0).toPath()));
        assertArrayEquals(b, Files.readAllBytes(archive(1).toPath()));
    }

    @Test
    public void relaunchResumesFromTheSavedEntry() throws Exception {
        byte[] a = publish(0, 400_000);
        byte[] b = publish(1, 400_000);
        throttleMs = 40;
        serve();
        MainActivity first = launch();
        // Pausing after 200000 served bytes leaves each entry partly done, which the loop below
        // checks in the database.
        assertTrue(idleUntil(() -> bytesServed.get() > 200_000, 20000));
        first.presenter.pause();
        assertTrue(idleUntil(() -> inFlight.get() == 0, 10000));
        // The screen is torn down as on a real exit, and the looper idles for 300 ms before the
        // entries are read.
        controller.pause().stop().destroy();
        idleUntil(() -> false, 300);
        long saved = 0;
        for (DownloadItem item : first.presenter.tasks) {
            DownloadEntry entry = DownloadEntryDao.instance.queryEntry(item.uniqueId);
            assertTrue(entry.currentLength > 0 && entry.currentLength < entry.contentLength);
            saved += entry.currentLength;
        }

        throttleMs = 0;
        bytesServed.set(0);
        requests.clear();
        // The counters were reset above, so only what the second launch fetches is counted.
        MainActivity second = launchDownloadsOnly();
        assertTrue(idleUntil(() -> downloaded(second), 30000));

        assertArrayEquals(a, Files.readAllBytes(archive(0).toPath()));
        assertArrayEquals(b, Files.readAllBytes(archive(1).toPath()));
        // Only the missing bytes are fetched again: with archives of 400300 and 400280 bytes and
        // 250000 saved, 800580 - 250000 = 550580 bytes are served.
        assertEquals(a.length + b.length - saved, bytesServed.get());
        // No HEAD and no whole-file GET: the resumed launch asks only for ranges and gets 206 each
        // time.
        assertTrue(requests.stream().allMatch(r -> r.startsWith("GET") && r.contains(" 206 bytes=")));
    }

    @Test
    public void serverIgnoringRangeGivesTheSameFile() throws Exception {
        byte[][] archives = {zip("a", 150_000, 1), zip("b", 120_000, 2)};
        // Every request gets 200 and the whole body, Range or not; a HEAD gets only the
        // Content-Length header, since -1 sends no body.
        serve((HttpExchange exchange) -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/pack_a.zip") ? archives[0] : archives[1];
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            }
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(body);
                }
            } catch (IOException ignored) {
                // the size probe reads the headers alone
            }
        });
        MainActivity activity = launchDownloadsOnly();

        // Even without ranges, the saved files must equal the served archives.
        assertTrue(idleUntil(() -> downloaded(activity), 30000));
        assertArrayEquals(archives[0], Files.readAllBytes(archive(0).toPath()));
        assertArrayEquals(archives[1], Files.readAllBytes(archive(1).toPath()));
    }

    @Test
    public void connectionSplitsBlocksThatDownloadDbKeeps() {
        Context context = RuntimeEnvironment.getApplication();
        // No screen is launched, so the database access is created here for the task to save into.
        DownloadEntryDao.instance = new DownloadEntryDao(context);
        String key = DownloadUtils.toKey("blocks");
        DownloadRequest request = new DownloadRequest("http://127.0.0.1:" + PORT + "/blocks.zip", "blocks",
                temp.getRoot() + "/", key, new JsonConverter(3), new DownloadHandler(), 2, Executors.newSingleThreadExecutor());
        DownloadTask task = new DownloadTask(request);

        // A length of 150 MiB with ranges supported makes the task lay out blocks, here 157286400
        // / 4 = 39321600 bytes each.
        task.onConnectionCompleted(150L << 20, true);
        // Progress is marked before saving, so that the per-block maps are also stored and read
        // back.
        task.entry.blockDownloadedRanges.put(1, 7L);
        task.entry.blockCompletions.put(0, true);
        task.saveEntry(task.entry);
        DownloadEntry saved = DownloadEntryDao.instance.queryEntry(key);

        assertEquals(4, saved.blockCount);
        assertEquals(39321600, saved.blockLength);
        // Each range ends one byte before the next one starts, and the last ends at the content
        // length itself.
        assertEquals("{0=Pair{0 39321599}, 1=Pair{39321600 78643199}, 2=Pair{78643200 117964799}, 3=Pair{117964800 157286400}}",
                saved.blockRanges.toString());
        assertEquals(Long.valueOf(7), saved.blockDownloadedRanges.get(1));
        assertEquals(Boolean.TRUE, saved.blockCompletions.get(0));
        assertTrue(saved.isRangeSupported);
        // A second task built from the same request takes its thread count of 2.
        assertEquals(2, new DownloadTask(request).threadCount);
    }
}
