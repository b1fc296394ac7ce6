package com.selvanix.amshell;

import android.net.Uri;
import android.text.TextUtils;

import com.selvanix.amshell.command.BaseCommand;
import com.selvanix.amshell.utils.AMShellLog;
import com.selvanix.music.navigator.NavigatorBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds and runs the command bound to a URL. The commands are registered here once, by class, as
 * the build's annotation processing would list them; each one's alias comes from its @BindCommand.
 */
public class CommandDispatcher {
    public static final String KEY_URL = "url";
    public static final String KEY_BUNDLE = "bundle";
    public static final String KEY_ALIAS = "alias";

    private static final String[] COMMANDS = {
            "com.sl.whale.amshell.commands.ClearMemoryCommand",
            "com.sl.whale.amshell.commands.DuetViewCommand",
            "com.sl.whale.amshell.commands.LoginCommand",
            "com.sl.whale.amshell.commands.MessageCommand",
            "com.sl.whale.amshell.commands.MessageNoticeCommand",
            "com.sl.whale.amshell.commands.ProductionPlayCommand",
            "com.sl.whale.amshell.commands.RecordingModeCommand",
            "com.sl.whale.amshell.commands.SearchShowAllCommand",
            "com.sl.whale.amshell.commands.SingViewCommand",
            "com.sl.whale.amshell.commands.TestCommand",
            "com.sl.whale.amshell.commands.TopicDetailCommand",
            "com.sl.whale.amshell.commands.UserDetailCommand",
            "com.sl.whale.amshell.commands.VideoDetailCommand",
            "com.sl.whale.amshell.commands.VoiceTrainerCommand",
            "com.sl.whale.amshell.commands.WebCommand",
            "com.sl.whale.amshell.commands.WebPageCommand",
    };

    private static final CommandDispatcher INSTANCE = new CommandDispatcher();

    private Map<String, Class<? extends BaseCommand>> mCommands;

    public static CommandDispatcher getInstance() {
        return INSTANCE;
    }

    private synchronized Map<String, Class<? extends BaseCommand>> commands() {
        if (mCommands == null) {
            mCommands = new HashMap<>();
            for (String name : COMMANDS) {
                try {
                    Class<? extends BaseCommand> type = Class.forName(name).asSubclass(BaseCommand.class);
                    mCommands.put(type.getAnnotation(BindCommand.class).alias(), type);
                } catch (ClassNotFoundException e) {
                    AMShellLog.log("command not in this build: %s", name);
                }
            }
        }
        return mCommands;
    }

    /** Runs the command bound to the URL's scheme and host; false when there is none. */
    public boolean execute(Uri uri, Map map) {
        Class<? extends BaseCommand> type = commands().get(uri.getScheme() + "://" + uri.getHost());
        if (type == null) {
            return false;
        }
        try {
            type.newInstance().execute(map);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** Opens the URL as the navigator does. */
    public void dispatch(String url) {
        if (!TextUtils.isEmpty(url)) {
            NavigatorBuilder.from(url).navigate();
        }
    }
}
