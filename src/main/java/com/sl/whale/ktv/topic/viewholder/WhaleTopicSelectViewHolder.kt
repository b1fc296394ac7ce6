package com.sl.whale.ktv.topic.viewholder

/**
 * The row of the topic-select screen (expectopatronum://topic_select), which the source does not
 * hold: only ViewHolderMapper's table names this class.
 */
class WhaleTopicSelectViewHolder
