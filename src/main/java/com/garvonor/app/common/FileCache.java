package com.garvonor.app.common;

import com.garvonor.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Files under Application.getCacheDirPath()/dirName, one per key. Keys can be longer than a file
 * name may be, so each file is named by the MD5 of its key.
 */
public class FileCache {

    private final File dir;

    public FileCache(String dirName) {
        dir = new File(Application.getCacheDirPath(), dirName);
        dir.mkdirs();
    }

    /**
     * Writes to a temporary file first, so a reader never sees half an entry.
     */
    public void put(InputStream in, String key) throws IOException {
        dir.mkdirs();
        File tmp = new File(dir, fileName(key) + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
        if (!tmp.renameTo(new File(dir, fileName(key)))) {
            tmp.delete();
            throw new IOException("Cannot write cache entry " + key);
        }
    }

    public boolean contains(String key) {
        return new File(dir, fileName(key)).isFile();
    }

    public InputStream get(String key) throws IOException {
        return new FileInputStream(new File(dir, fileName(key)));
    }

    private static String fileName(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
