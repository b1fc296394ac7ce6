package com.sl.whale.user.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.sl.whale.R
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.songchoose.db.persistence.WhaleDraft
import com.sl.whale.songchoose.util.WhaleDraftHelper
import com.sl.whale.user.cell.model.UserHomeTitleModel
import com.sl.whale.user.cell.model.WhaleDraftCellModel
import com.sl.whale.user.cell.model.WhaleUserWorksCellModel
import com.sl.whale.user.cell.viewholder.UserHomeEmptyViewHolder
import com.sl.whale.user.model.UserHomePO
import com.sl.whale.user.model.resp.WorkListResp
import com.sl.whale.user.repository.ApiUserHomeInfoRxService
import com.sl.whale.user.util.UserManager
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.component.domain.cell.CellModel
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.uikit.lego.LegoItem
import com.selvanix.music.util.AppContextHolder
import io.reactivex.Observable
import io.reactivex.functions.Function3

/**
 * A user's profile page as list rows: the header from the server, the works three to a row (or
 * the empty row), and on the user's own page the drafts kept on this device, three to a row.
 */
class UserInfoViewModel(private val userId: String) : KtxCallback() {
    private val userDataList = MutableLiveData<ArrayList<Any>>()
    private val loadError = MutableLiveData<Throwable>()
    private val service = ApiClient.getInstance().create(ApiUserHomeInfoRxService::class.java)

    fun getUserDataList(): LiveData<ArrayList<Any>> = userDataList

    fun getLoadError(): LiveData<Throwable> = loadError

    fun loadUserInfo() {
        val drafts = if (userId == UserManager.getUser().getUserId()) {
            WhaleDraftHelper.instance.getAllDrafts()
        } else {
            Observable.just(emptyList<WhaleDraft>())
        }
        RxApi.execute(this, Observable.zip(service.getUserHomeInfo(userId), service.getWorksList(userId), drafts,
                Function3<BaseResp<UserHomePO>, BaseResp<WorkListResp>, List<WhaleDraft>, ArrayList<Any>> { info, works, draftList ->
                    if (info.status != "0" || works.status != "0") {
                        throw IllegalStateException(if (info.status != "0") info.msg else works.msg)
                    }
                    buildRows(info.result, works.result.works.orEmpty(), draftList)
                }),
                object : ApiSubscriber<ArrayList<Any>>() {
                    override fun success(rows: ArrayList<Any>) {
                        userDataList.value = rows
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        loadError.value = e
                    }
                })
    }

    private fun buildRows(info: UserHomePO, works: List<Any>, drafts: List<WhaleDraft>): ArrayList<Any> {
        val context = AppContextHolder.getContext()
        val rows = ArrayList<Any>()
        rows.add(info)
        rows.add(UserHomeTitleModel(context.getString(R.string.whale_user_works)))
        if (works.isEmpty()) {
            rows.add(LegoItem.create(UserHomeEmptyViewHolder.ID, null))
        }
        works.chunked(3).forEach { rows.add(cell(WhaleUserWorksCellModel(), it)) }
        if (drafts.isNotEmpty()) {
            rows.add(UserHomeTitleModel(context.getString(R.string.whale_user_drafts)))
            drafts.chunked(3).forEach { rows.add(cell(WhaleDraftCellModel(), it)) }
        }
        return rows
    }

    private fun cell(model: CellModel, items: List<Any>): CellModel {
        model.rowList = ArrayList(items)
        return model
    }
}
