/*
 * Serializable material for a project's mix: the base vocal and chorus audio ids, the other
 * singer's profile, the duration, the vocal-active array, and the duet parts and participants.
 */
package com.sl.whale.ktv.data

import java.io.Serializable

class MaterialDetail : Serializable {
    //混音用的基础人声的id,在演唱时重新下载的
    var id: String = ""

    //合唱是返回混合后的音频id，仅合唱上传后有值
    var audioUrl: String = ""

    var userId: Long = 0

    //合唱的时候，对方的用户数据
    var userName: String = ""
    var avatar: String = ""

    //音频时长
    var durationInTimeMillis: Long = 0

    //静音区间
    var myVocalActiveArray: IntArray? = null

    //合唱的时候次数据才有效
    var duetPart: ArrayList<DuetPart> = ArrayList()

    //在合唱作品下面有，用户在哪些地方唱了歌的
    var participateUserInfo: ArrayList<ParticipateUserInfo> = ArrayList()
}
