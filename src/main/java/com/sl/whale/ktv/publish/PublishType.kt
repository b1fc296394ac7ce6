package com.sl.whale.ktv.publish

/**
 * How a take reaches the publish page: NORMAL takes are merged there first; any other type comes
 * with its file already made and skips the merge.
 */
enum class PublishType {
    NORMAL,
    MERGED
}
