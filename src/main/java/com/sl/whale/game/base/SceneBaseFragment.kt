package com.sl.whale.game.base

import android.arch.lifecycle.ViewModelProviders
import com.sl.whale.base.WhaleUiFragment

/**
 * A scene of a game: a screen of the game's host activity, sharing its GameViewModel.
 */
abstract class SceneBaseFragment : WhaleUiFragment() {

    fun getMGameViewModel(): GameViewModel = ViewModelProviders.of(activity!!).get(GameViewModel::class.java)
}
