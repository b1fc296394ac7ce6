package com.sl.whale.user.viewmodel

import android.arch.lifecycle.ViewModel
import com.sl.whale.audioengine.AudioDeviceInfoDetector
import com.sl.whale.user.cell.model.SettingItemModel
import com.sl.whale.user.util.WhaleSharePreference
import com.selvanix.music.util.AppContextHolder

/**
 * The settings rows' stored state: the ear-monitor switch is on unless it was turned off, and can
 * be turned only where the phone maker's own in-ear monitoring is not there.
 */
class WhaleSettingViewModel : ViewModel() {

    fun initMenuItems(list: List<Any>) {
        list.filterIsInstance<SettingItemModel>().filter { it.id == 14 }.forEach {
            it.switchDeffaultValue = WhaleSharePreference.instance.getIntForWhale(WhaleSharePreference.KEY_EAR_ECHO_STATUS_SETTING,
                    WhaleSharePreference.VAL_EAR_ECHO_STATUS_AUTO_DETECT) != WhaleSharePreference.VAL_EAR_ECHO_STATUS_OFF
            it.switchEnableValue = !AudioDeviceInfoDetector.getInstance(AppContextHolder.getContext()).isKaraokeEffectSupported
        }
    }

    fun switchEar(open: Boolean) {
        WhaleSharePreference.instance.putIntForWhale(WhaleSharePreference.KEY_EAR_ECHO_STATUS_SETTING,
                if (open) WhaleSharePreference.VAL_EAR_ECHO_STATUS_ON else WhaleSharePreference.VAL_EAR_ECHO_STATUS_OFF)
    }
}
