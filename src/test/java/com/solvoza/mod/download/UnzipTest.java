/*
 * End-to-end Robolectric runs of download and unzip: archives are published, the screen launched,
 * and each test waits for the game activity to start before checking extracted data, deleted
 * archives, the unzip mapping file, server requests and statistics events. The cases are a full
 * run, relaunches once the all-done flag is stored, archives already on disk or named in the
 * mapping, and a pause and resume after one archive finishes. data rebuilds the expected payload
 * bytes from a seed, and parsedEvents turns the log client's lines into maps.
 */
package com.solvoza.mod.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import app.download.zip.ZipParameter;
import com.solvoza.mod.download.ui.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class UnzipTest extends AppHarness {

    @Test
    public void fullRunUnzipsRecordsAndStartsTheGame() throws Exception {
        // Two archives whose data.bin holds 1,600,000 bytes each, checked byte for byte against
        // data(i, 1_600_000) below.
        publish(0, 1_600_000);
        publish(1, 1_600_000);
        serve();
        MainActivity activity = launch();

        Intent game = gameStarted(activity);

        assertEquals("game.GameActivity", game.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("正在解压文件，请稍候", activity.statusText.getText().toString());
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(data(i, 1_600_000), Files.readAllBytes(extracted(i, "data.bin").toPath()));
            assertFalse(archive(i).exists());
        }
        String mapping = new String(Files.readAllBytes(
                new File(activity.getFilesDir(), "re_unzip_mapping.json").toPath()), StandardCharsets.UTF_8);
        // The mapping lists each unzipped archive by absolute path; a path found there is treated
        // as done on a later run, as archivesOnDiskOrInTheMappingNeedNoDownload shows.
        assertTrue(mapping.contains(archive(0).getAbsolutePath()) && mapping.contains(archive(1).getAbsolutePath()));
        // The statistics of the run, in whole MB.
        List<Map<String, String>> events = parsedEvents(3);
        Map<String, String> started = events.get(0);
        assertEquals("online_resource_download_started", started.get("event"));
        // The two payloads total 3,200,000 bytes, reported as the whole number 3.
        assertEquals("3", started.get("size"));
        // Completed must be second-to-last and game_launch last, so the order of the two events is
        // checked too.
        assertEquals("online_resource_download_completed", events.get(events.size() - 2).get("event"));
        Map<String, String> launched = events.get(events.size() - 1);
        assertEquals("game_launch", launched.get("event"));
        for (String field : new String[]{"android_id", "android_sdk", "android_version", "game_name", "game_package",
                "game_version", "manufacturer", "model", "rom", "first_start", "ghzs_exists", "launch_id", "oaid", "network"}) {
            assertTrue(field, launched.containsKey(field));
        }
        assertEquals("示例游戏", launched.get("game_name"));
        assertEquals("com.solvoza.mod.download", launched.get("game_package"));
        assertEquals("1.0", launched.get("game_version"));
        assertEquals("SmartisanOS0", launched.get("rom"));
        // One launch_id on both the started and game_launch events ties them to the same run.
        assertEquals(started.get("launch_id"), launched.get("launch_id"));
    }

    @Test
    public void relaunchAfterAllIsDoneGoesStraightToTheGame() throws Exception {
        // The stored all-done flag makes each launch skip download and unzip, so no request
        // reaches the server, as the end of the test checks.
        RuntimeEnvironment.getApplication().getSharedPreferences("re_download_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("re_download_and_unzip_all", true).apply();
        serve();

        // Two launches in a row: first_start is true then false, and events accumulate, so the
        // awaited count grows from 1 to 2.
        for (String firstStart : new String[]{"true", "false"}) {
            MainActivity activity = launch();
            Intent game = gameStarted(activity);
            assertEquals("game.GameActivity", game.getComponent().getClassName());
            List<Map<String, String>> events = parsedEvents(firstStart.equals("true") ? 1 : 2);
            assertEquals("game_launch", events.get(events.size() - 1).get("event"));
            assertEquals(firstStart, events.get(events.size() - 1).get("first_start"));
        }
        assertTrue(requests.isEmpty());
    }

    @Test
    public void archivesOnDiskOrInTheMappingNeedNoDownload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Archive 0 is only named in the mapping, so it counts as unzipped; archive 1 is a zip on
        // disk that needs unzipping but no download.
        Files.write(new File(context.getFilesDir(), "re_unzip_mapping.json").toPath(),
                ("[\"" + archive(0).getAbsolutePath() + "\"]").getBytes(StandardCharsets.UTF_8));
        archive(1).getParentFile().mkdirs();
        Files.write(archive(1).toPath(), zip("b", 5000, 1));
        serve();
        MainActivity activity = launch();

        gameStarted(activity);

        assertTrue(requests.isEmpty());
        assertArrayEquals(data(1, 5000), Files.readAllBytes(extracted(1, "data.bin").toPath()));
        // Archive 1 is deleted after extraction, while archive 0 is never extracted since the
        // mapping marks it done.
        assertFalse(archive(1).exists());
        assertFalse(extracted(0, "data.bin").exists());
    }

    @Test
    public void resumeAfterOneArchiveFinishedUnzipsEachOnce() throws Exception {
        publish(0, 1_000_000);
        publish(1, 300);
        // throttleMs is 20 in the first phase, so the large download is still under way when the
        // pause comes, and 0 again before resuming.
        throttleMs = 20;
        serve();
        MainActivity activity = launch();
        // Waits up to 20 s until some task is done while downloaded still reports false, meaning
        // one archive finished and the other did not.
        assertTrue(idleUntil(() -> activity.presenter.tasks.stream().anyMatch(item -> item.done), 20000));
        assertFalse(downloaded(activity));

        activity.pauseButton.performClick();
        // No transfer may be in flight before resuming, so the resume starts with nothing left
        // running from before the pause.
        assertTrue(idleUntil(() -> inFlight.get() == 0, 10000));
        throttleMs = 0;
        activity.pauseButton.performClick();

        assertEquals("game.GameActivity", gameStarted(activity).getComponent().getClassName());
        List<String> queued = new ArrayList<>();
        // Each archive must be queued for unzipping exactly once, so the one finished before the
        // pause is not queued again; sorting makes the check independent of queue order.
        for (ZipParameter item : activity.presenter.unzipper.items) {
            queued.add(item.source.file.getName());
        }
        Collections.sort(queued);
        assertEquals(Arrays.asList("pack_a", "pack_b"), queued);
        assertArrayEquals(data(1, 300), Files.readAllBytes(extracted(1, "data.bin").toPath()));
    }

    /**
     * The same seed and size always give the same bytes, so expected content is rebuilt rather
     * than stored; seeds 0 and 1 give different arrays.
     */
    static byte[] data(long seed, int size) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** The stand-in's lines "logstore {key=value, ...}" as maps, once there are at least count. */
    static List<Map<String, String>> parsedEvents(int count) {
        // waitFor polls for up to 5000 ms; events() is then read again, so lines that arrived
        // meanwhile are parsed as well.
        waitFor(() -> events().size() >= count, 5000);
        List<Map<String, String>> parsed = new ArrayList<>();
        for (String line : events()) {
            Map<String, String> event = new HashMap<>();
            // The text between the first { and the last } is split on comma-space, then each pair
            // at its first =; "logstore {event=game_launch, size=3}" gives event to game_launch
            // and size to 3.
            for (String pair : line.substring(line.indexOf('{') + 1, line.lastIndexOf('}')).split(", ")) {
                int eq = pair.indexOf('=');
                event.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            parsed.add(event);
        }
        return parsed;
    }
}
