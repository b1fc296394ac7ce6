/*
 * Starts the login flow and, once it succeeds, re-dispatches the alias taken from the command map,
 * so the user returns to the page that asked for login. It extends BaseCommand directly, so unlike
 * AMShellCommand subclasses it runs without needing a top Activity.
 */
package com.sl.whale.amshell.commands;

import com.sl.whale.user.manager.UserManager2;
import com.selvanix.amshell.AliasUtils;
import com.selvanix.amshell.BindCommand;
import com.selvanix.amshell.CommandDispatcher;
import com.selvanix.amshell.command.BaseCommand;
import com.selvanix.amshell.utils.AMShellLog;
import com.selvanix.music.util.AppContextHolder;

import java.util.Map;

/**
 * 登录命令需要带上当前页面的schema地址,以方便登录后可以回到当前业面
 */
@BindCommand(alias = "expectopatronum://login")
public class LoginCommand extends BaseCommand {
    @Override
    public void execute(Map map) {

        // Read before login starts and captured by the callback, since the map itself is not kept.
        final String loginReturnAlias = AliasUtils.getAlias(map);
        AMShellLog.log("go to login " + loginReturnAlias);

        // Passes the application Context from AppContextHolder rather than an Activity.
        UserManager2.Companion.getInstance().login(AppContextHolder.getContext(), new Runnable() {
            @Override
            public void run() {
                AMShellLog.log("login sucess, then nav to origin url %s", loginReturnAlias);
                CommandDispatcher.getInstance().dispatch(loginReturnAlias);
            }
        });
    }
}
