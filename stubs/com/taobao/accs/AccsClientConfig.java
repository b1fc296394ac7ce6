// Stand-in for the closed ACCS push SDK (com.taobao.accs): the channel's settings, kept as given.
package com.taobao.accs;

public class AccsClientConfig {
    final String appKey;
    final String tag;
    final int configEnv;
    final String inappHost;
    final String channelHost;

    private AccsClientConfig(Builder b) {
        appKey = b.appKey;
        tag = b.tag;
        configEnv = b.configEnv;
        inappHost = b.inappHost;
        channelHost = b.channelHost;
    }

    public static class Builder {
        private String appKey;
        private String tag;
        private int configEnv;
        private String inappHost;
        private String channelHost;

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setConfigEnv(int configEnv) {
            this.configEnv = configEnv;
            return this;
        }

        public Builder setInappHost(String host) {
            inappHost = host;
            return this;
        }

        public Builder setInappPubKey(int key) {
            return this;
        }

        public Builder setChannelHost(String host) {
            channelHost = host;
            return this;
        }

        public Builder setChannelPubKey(int key) {
            return this;
        }

        /** A config needs an app key and a tag. */
        public AccsClientConfig build() throws AccsException {
            if (appKey == null || appKey.isEmpty() || tag == null) {
                throw new AccsException("appKey and tag are required");
            }
            return new AccsClientConfig(this);
        }
    }
}
