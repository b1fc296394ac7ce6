package com.sl.whale.game.base

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.sl.whale.user.model.LevelInfo

/**
 * A game's state shared by its scenes: the scene being played, the user's level, and what a scene
 * asks of the game (leave it, play the scene again) for the screen hosting the scenes.
 */
class GameViewModel : ViewModel() {
    companion object {
        const val COMMAND_EXIT = 1
        const val COMMAND_RESTART_SCENE = 2
    }

    private val levelInfo = MutableLiveData<LevelInfo?>()
    val sceneCommand = MutableLiveData<Int>()
    private var sceneId = ""

    fun getLevelInfo(): MutableLiveData<LevelInfo?> = levelInfo

    fun getSceneId(): String = sceneId

    fun setSceneId(id: String) {
        sceneId = id
    }

    fun exitGame() {
        sceneCommand.value = COMMAND_EXIT
    }

    fun restartScene() {
        sceneCommand.value = COMMAND_RESTART_SCENE
    }
}
