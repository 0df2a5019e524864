/*
 * One archive on disk and its extraction into a folder, on zip4j. The entry headers are read and
 * the total size set before unzip returns; the entries are then extracted, on a thread of their
 * own when async is set, and state follows the bytes done.
 */
package datasource;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import taskstate.TaskState;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.List;

public final class FileDataSource implements Serializable {
    public final File file;
    public final TaskState state = new TaskState();
    public boolean async;

    public FileDataSource(File file) {
        this.file = file;
    }

    public final void unzip(String directory) throws ZipException {
        unzipWithPassword(null, directory, null);
    }

    public final void unzipWithPassword(String password, String directory, String charset) throws ZipException {
        ZipFile zipFile = new ZipFile(file, password == null ? null : password.toCharArray());
        if (charset != null) {
            zipFile.setCharset(Charset.forName(charset));
        }
        List<FileHeader> headers = zipFile.getFileHeaders();
        long totalSize = 0;
        for (FileHeader header : headers) {
            totalSize += header.getUncompressedSize();
        }
        state.mode = 2;
        state.processedSize = 0;
        state.totalSize = totalSize;
        state.status = 2;
        Runnable extraction = () -> extract(zipFile, headers, directory);
        if (async) {
            new Thread(extraction).start();
        } else {
            extraction.run();
        }
    }

    private void extract(ZipFile zipFile, List<FileHeader> headers, String directory) {
        try {
            long lastSize = 0;
            for (FileHeader header : headers) {
                state.processedSize += lastSize;
                zipFile.extractFile(header, directory);
                lastSize = header.getUncompressedSize();
            }
            // Done is set before the last entry's size, so 100 % is never seen before done.
            state.status = 1;
            state.processedSize += lastSize;
        } catch (Throwable e) {
            state.error = e;
            state.status = 3;
        } finally {
            state.mode = 1;
        }
    }
}
