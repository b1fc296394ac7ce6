package com.youku.uplayer;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChinaDrmTest {

    @Test
    public void startUpCopiesTheDrmConfigAndInitialises() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        assertTrue(ChinaDrm.getInstance(context).loadSoWithLocal());

        for (String name : new String[]{"acv.dat", "cdrm_config.dat"}) {
            try (InputStream asset = context.getAssets().open("data/" + name)) {
                File copy = new File(context.getApplicationInfo().dataDir, name);
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
        }
    }
}
