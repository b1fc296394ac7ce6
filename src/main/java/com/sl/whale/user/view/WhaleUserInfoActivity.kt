/*
 * Hosts a WhaleUserFragment for the user named by the targetId parameter, passing that id on as
 * the fragment's userId argument. addUserFragment reads userId, so initBundle has to have run
 * before onContentViewCreated adds the fragment.
 */
package com.sl.whale.user.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.sl.whale.R
import com.sl.whale.base.WhaleUiActivity

@Suppress("DEPRECATION")
class WhaleUserInfoActivity : WhaleUiActivity(){
    private var userId = ""

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflaterView(inflater, R.layout.whale_activity_userinfo, container)
    }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        addUserFragment()
    }

    override fun initBundle(bundle: Bundle) {
        super.initBundle(bundle)
        // A missing targetId leaves userId empty. Because the fragment's bundle still contains the
        // key, the fragment receives that empty value rather than its own "0" fallback.
        userId = params.getString("targetId", "")
    }

    private fun addUserFragment() {
        val userFragment = WhaleUserFragment()
        val bundle = Bundle()
        bundle.putString("userId", userId)
        userFragment.arguments = bundle
        // commitAllowingStateLoss lets the add proceed even after state has been saved, at the
        // cost of the transaction being lost if the activity is later restored.
        supportFragmentManager.beginTransaction().add(R.id.container, userFragment, "user info").commitAllowingStateLoss()
    }

    override fun initUiModel(): Int {
        return 4
    }

    override fun isApplySkinBg(): Boolean {
        return false
    }
}
