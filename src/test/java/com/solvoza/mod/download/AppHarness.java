package com.solvoza.mod.download;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.aliyun.sls.android.producer.LogProducerClient;
import com.solvoza.mod.download.ui.MainActivity;
import com.solvoza.mod.lib.ndownload.DownloadEntryDao;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.ResourceServer;

/**
 * Hosts the app as the start does: free storage, a server at the config's address whose answers
 * each test decides, and the screen launched from the shipped manifest and config.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    public static final int PORT = 18321;
    public static final File FILES = new File("/data/data/com.solvoza.mod.download/files");
    /** The config's archives: URL path, target folder, saved file name. */
    public static final String[][] ARCHIVES = {{"/pack_a.zip", "res_a", "pack_a"}, {"/pack_b.zip", "res_b", "pack_b"}};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    public HttpServer server;
    public File served;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final AtomicLong bytesServed = new AtomicLong();
    public final AtomicInteger inFlight = new AtomicInteger();
    public volatile long throttleMs;
    /** While set, requests for a range wait, so that no block is fetched before the test looks. */
    public volatile boolean held;
    public ActivityController<MainActivity> controller;

    @Before
    public void resetDevice() throws IOException {
        DownloadEntryDao.instance = null;
        deleteAll(FILES);
        freeSpace(1 << 20);
        served = temp.newFolder("served");
    }

    @After
    public void stopAll() throws Exception {
        if (controller != null && controller.get().presenter != null) {
            controller.get().presenter.pause();
        }
        if (server != null) {
            waitFor(() -> inFlight.get() == 0, 5000);
            server.stop(0);
        }
    }

    public static void freeSpace(int blocks) {
        ShadowStatFs.registerStats("/data", blocks, blocks, blocks);
    }

    /** Serves the test's folder as the resource server stand-in does. */
    public void serve() throws IOException {
        serve(new ResourceServer(served));
    }

    /** Starts a server at the config's address; every request is recorded as "METHOD path code". */
    public void serve(HttpHandler handler) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", handler).getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                while (held && exchange.getRequestHeaders().containsKey("Range")) {
                    sleep(10);
                }
                inFlight.incrementAndGet();
                exchange.setStreams(null, new FilterOutputStream(exchange.getResponseBody()) {
                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        sleep(throttleMs);
                        out.write(b, off, len);
                        bytesServed.addAndGet(len);
                    }
                });
                try {
                    chain.doFilter(exchange);
                } finally {
                    String range = exchange.getRequestHeaders().getFirst("Range");
                    requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                            + exchange.getResponseCode() + (range == null ? "" : " " + range));
                    inFlight.decrementAndGet();
                }
            }

            @Override
            public String description() {
                return "records and throttles";
            }
        });
        server.start();
    }

    /** Puts a zip of a readme and size random bytes where the server finds it. */
    public byte[] publish(int index, int size) throws IOException {
        byte[] zip = zip(ARCHIVES[index][1], size, index);
        Files.write(new File(served, ARCHIVES[index][0]).toPath(), zip);
        return zip;
    }

    public static byte[] zip(String name, int size, long seed) throws IOException {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.setLevel(0);
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write(("archive " + name).getBytes());
            out.putNextEntry(new ZipEntry("data.bin"));
            out.write(data);
        }
        return bytes.toByteArray();
    }

    /** Where the app saves an archive of the config. */
    public static File archive(int index) {
        return new File(FILES, ARCHIVES[index][1] + "/" + ARCHIVES[index][2]);
    }

    /** Where the app unzips a file of an archive. */
    public static File extracted(int index, String name) {
        return new File(FILES, ARCHIVES[index][1] + "/" + name);
    }

    public MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Launches with the unzip step kept from starting, so the downloaded archives stay to be looked
     * at; the blocks wait until the launch is done, as setup() itself idles the looper.
     */
    public MainActivity launchDownloadsOnly() {
        held = true;
        MainActivity activity = launch();
        activity.presenter.unzipper.running = true;
        held = false;
        return activity;
    }

    /** Idles the main looper until the condition holds, checked before each idle. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        return condition.getAsBoolean();
    }

    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    /** True once every download of the screen is done (its task has destroyed itself). */
    public static boolean downloaded(MainActivity activity) {
        return activity.presenter.tasks.stream().allMatch(item -> item.task.destroyed);
    }

    public Intent gameStarted(MainActivity activity) {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 30000);
        return started[0];
    }

    /** The statistics events written by the log service stand-in, oldest first. */
    public static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogProducerClient.TAG)) {
            events.add(item.msg);
        }
        return events;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
