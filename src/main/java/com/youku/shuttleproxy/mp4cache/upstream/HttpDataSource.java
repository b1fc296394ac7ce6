package com.youku.shuttleproxy.mp4cache.upstream;

/**
 * A DataSource over HTTP that reads a range of a resource.
 */
public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }
}
