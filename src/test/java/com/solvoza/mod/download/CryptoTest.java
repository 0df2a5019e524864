/*
 * Checks ZipCrypto decryption on a real archive: the sole entry's 12-byte encryption header and
 * its data are cut out of the file bytes, the decryptor is built from the entry's CRC, time,
 * header and password, and the data is decrypted in place.
 */
package com.solvoza.mod.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.solvoza.mod.kernel.gson.JsonConverter;

import exception.CryptoException;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * secret.zip holds one entry, stored and encrypted with ZipCrypto by zip4j under "s3cret".
 */
public class CryptoTest {
    private final File zip = new File("src/test/resources/crypto/secret.zip");

    @Test
    public void passwordDecryptsTheStoredEntry() throws Exception {
        FileHeader entry = new ZipFile(zip).getFileHeaders().get(0);
        byte[] bytes = Files.readAllBytes(zip.toPath());
        ByteBuffer local = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // A local header has 30 fixed bytes, then the file name and the extra field, whose lengths
        // are the little-endian shorts at offsets 26 and 28; skipping all three lands on the
        // encryption header.
        int start = (int) entry.getOffsetLocalHeader() + 30 + local.getShort(26) + local.getShort(28);
        byte[] header = Arrays.copyOfRange(bytes, start, start + 12);
        // The compressed size counts the 12 header bytes, so the data is what follows them up to
        // that size.
        byte[] data = Arrays.copyOfRange(bytes, start + 12, start + (int) entry.getCompressedSize());

        JsonConverter converter = new JsonConverter(entry.getCrc(), entry.getLastModifiedTime(), false, header, "s3cret".toCharArray());
        converter.decrypt(data, 0, data.length);
        assertEquals("Resources of the sample game, stored and encrypted.", new String(data, StandardCharsets.UTF_8));

        // The password is checked against the header in the constructor, so a wrong or empty one
        // fails before any decrypt.
        assertThrows(CryptoException.class,
                () -> new JsonConverter(entry.getCrc(), entry.getLastModifiedTime(), false, header, "wrong".toCharArray()));
        assertThrows(CryptoException.class,
                () -> new JsonConverter(entry.getCrc(), entry.getLastModifiedTime(), false, header, new char[0]));
    }
}
