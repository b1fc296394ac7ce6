/*
 * Shows the launch screen, then either closes at once when StatusFlags.skipSplash is set or polls
 * StartUpManager on a main-thread Handler until start-up is finished. Once it is, the splash is
 * marked dismissed, UserManager is cleared and WhaleHomeActivity starts, carrying the launching
 * link when there was one. Pending polls are removed in finishSplash and onDestroy so none runs
 * after the activity is gone.
 */
package com.sl.whale.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.FragmentActivity
import com.sl.whale.R
import com.sl.whale.StatusFlags
import com.sl.whale.home.WhaleHomeActivity
import com.sl.whale.init.StartUpManager
import com.sl.whale.user.util.UserManager
import com.sl.whale.util.CompatUtil
import com.selvanix.music.util.logtrack.LogTracker

/**
 * App 启动第一个展现界面的activity
 */
class SplashActivity : FragmentActivity() {

    val tag = "SplashActivity"
    /**
     * A Handler made with no looper uses the creating thread's, here the main thread, so polls run
     * on the UI thread.
     */
    private val handler =  Handler()
    private var fromSchemeActivity = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LogTracker.log(tag, "onCreate Init SplashActivity ")

        CompatUtil.setupWindow(this)

        // A link from outside (the manifest's browsable filter, a tapped push) is opened from home like a vendor tap's.
        fromSchemeActivity = intent?.getBooleanExtra("extra_from_scheme_activity", false) == true
                || intent?.hasCategory(Intent.CATEGORY_BROWSABLE) == true

        setContentView(R.layout.whale_splash_layout)

        // Skipping finishes without starting the home screen or polling.
        if (StatusFlags.skipSplash) {
            finish()
        } else {
            // A zero delay still posts, so the first check runs after onCreate returns.
            scheduleDismiss(0)
        }

    }

    private fun scheduleDismiss(l: Long) {
        handler.postDelayed(ensureAppRunnable, l)
    }

    // Polls every 200 ms until start-up is done, then leaves the splash
    private val ensureAppRunnable = object : Runnable {
        override fun run() {
            val canDismiss = try {
                val ready = checkStartUp()
                LogTracker.log(tag, "ensureAppRunnable Init SplashActivity canDismiss=" + ready)
                ready
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
            if (canDismiss) {
                finishSplash()
            } else {
                // Removing first keeps at most one copy of the poll queued.
                handler.removeCallbacks(this)
                handler.postDelayed(this, 200)
            }

        }
    }

    private fun checkStartUp(): Boolean {
        val startUp = StartUpManager.getInstance()
        return startUp.isStartUpFinished()
    }

    private fun finishSplash() {
        handler.removeCallbacks(ensureAppRunnable)
        val startUp = StartUpManager.getInstance()
        startUp.setSplashDismissed(true)

        UserManager.instance.clear()

        startHomeActivity()
    }

    // Back is ignored while the splash is showing
    override fun onBackPressed() {
    }

    override fun onDestroy() {
        handler.removeCallbacks(ensureAppRunnable)
        super.onDestroy()
    }

    private fun startHomeActivity() {
        val intent = Intent(this, WhaleHomeActivity::class.java)
        // getIntent() here is the launching intent, not the new local one; its data is copied so
        // home can open the link.
        if (fromSchemeActivity && getIntent() != null) {
            intent.setData(getIntent().getData())
            intent.putExtra("extra_from_scheme_activity", true)
        }
        startActivity(intent)
        // Zero resources turn off the switch animation.
        overridePendingTransition(0, 0)
        finish()
    }
}
