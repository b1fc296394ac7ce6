package com.sl.whale.user.manager;

/**
 * Whether someone is logged in, as {@link UserManager2} keeps it.
 */
public class LoginManager {
    public static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public boolean isLogin() {
        return UserManager2.getInstance().isLogin();
    }
}
