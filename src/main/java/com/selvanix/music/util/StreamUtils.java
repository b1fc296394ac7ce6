package com.selvanix.music.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtils {
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean delete(String path) {
        return path != null && new File(path).delete();
    }

    public static boolean deleteFile(String path) {
        return delete(path);
    }

    public static String readString(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return new String(readBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes {@code data} from {@code offset} on as the file's content. */
    public static boolean writeBytes(File file, byte[] data, int offset) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data, offset, data.length - offset);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyFile(File source, File dest) {
        try (InputStream in = new FileInputStream(source)) {
            byte[] data = readBytes(in);
            return writeBytes(dest, data, 0);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copy(File source, File dest) {
        return copyFile(source, dest);
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
