package com.selvanix.music.image;

/**
 * How an image is loaded: the size it is decoded at (0 for its own size).
 */
public class ImageConfig {
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** A builder for an image decoded at width x height. */
    public static Builder resize(int width, int height) {
        return new Builder(width, height);
    }

    public static class Builder {
        private final ImageConfig config = new ImageConfig();

        public Builder() {
        }

        public Builder(int width, int height) {
            resize(width, height);
        }

        public Builder resize(int width, int height) {
            config.width = width;
            config.height = height;
            return this;
        }

        public ImageConfig build() {
            ImageConfig built = new ImageConfig();
            built.width = config.width;
            built.height = config.height;
            return built;
        }
    }

    public static class ImageOptionsBuilder extends Builder {
        public ImageOptionsBuilder() {
        }

        public ImageOptionsBuilder(int width, int height) {
            super(width, height);
        }
    }
}
