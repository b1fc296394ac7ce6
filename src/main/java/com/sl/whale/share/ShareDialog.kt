/*
 * Shows a choice dialog for sharing with a transparent card and reports its lifetime to page
 * tracking. onCreateView reports creation, onDismiss reports dismissal, and getPageName supplies
 * the share page node that labels both reports.
 */
package com.sl.whale.share

import android.content.DialogInterface
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sl.whale.usertrack.FragmentTrackHelper
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.PageNameRegistry.WhalePageNodes
import com.selvanix.music.uikit.choicedialogxm.ChoiceDialog
import com.selvanix.music.util.AppContextHolder

class ShareDialog : ChoiceDialog(), IWhalePageNameHolder {

    private var viewCache: HashMap<Any, Any>? = null

    companion object {
        fun newInstance() = ShareDialog()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        FragmentTrackHelper.onPageCreated(this)
        // Done after the parent has built its view, so the card exists when its background is made
        // transparent.
        cardView.setBackgroundColor(AppContextHolder.getContext().resources.getColor(android.R.color.transparent))
        return view
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        FragmentTrackHelper.onPageDismissed(this, true)
    }

    override fun getPageName(): Pair<String, String> {
        return WhalePageNodes.WHALE_FEED_SHARE
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the cache once the view is gone; the ?. call does nothing when the cache is null.
        clearViewCache()
    }

}
