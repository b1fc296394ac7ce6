/*
 * Serializable Gson response carrying the bkg_movie list of background movies, empty until filled.
 */
package com.sl.whale.ktv.publish.pickbg

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

class BgListResp : Serializable {

    @SerializedName("bkg_movie")
    var bgkMovies: ArrayList<BkgMovieResp> = arrayListOf()

}
