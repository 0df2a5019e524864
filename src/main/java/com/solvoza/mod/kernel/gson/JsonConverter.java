/*
 * Decryptor whose single state field holds one of three types, depending on how the object was
 * made or last used: a Properties snapshot of getprop output, a CipherState of three rolling keys
 * for decrypting a byte stream, or the HttpURLConnection from openConnection. Each method casts
 * state to the type it needs, so decrypt works only after the password constructor and
 * getSystemProperties only after the int constructor with 4. openConnection replaces whatever
 * state held.
 */
package com.solvoza.mod.kernel.gson;

import android.text.TextUtils;
import android.util.Log;

import cipher.CipherState;
import crypto.Decryptor;
import exception.CryptoException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import net.lingala.zip4j.util.Zip4jUtil;
import java.util.Properties;

public final class JsonConverter implements Decryptor {

    public Object state;

    /**
     * Only 4 builds the property snapshot; any other value leaves state null.
     */
    public JsonConverter(int i) {
        if (i != 4) {
            return;
        }
        Properties sysProperty = new Properties();
        try {
            // Properties.load splits each getprop line such as [ro.x]: [1] at the colon, giving
            // key "[ro.x]" and value "[1]" with the brackets kept; if exec fails, state still
            // becomes an empty Properties.
            sysProperty.load(Runtime.getRuntime().exec("getprop").getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.state = sysProperty;
    }

    /**
     * Works in place on b from off for len bytes: each byte is XORed with a key-stream byte from
     * the current keys, and the recovered plain byte is then fed back into the keys, so bytes must
     * be decrypted in stream order and never twice. Returns len; a range past the end of b throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public final int decrypt(byte[] b, int off, int len) throws CryptoException {
        int index = off;

        if (off < 0 || len < 0)
            throw new CryptoException("one of the input parameters were null in standard decrypt data");
        while (index < off + len) {
            // decryptByte must run before updateKeys, because the key-stream byte depends on
            // keys[2] as it stands before this byte is absorbed.
            byte plainByte = (byte) ((b[index] & 0xFF) ^ this.decryptByte());
            this.updateKeys(plainByte);
            b[index] = plainByte;
            index++;
        }
        return len;
    }

    private void updateKeys(byte b) {
        ((CipherState) this.state).update((byte) (b & 0xFF));
    }

    /**
     * Derives the key-stream byte from keys[2] alone: it forces bit 1 on, multiplies by the same
     * value with bit 0 flipped and keeps bits 8 to 15. With keys[2] = 256, temp is 258, 258 * 259
     * = 66822, and 66822 >>> 8 = 261, which casts to byte 5.
     */
    private byte decryptByte() {
        int temp = ((CipherState) this.state).keys[2] | 2;
        return (byte) (temp * (temp ^ 1) >>> 8);
    }

    /**
     * The brackets are added because the snapshot keeps them in its keys; they are stripped from
     * the value on return.
     */
    public final String getSystemProperties(String str) {
        String property = ((Properties) this.state).getProperty("[" + str + "]", null);
        // Falls back to a separate getprop run when the key is absent or its stored value is
        // empty; returns null if that run fails or prints no line.
        if (TextUtils.isEmpty(property)) {
            // 缓存中没有时，通过 getprop 命令单独读取
            BufferedReader bufferReader = null;
            String str1 = null;
            try {
                Process p = Runtime.getRuntime().exec("getprop ".concat(str));
                bufferReader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
                str1 = bufferReader.readLine();
                bufferReader.close();
            } catch (IOException e) {
                Log.e("ZbjRomChecker", "Unable to read sysprop " + str, e);
            } finally {
                if (bufferReader != null) {
                    try {
                        bufferReader.close();
                    } catch (IOException e) {
                        Log.e("ZbjRomChecker", "Exception while closing InputStream", e);
                    }
                }
            }
            return str1;
        }
        // Removes every bracket, including any that appear inside the value itself.
        return property.replace("[", "").replace("]", "");
    }

    /**
     * Stores the new connection in state, dropping any cipher or property state, and returns it
     * already connected. A Range header is sent only when both bounds differ from -1: start 0 and
     * end 1023 give bytes=0-1023, an inclusive 1024-byte range.
     */
    public final HttpURLConnection openConnection(String url, long start, long end) throws IOException {
        // 通过网络地址创建url对象
        URL urlobj = new URL(url);
        // 根据url对象打开链接
        this.state = (HttpURLConnection) urlobj.openConnection();
        // 设置读取超时为5秒
        ((HttpURLConnection) this.state).setReadTimeout(5000);
        // 设置链接超时为5秒
        ((HttpURLConnection) this.state).setConnectTimeout(5000);
        // 设置请求类型为Get类型
        ((HttpURLConnection) this.state).setRequestMethod("GET");
        // 允许读取响应数据
        ((HttpURLConnection) this.state).setDoInput(true);
        if (start != -1 && end != -1) {
            ((HttpURLConnection) this.state).setRequestProperty("Range",
                    "bytes=" + start + "-" + end);
        }
        ((HttpURLConnection) this.state).setInstanceFollowRedirects(false);
        ((HttpURLConnection) this.state).connect();
        // Redirects are off, so a 3xx status reaches the caller unresolved and checking the
        // response code is left to the caller.
        return (HttpURLConnection) this.state;
    }

    /**
     * Sets up the key state from the password and checks it against a 12-byte encrypted header,
     * which must hold at least 12 bytes; throws CryptoException with code 0 for a null or empty
     * password or a mismatched check byte.
     */
    public JsonConverter(long check1, long check2, boolean multi, byte[] header, char[] password) throws CryptoException {
        CipherState cipherState = new CipherState();
        state = cipherState;

        if (password == null || password.length <= 0)
            throw new CryptoException("Wrong password!", 0);
        // 初始化三个密钥
        int[] keys = cipherState.keys;
        // Fixed starting values; every password byte is mixed in on top of them, so the same
        // password always yields the same keys.
        keys[0] = 305419896;
        keys[1] = 591751049;
        keys[2] = 878082192;
        byte[] passwordBytes = Zip4jUtil.convertCharArrayToByteArray(password, multi);
        for (byte b : passwordBytes)
            this.updateKeys((byte) (b & 0xFF));
        // 解密 12 字节的加密头，最后一个字节用于校验密码
        byte localByte = header[0];
        // Each header byte is decrypted and absorbed in turn, just as decrypt would do, so after
        // the loop the keys are positioned for the data that follows the header.
        for (int i = 0; i < 12; i++) {
            if (i + 1 == 12) {
                byte t3 = (byte) (localByte ^ this.decryptByte());
                // Only the 12th decrypted byte is checked, accepting either the top byte of check1
                // or bits 8 to 15 of check2: check1 = 0x12345678 gives 0x12, and check2 = 0xABCD
                // gives 0xAB.
                if (t3 != (byte) (check1 >> 24) &&
                        t3 != (byte) (check2 >> 8)) {
                    throw new CryptoException("Wrong password!", 0);
                }
            }
            this.updateKeys((byte) (localByte ^ this.decryptByte()));
            // The last pass loads no further byte, so header[12] is never read.
            if (i + 1 != 12) {
                localByte = header[i + 1];
            }
        }
    }
}
