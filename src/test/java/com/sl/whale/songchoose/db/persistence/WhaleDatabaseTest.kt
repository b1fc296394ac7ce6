package com.sl.whale.songchoose.db.persistence

import android.database.sqlite.SQLiteDatabase
import com.selvanix.music.util.AppContextHolder
import com.sl.whale.ktv.repo.KTVSongDetailResp
import com.sl.whale.songchoose.event.SongListChangedEvent
import com.sl.whale.songchoose.util.SongDetailCache
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class WhaleDatabaseTest {
    private val context get() = AppContextHolder.getContext()

    @Before
    fun setUp() = resetInstance()

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        resetInstance()
    }

    /** Room refuses the main thread. */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    private fun resetInstance() {
        val field = WhaleDatabase::class.java.getDeclaredField("sINSTANCE")
        field.isAccessible = true
        (field.get(null) as WhaleDatabase?)?.close()
        field.set(null, null)
    }

    private fun db() = WhaleDatabase.getInstance(context)

    @Test
    fun draftsOfEveryOlderAndNewerVersionOpenAtVersion6() {
        val base = listOf("id", "songId", "songCover", "songName", "mHeadSet", "mSingMode", "mPureVoiceTime",
            "mPureVoiceBeginTime", "mPureVoiceEndTime", "mMergedFilePath", "mAccompanyPath", "mOriginPath", "mLyricPath",
            "mAccompanyPcmPath", "mVocalPcmPath", "mVocalEncodePath", "mRecorderSampleRate", "effectType",
            "accompanyVolume", "vocalVolume", "vocalOffset", "time")
        val added = mapOf(4 to listOf("refer", "trace_id", "bucket"), 5 to listOf("bgId", "vocalGain", "bgMoviePath"),
            6 to listOf("recordMode", "duetPitchLevel", "materialObjPath"), 7 to listOf("extra7"))
        for (old in listOf(3, 4, 5, 7)) {
            resetInstance()
            context.deleteDatabase("jingming.db")
            val columns = base + added.filterKeys { it <= old }.values.flatten()
            SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("jingming.db"), null).apply {
                execSQL("CREATE TABLE orderedsong (id INTEGER NOT NULL, title TEXT NOT NULL, cover TEXT NOT NULL, time INTEGER NOT NULL, PRIMARY KEY(id))")
                execSQL("CREATE TABLE draft (" + columns.joinToString(", ") { "`$it` " + typeOf(it) + " NOT NULL" } + ", PRIMARY KEY(`id`))")
                execSQL("INSERT INTO draft (" + columns.joinToString(",") { "`$it`" } + ") VALUES (" + columns.joinToString(",") { valueOf(it) } + ")")
                execSQL("INSERT INTO orderedsong VALUES (3, '星星点灯', 'c', 5)")
                version = old
                close()
            }

            val draft = io { db().whaleDraftDao().getAll() }.single()
            assertEquals(7L, draft.id)
            assertEquals("song", draft.songName)
            assertEquals(if (old >= 4) "t-id" else "", draft.traceID)
            assertEquals(if (old >= 5) 0.5f else 1.0f, draft.vocalGain)
            assertEquals(if (old >= 6) "DUET" else "", draft.recordMode)
            assertEquals(3L, io { db().orderedSongDao().getAll() }.single().id)
        }
    }

    private fun typeOf(column: String) = when (column) {
        "accompanyVolume", "vocalVolume", "vocalGain" -> "REAL"
        "songCover", "songName", "refer", "trace_id", "bucket", "bgMoviePath", "recordMode", "materialObjPath", "extra7" -> "TEXT"
        else -> if (column.endsWith("Path")) "TEXT" else "INTEGER"
    }

    private fun valueOf(column: String) = when (column) {
        "id" -> "7"
        "songName" -> "'song'"
        "trace_id" -> "'t-id'"
        "vocalGain" -> "0.5"
        "recordMode" -> "'DUET'"
        else -> if (typeOf(column) == "TEXT") "''" else "1"
    }

    @Test
    fun aDraftIsStoredWithAllItsColumnsAndUpdated() {
        val draft = WhaleDraft(11, 3, "cover", "星星点灯", true, 2, 3000, 1000, 4000, "m", "a", "o", "l", "ap", "vp", "ve",
            44100, 6, 0.8f, 1.2f, 30, "trace", "bucket", "order_song", time = 500, bgId = 2, vocalGain = 1.5f,
            bgMoviePath = "bg.mp4", recordMode = "SOLO", duetPitchLevel = 1, materialObjPath = "obj")
        io { db().whaleDraftDao().insert(draft) }
        assertEquals(draft, io { db().whaleDraftDao().getDraftById(11) })
        draft.mLyricPath = "l2"
        assertEquals(1, io { db().whaleDraftDao().update(draft) })
        assertEquals(listOf(draft), io { db().whaleDraftDao().getDraftByPage(0, 10) })
    }

    @Test
    fun anOrderedSongGoesOnTopOfTheOrderedSongsAndTheListIsTold() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val events = ArrayList<SongListChangedEvent>()
        val subscriber = object {
            @Subscribe
            fun onEvent(event: SongListChangedEvent) {
                events.add(event)
            }
        }
        EventBus.getDefault().register(subscriber)
        try {
            for (id in listOf(1L, 2L, 1L)) {
                io {
                    SongDetailCache.instance.save(KTVSongDetailResp().apply { this.id = id; title = "song $id"; cover = "c$id" })
                    Thread.sleep(5)
                }
            }
        } finally {
            EventBus.getDefault().unregister(subscriber)
        }
        assertEquals(listOf(1L, 2L), io { db().orderedSongDao().getAll() }.map { it.id })
        assertEquals("song 1", io { db().orderedSongDao().getOrderedSongById(1) }!!.title)
        assertEquals(3, events.size)
    }
}
