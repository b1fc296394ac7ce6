package com.selvanix.music.ktx.core

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProviders
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity

/** A lazy value for the main thread only: no lock. */
fun <T> lazyNone(initializer: () -> T): Lazy<T> = lazy(LazyThreadSafetyMode.NONE, initializer)

fun <T> lazyValue(initializer: () -> T): Lazy<T> = lazy(initializer)

fun <T> createLazy(initializer: () -> T): Lazy<T> = lazy(initializer)

object LazyDelegates {
    fun <T> create(initializer: () -> T): Lazy<T> = lazy(initializer)

    fun <T> createLazy(initializer: () -> T): Lazy<T> = lazy(initializer)

    fun <T> unsafeLazy(initializer: () -> T): Lazy<T> = lazyNone(initializer)
}

/** The activity's ViewModel of type T, made on first use. */
inline fun <reified T : ViewModel> FragmentActivity.lazyViewModelProvider(): Lazy<T> =
        lazyNone { ViewModelProviders.of(this).get(T::class.java) }

/** The fragment's ViewModel of type T, made on first use. */
inline fun <reified T : ViewModel> Fragment.lazyViewModelProvider(): Lazy<T> =
        lazyNone { ViewModelProviders.of(this).get(T::class.java) }
