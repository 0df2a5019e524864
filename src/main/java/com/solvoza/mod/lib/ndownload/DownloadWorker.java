/*
 * Checks a download URL before any data is fetched. run opens the connection through the request's
 * factory and follows up to five 301/302 redirects, rewriting the request's url in place as it
 * goes. It turns a bad answer into a numbered onConnectionError call, and on a 200 it works out
 * the content length and whether byte ranges can be used. It then creates the target file at full
 * length if the file is absent and reports both values through onConnectionCompleted.
 */
package com.solvoza.mod.lib.ndownload;

import android.text.TextUtils;

import com.solvoza.mod.kernel.gson.JsonConverter;
import common.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public final class DownloadWorker implements Runnable {
  public final DownloadTask callback;
  public final DownloadRequest request;
  public final JsonConverter connectionFactory;

  public DownloadWorker(DownloadRequest request, DownloadTask callback) {
    this.request = request;
    this.callback = callback;
    this.connectionFactory = request.connectionFactory;
  }

  // A 206 answer to a one-byte range request means the server supports ranges
  public final boolean isRangeSupported(String url) {
    HttpURLConnection headerCon = null;
    try {
      boolean rangeSupported;
      try {
        URL requestURL = new URL(url);
        headerCon = (HttpURLConnection) requestURL.openConnection();
        headerCon.setRequestMethod("HEAD");
        headerCon.addRequestProperty("Accept-Ranges", "bytes");
        headerCon.setRequestProperty("Range", "bytes=0-1");
        headerCon.setConnectTimeout(5000);
        headerCon.setReadTimeout(5000);
        int responseCode = headerCon.getResponseCode();
        rangeSupported = responseCode == 206;
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }

      return rangeSupported;
    } finally {
      if (headerCon != null) {
        headerCon.disconnect();
      }

    }
  }

  @Override
  public final void run() {
    DownloadRequest request = this.request;
    // An empty URL ends the run at once with code 1 and no exception, before any connection is
    // opened.
    if (TextUtils.isEmpty(request.getUrl())) {
      callback.onConnectionError(1, null);
      return;
    }
    HttpURLConnection connection = null;
    try {
      String url = request.getUrl();
      if (request.extras == null) {
        request.extras = new HashMap<>();
      }
      connection = connectionFactory.openConnection(url, -1L, -1L);
      if (connection != null) {
        int responseCode = connection.getResponseCode();
        // Only 404 (code 2) and 403 (code 15) end the run here; any other non-200 code, including
        // 301 and 302, falls through to the redirect loop.
        if (responseCode != 200) {
          if (responseCode == 404) {
            callback.onConnectionError(2, null);
            return;
          } else {
            if (responseCode == 403) {
              // For 403 the error body is read line by line and joined without separators into the
              // exception's message.
              InputStream es = connection.getErrorStream();
              BufferedReader reader = new BufferedReader(new InputStreamReader(es));
              StringBuilder errorData = new StringBuilder();
              String line;
              while ((line = reader.readLine()) != null) {
                errorData.append(line);
              }
              reader.close();
              callback.onConnectionError(15,
                      new Exception(errorData.toString()));
              return;
            }
          }
        }

        int redirectCount = 0;
        String newUrl = "";
        // Example: five redirects are followed with redirectCount 0 to 4, and the loop stops at 5
        // on the next non-redirect answer. A sixth redirect leaves redirectCount at 6, which
        // throws even if that answer is 200, and the catch below reports it as code 10.
        for (; redirectCount <= 5; redirectCount++) {
          if (responseCode != 301 && responseCode != 302) {
            break;
          }
          if (redirectCount == 0) {
            // Only the first redirect is logged and posted on the callback's executor, with 1 as
            // the last argument.
            AppLogger.w(callback.request, "onUrlRedirecting-> " + request.url);
            callback.executor.execute(new NoOpRunnable(callback, connection, request, 1));
          }
          newUrl = connection.getHeaderField("Location");
          // The request is rewritten with each Location, so later calls to getUrl, the range probe
          // included, use the newest target.
          request.url = newUrl;
          connection.disconnect();
          String redirectedUrl = request.getUrl();
          if (request.extras == null) {
            request.extras = new HashMap<>();
          }
          connection = connectionFactory.openConnection(redirectedUrl, -1L, -1L);
          responseCode = connection.getResponseCode();
        }
        if (redirectCount > 5) {
          throw new DownloadException("Redirect over 5 times with this " + newUrl);
        }
        // The final answer must be the file itself, so a 500, or a redirect to a missing page,
        // ends the run as the first answer's 404 and 403 do, and other codes as 11.
        if (responseCode != 200) {
          callback.onConnectionError(responseCode == 404 ? 2 : responseCode == 403 ? 15 : 11,
                  new DownloadException(String.valueOf(responseCode)));
          return;
        }
        // newUrl stays empty when no redirect happened, so the final URL is only logged, stored in
        // callback.entry.url and posted with 0 after a redirect.
        if (!TextUtils.isEmpty(newUrl)) {
          AppLogger.w(callback.request, "onUrlRedirected-> " + newUrl);
          callback.entry.url = newUrl;
          callback.executor.execute(new NoOpRunnable(callback, connection, newUrl, 0));
        }
        // getContentLength gives -1 when the length is unknown or above the int range, so the raw
        // header is then parsed as a long to keep lengths over 2 GB.
        long contentLength = connection.getContentLength();
        if (contentLength == -1) {
          String value = connection.getHeaderField("content-length");
          if (value != null) {
            contentLength = Long.parseLong(value);
          }
        }
        boolean acceptRanges = "bytes".equals(connection.getHeaderField("Accept-Ranges"));
        if (!acceptRanges) {
          // Without an Accept-Ranges: bytes header, a separate HEAD probe against the final URL
          // decides.
          acceptRanges = isRangeSupported(TextUtils.isEmpty(newUrl) ? request.getUrl() : newUrl);
        }
        // Pre-allocate the target file to the full content length
        File file = new File(request.saveDir + request.getFileName());
        // An existing file keeps its current size; if the directory cannot be made, no file is
        // created but the run still completes.
        if (!file.exists()) {
          File parentFile = file.getParentFile();
          if (parentFile != null && (parentFile.exists() || parentFile.mkdirs())) {
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            try {
              randomAccessFile.setLength(contentLength);
            } finally {
              randomAccessFile.close();
            }
          }
        }
        callback.onConnectionCompleted(contentLength, acceptRanges);
      } else {
        callback.onConnectionError(9, null);
      }
    } catch (Throwable tr) {
      // Every failure in the try, thrown Errors included, is reported as code 10, and
      // non-Exception throwables are wrapped so the callback always receives an Exception.
      if (tr instanceof Exception) {
        callback.onConnectionError(10, (Exception) tr);
      } else {
        callback.onConnectionError(10, new IllegalStateException(tr.getLocalizedMessage()));
      }
    } finally {
      // This is the last connection opened; earlier ones were disconnected inside the redirect
      // loop.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
