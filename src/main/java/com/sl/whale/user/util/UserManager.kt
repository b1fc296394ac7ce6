/*
 * Holds the app-wide current user, visitor and login status in one lazily created singleton.
 * Setters replace the in-memory object and write it as JSON through WhaleConfigFileManager, and
 * user and status changes are also posted on the event bus. Cache readers parse that JSON and, on
 * failure, fall back to an older Java-serialized file. The class also gates actions on network and
 * login, reads and writes the phone number off the calling thread, and maps a level string to
 * avatar drawables.
 */
package com.sl.whale.user.util

import com.google.gson.Gson
import com.sl.whale.R
import com.sl.whale.common.manager.file.WhaleConfigFileManager
import com.sl.whale.common.manager.file.WhaleFileType
import com.sl.whale.init.BaseApplication
import com.sl.whale.login.event.LogoutEvent
import com.sl.whale.login.event.LoginEvent
import com.sl.whale.user.event.UpdateUserInfoEvent
import com.sl.whale.user.event.UserStatusChangedEvent
import com.sl.whale.user.model.User
import com.sl.whale.user.model.UserStatus
import com.sl.whale.user.model.Visiter
import com.selvanix.flow.async.AsyncExecutor
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.util.NetworkUtil
import com.selvanix.music.util.ToastUtil
import com.selvanix.music.util.logtrack.LogTracker
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.schedulers.Schedulers
import java.io.ObjectInputStream
import java.io.Serializable

/**
 * 用户信息管理类
 */
class UserManager private constructor(){
    private val logTag = "UserManager"

    private val gson: Gson = Gson()
    /**
     * These start as empty objects, so the getters return a value even before anything is set or
     * restored.
     */
    private var user = User()
    private var visiter = Visiter()
    private var userStatus = UserStatus()

    companion object{


        // The SYNCHRONIZED lazy creates the single instance once, on first access from any thread.
        val instance : UserManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED){
            UserManager()
        }

        // The instance property already compiles to a Java getInstance(), so this function needs
        // another JVM name to avoid a signature clash.
        @JvmName("instanceOf")
        fun getInstance(): UserManager = instance

        fun getInstanceLazy(): UserManager = instance

        // This companion getUser returns the manager, while the member getUser returns the User.
        fun getUser(): UserManager = instance
    }

    fun clear() {

    }

    fun getUser(): User = user

    fun getVisiter(): Visiter = visiter

    fun getUserStatus(): UserStatus = userStatus


    /**
     * A logged-in status is never replaced by a visitor status; such a call returns without
     * changing memory or the file.
     */
    fun setUserStatus(userStatus: UserStatus){
        if (this.userStatus.isLogin()&&userStatus.isVisitor()){
            return
        }

        this.userStatus = userStatus
            saveUserStatus(userStatus)
    }

    /**
     * A null argument throws. The event is posted even when setUserStatus dropped the change, so
     * receivers must read getUserStatus rather than assume it changed.
     */
    fun updateUserStatus(userStatus: UserStatus?){
        setUserStatus(userStatus!!)
        LogTracker.debug(logTag,"updateUserStatus send update ${this.userStatus.toString()}")
        EventBusHolder.getInstance().post(UserStatusChangedEvent())
    }

    private fun saveUserStatus(data: UserStatus?) {
        if (data != null) {
            WhaleConfigFileManager.instance.writeFile("user_status", WhaleFileType.FILE_TYPE_NULL, gson.toJson(data))
        }
    }

    /**
     * Any read or parse failure gives a fresh UserStatus. The result is not stored, so callers
     * must pass it to setUserStatus.
     */
    fun loadUserStatus(): UserStatus {
        return try {
            gson.fromJson(WhaleConfigFileManager.instance.readFile("user_status",WhaleFileType.FILE_TYPE_NULL),UserStatus::class.java)
        }catch (e : Exception){
            UserStatus()
        }
    }


    fun getUserId():String = user.userid

    /**
     * The JvmName keeps this getter from clashing with the getUserId() function on the JVM.
     */
    val userId: String
        @JvmName("userIdValue") get() = user.userid

    fun getVisiterUserId():String = visiter.userid
    fun getVisiterToken():String = visiter.usertoken

    /**
     * Returns true when the caller should stop: offline shows a toast, and a needed login opens
     * the guide. The network is checked first, so an offline user is never sent to the guide.
     */
    fun checkLogin(): Boolean {
        if (NetworkUtil.isNetworkUnavailable()) {
            ToastUtil.show(R.string.whale_nonetwork_tip)
            return true
        }
        if (userStatus.needLogin()){
            NavigatorBuilder.create("expectopatronum://guide").build().navigate()
            return true
        }

        return false
    }

    fun getUserName():String = user.name


    fun getUserHeadFile():String = user.headFile

    val userHeadFile: String
        @JvmName("userHeadFileValue") get() = user.headFile

    /**
     * LoginEvent and UpdateUserInfoEvent are posted on every call (a login, a restore, a refresh,
     * head-image changes from setHeadFile); no receiver of either sets the user again.
     */
    fun setUser(user: User) {
        this.user = user
        EventBusHolder.getInstance().post(LoginEvent())
        EventBusHolder.getInstance().post(UpdateUserInfoEvent())
        // saveUser blanks token on this same object, so the in-memory user loses its token too.
        saveUser(user, "user")
    }

    fun setVisiter(visiter : Visiter){
        this.visiter = visiter
        saveVisiter(visiter, "visiter")
    }

    /**
     * Only the user is reset and its file deleted; userStatus and the visitor stay as they are.
     */
    fun logout() {
        user = User()
        EventBusHolder.getInstance().post(LogoutEvent())
        WhaleConfigFileManager.instance.deleteFile("user", WhaleFileType.FILE_TYPE_NULL)
    }


    /**
     * An unchanged head file skips setUser, so no events are posted and nothing is written.
     */
    fun setHeadFile(headFile: String){
        if (user.headFile != headFile) {
            user.headFile = headFile
            setUser(user)
        }
    }

    private  fun saveUser(user: User, userFile: String) {
        user.token = ""
        WhaleConfigFileManager.instance.writeFile(userFile, WhaleFileType.FILE_TYPE_NULL, gson.toJson(user))

    }

    /**
     * If JSON parsing fails, this tries the older serialized file and returns null when that also
     * fails.
     */
    fun getUserFromCache(userFile: String): User?{
        return try {
            gson.fromJson(WhaleConfigFileManager.instance.readFile(userFile, WhaleFileType.FILE_TYPE_NULL), User::class.java)
        } catch (e : Exception){
            LogTracker.e("getDataFromCache file is :$userFile", e.toString())
            getOldDataFromCache(userFile) as User?
        }
    }


    private  fun saveVisiter(visiter: Visiter, userFile: String) {
        WhaleConfigFileManager.instance.writeFile(userFile, WhaleFileType.FILE_TYPE_NULL, gson.toJson(visiter))
    }

    fun getVisiterFromCache(userFile: String): Visiter?{
        return try {
            gson.fromJson(WhaleConfigFileManager.instance.readFile(userFile, WhaleFileType.FILE_TYPE_NULL), Visiter::class.java)
        } catch (e : Exception){
            LogTracker.e("getVisiterFromCache file is :$userFile", e.toString())
            getOldDataFromCache(userFile) as Visiter?
        }
    }


    /**
     * The old format is a Java-serialized object in a private file named by
     * CacheKeyUtil.toFileName. Any failure, including a missing file, gives null.
     */
    private fun getOldDataFromCache(key:String) : Serializable? {
        val handledUserFile = CacheKeyUtil.toFileName(key)
        return try {
            BaseApplication.getContext().openFileInput(handledUserFile).use { fis ->
                ObjectInputStream(fis).use { ois -> ois.readObject() as Serializable }
            }
        } catch (e : Exception){
            LogTracker.e("getOldDataFromCache file is :$key", e.toString())
            null
        }
    }

    /**
     * An empty phone is ignored, and the write runs on an AsyncExecutor thread.
     */
    fun savePhone(phone:String){
        AsyncExecutor.execute(Runnable {
            if (phone.isNotEmpty()) {
                SmileProperties.setCellPhone(phone)
            }
        })
    }

    /**
     * The Observable never emits; subscribing just runs the block on an io thread, so getPhone is
     * called off the main thread.
     */
    fun fetchPhone(listener: IGetUsesInfo){
        Observable.create(ObservableOnSubscribe<String> {
            val phone = SmileProperties.getCellPhone()
            listener.getPhone(phone)
        }).subscribeOn(Schedulers.io()).subscribe()
    }

    interface IGetUsesInfo {
        fun getPhone(phone:String)
    }

    /**
     * Only the in-memory token is cleared; the file keeps it until the next setUserStatus.
     */
    fun clearToken() {
        userStatus.token = ""
    }

    fun getHomeAvatarLv() = getHomeAvatarRes(userStatus.level)

    fun getOnlyHomeAvatarLv() = getOnlyHomeAvatarRes(userStatus.level)

    /**
     * "0" to "9" each map to their own drawable, and any other value, such as "10" or "12", gives
     * the level-ten drawable.
     */
    fun getOnlyHomeAvatarRes(level:String):Int{
        return when(level){
            "0" -> R.drawable.whale_only_home_avatar_lv_zero
            "1" -> R.drawable.whale_only_home_avatar_lv_one
            "2" -> R.drawable.whale_only_home_avatar_lv_two
            "3" -> R.drawable.whale_only_home_avatar_lv_three
            "4" -> R.drawable.whale_only_home_avatar_lv_four
            "5" -> R.drawable.whale_only_home_avatar_lv_five
            "6" -> R.drawable.whale_only_home_avatar_lv_six
            "7" -> R.drawable.whale_only_home_avatar_lv_seven
            "8" -> R.drawable.whale_only_home_avatar_lv_eight
            "9" -> R.drawable.whale_only_home_avatar_lv_nine
            else -> R.drawable.whale_only_home_avatar_lv_ten
        }
    }

    fun getHomeAvatarRes(level:String):Int{
        // Level "0" reuses the only-home zero drawable, while the other levels use the home set.
        return when(level){
            "0" -> R.drawable.whale_only_home_avatar_lv_zero
            "1" -> R.drawable.whale_home_avatar_lv_one
            "2" -> R.drawable.whale_home_avatar_lv_two
            "3" -> R.drawable.whale_home_avatar_lv_three
            "4" -> R.drawable.whale_home_avatar_lv_four
            "5" -> R.drawable.whale_home_avatar_lv_five
            "6" -> R.drawable.whale_home_avatar_lv_six
            "7" -> R.drawable.whale_home_avatar_lv_seven
            "8" -> R.drawable.whale_home_avatar_lv_eight
            "9" -> R.drawable.whale_home_avatar_lv_nine
            else -> R.drawable.whale_home_avatar_lv_ten
        }
    }

}
