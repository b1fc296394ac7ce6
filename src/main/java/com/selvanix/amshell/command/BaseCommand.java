package com.selvanix.amshell.command;

import java.util.Map;

/**
 * A command run for a URL. The map holds the URL under CommandDispatcher.KEY_URL, its params as a
 * Bundle under KEY_BUNDLE and, for login, the URL to return to under KEY_ALIAS.
 */
public abstract class BaseCommand {
    public abstract void execute(Map map);
}
