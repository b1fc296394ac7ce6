/*
 * Captures List<BkgMovieResp> as a runtime type so Gson can parse JSON arrays.
 */
package com.sl.whale.ktv.publish.pickbg

import com.google.gson.reflect.TypeToken

internal class BkgMovieListType : TypeToken<List<BkgMovieResp>>() {}
