package com.selvanix.music.download.download;

import java.io.File;

/**
 * Where a download goes and how: its folder, whether it may replace a file, whether it runs
 * unseen in the background, whether it may run at all.
 */
public class DownloadConfig {
    File saveDir;
    boolean overwrite;
    boolean background;
    boolean enabled = true;

    public void setSaveDir(File saveDir) {
        this.saveDir = saveDir;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
