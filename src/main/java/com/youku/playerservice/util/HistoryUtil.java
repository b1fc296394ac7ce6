package com.youku.playerservice.util;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes one line of data to a file of the app's files directory, appending or replacing by mode.
 */
public class HistoryUtil {
    public static void writeFile(Context context, String name, String data, int mode) throws IOException {
        FileOutputStream out = context.openFileOutput(name, mode);
        try {
            out.write((data + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
