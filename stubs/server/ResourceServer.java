/*
 * Stand-in for the download server (a server of the game's, not part of this project): serves the
 * files of one folder over HTTP on 127.0.0.1, on the JDK's own HTTP server. A Range request is
 * answered 206 with those bytes, HEAD with the headers alone, a missing file 404.
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceServer implements HttpHandler {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public final File folder;

    public ResourceServer(File folder) {
        this.folder = folder;
    }

    /**
     * Starts an HTTP server on 127.0.0.1 at the port, with the handler answering every path.
     */
    public static HttpServer start(HttpHandler handler, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (HttpExchange ex = exchange) {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            int code = 200;
            Headers headers = exchange.getResponseHeaders();
            headers.set("Accept-Ranges", "bytes");
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = range == null ? null : RANGE.matcher(range);
            if (matcher != null && matcher.matches()) {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(matcher.group(2)));
                }
                code = 206;
                headers.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            long count = end - start + 1;
            if ("HEAD".equals(exchange.getRequestMethod())) {
                headers.set("Content-Length", String.valueOf(count));
                exchange.sendResponseHeaders(code, -1);
                return;
            }
            exchange.sendResponseHeaders(code, count);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[8192];
                while (count > 0) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (read < 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    count -= read;
                }
            }
        } catch (IOException e) {
            // The client may close early, e.g. after reading only the headers.
        }
    }
}
