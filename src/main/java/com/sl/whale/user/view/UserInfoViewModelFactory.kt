/*
 * Supplies ViewModelProviders with a UserInfoViewModel bound to one user id, whatever model class
 * is requested.
 */
package com.sl.whale.user.view

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider

import com.sl.whale.user.viewmodel.UserInfoViewModel

class UserInfoViewModelFactory(private val userId: String) : ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return UserInfoViewModel(userId) as T
    }
}
