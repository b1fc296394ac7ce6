/*
 * Shows the scene-pass screen: it inflates its layout, fills in level details from the shared game
 * view model's level info, and wires up its buttons. The level-info observer is tied to this
 * fragment's lifecycle. On each update it rewrites the title, progress bar, experience text,
 * messages and avatar. Re-challenge stores an endless-mode flag for the current scene and then
 * restarts it, and exit leaves the game.
 */
package com.sl.whale.game.scene.scenepass

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.sl.whale.R
import com.sl.whale.game.base.SceneBaseFragment
import com.sl.whale.game.scene.userlevel.presentation.DownloadProgressBar
import com.sl.whale.user.model.LevelInfo
import com.sl.whale.user.util.UserManager
import com.sl.whale.user.util.WhaleSharePreference
import com.sl.whale.usertrack.UserTrack
import com.selvanix.music.util.DebugUtil

class GamePassFragment : SceneBaseFragment() {

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater?.inflate(R.layout.whale_fragment_scene_pass, container, false)!!

    override fun onContentViewCreated(view: View?) {
        view?.let {
            val levelIcon = view.findViewById<ImageView>(R.id.levelIcon)
            val currentExp = view.findViewById<TextView>(R.id.currentExp)
            val levelTitle = view.findViewById<TextView>(R.id.levelTitle)
            val progressBar = view.findViewById<DownloadProgressBar>(R.id.progressBar)
            val levelContent = view.findViewById<TextView>(R.id.levelContent)
            val exitBtn = view.findViewById<TextView>(R.id.exitBtn)

            view.findViewById<RelativeLayout>(R.id.reChallengeLayout).setOnClickListener {
                UserTrack.click("录制页", "重新挑战专场", null)
                gotoEndlessMode()
            }
            // A null level info leaves every view as it was.
            getMGameViewModel().getLevelInfo().observe(this, Observer<LevelInfo?>{
                levelInfo ->
                levelInfo?.let {

                    levelTitle.text = levelInfo.title
                    // Converting to double before dividing keeps the fraction, so 30 of 120 exp
                    // gives 25.0 rather than a truncated integer; the first argument is false once
                    // the max level is reached.
                    progressBar.setProgress(!levelInfo.isMaxLevel, (levelInfo.currentExp.toDouble() * 100 / levelInfo.totalExp) )
                    // Raw exp counts appear only in debug builds; release builds clear the text.
                    if (DebugUtil.isDebug()) {
                        currentExp.text =
                                levelInfo.currentExp.toString() + "/" + levelInfo.totalExp.toString()
                    }else{
                        currentExp.text = ""
                    }

                    // The user's status level chooses the texts: at 10 the full-level message and
                    // home label are used, and any other level gets the default message and
                    // next-level label.
                    if (UserManager.getInstance().getUserStatus().level.toInt() == 10) {
                        levelContent.text = getString(R.string.whale_level_content_full)
                        exitBtn.text = getString(R.string.whale_upgrade_to_home)
                    } else {
                        levelContent.text = getString(R.string.whale_level_content_default)
                        exitBtn.text = getString(R.string.whale_upgrade_next_tip_home)
                    }
                    levelIcon.setImageResource(UserManager.getInstance().getHomeAvatarLv())

                }
            })

            exitBtn.setOnClickListener {
                getMGameViewModel().exitGame()
            }

            view.findViewById<View>(R.id.enterRankBtn).setOnClickListener{
            }

        }
    }

    private fun gotoEndlessMode() {

        // The key joins the fixed prefix with the scene id, so the flag is kept per scene, and it
        // is written before restartScene is called.
        WhaleSharePreference.getInstance().putStringForWhale(
                "game_endless_mode"+getMGameViewModel().getSceneId(), "yes")
         getMGameViewModel().restartScene()
    }
}
