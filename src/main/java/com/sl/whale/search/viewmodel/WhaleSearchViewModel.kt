package com.sl.whale.search.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

/**
 * The query of the search screen, which its result tabs follow.
 */
class WhaleSearchViewModel : ViewModel() {
    val query = MutableLiveData<String>()

    fun query(query: String) {
        this.query.value = query
    }
}
