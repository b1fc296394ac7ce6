package com.sl.whale.login.view

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.sl.whale.login.viewmodel.RegisterOrLoginViewModel

class RegisterOrLoginViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T = RegisterOrLoginViewModel() as T
}
