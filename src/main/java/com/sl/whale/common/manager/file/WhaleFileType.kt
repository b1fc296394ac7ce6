package com.sl.whale.common.manager.file

/**
 * The abbreviation feeds into file names, but managers use it differently: audio appends it
 * directly, duet after a dot, lyric after an underscore, and draft and background video ignore it.
 */
enum class WhaleFileType(val abbreviation: String) {
    //默认为空
    FILE_TYPE_NULL(""),
    //音频
    AUDIO_TYPE_AAC(".aac"),
    //歌曲分离音频
    SONG_TYPE_ORIGIN("origin"),
    SONG_TYPE_ACCOMPANY("accompany"),
    //草稿文件
    DRAFT_TYPE_ACCOMPANY_PCM("accompany_pcm"),
    DRAFT_TYPE_VOCAL_PCM("vocal_pcm"),
    DRAFT_TYPE_VOCAL_ENCODED_AAC("vocal_encoded_aac"),
    DRAFT_TYPE_BKG_MOVIE("bkg_movie"),
    DRAFT_TYPE_LYRIC("lyric"),
    DRAFT_TYPE_SERIALIZE_MATERIAL("obj"),
    //歌词
    FILE_TYPE_LRC("lrc"),
    //文件格式
    FILE_TYPE_MP3("mp3"),
    FILE_TYPE_MP4("mp4"),
    FILE_TYPE_WAV("wav"),
    FILE_TYPE_AAC("aac"),
    FILE_TYPE_PNG("png"),
    FILE_TYPE_PCM("pcm"),
    ;
}
