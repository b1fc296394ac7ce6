package com.selvanix.music.navigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.selvanix.amshell.CommandDispatcher;
import com.selvanix.amshell.utils.AMShellLog;
import com.selvanix.music.uibase.manager.ActivityStarter;
import com.selvanix.music.uibase.manager.AppManager;
import com.selvanix.music.util.AppContextHolder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens a URL such as expectopatronum://host?k=v with params. The command bound to the URL's
 * scheme and host runs if there is one; otherwise the activity whose intent filter takes the URL's
 * host is started with the query and the params as extras. A URL that nothing takes does nothing.
 */
public class NavigatorBuilder {
    private final String mUrl;
    private final Bundle mParams = new Bundle();
    private boolean mRequireLogin;
    private int mRequestCode = -1;
    private Activity mResultActivity;

    private NavigatorBuilder(String url) {
        mUrl = url;
    }

    public static NavigatorBuilder from(String url) {
        return new NavigatorBuilder(url);
    }

    public static NavigatorBuilder create(String url) {
        return from(url);
    }

    public static NavigatorBuilder of(String url) {
        return from(url);
    }

    public static NavigatorBuilder open(String url) {
        return from(url);
    }

    public static NavigatorBuilder build(String url) {
        return from(url);
    }

    public static NavigatorBuilder fromUrl(String url) {
        return from(url);
    }

    public static NavigatorBuilder linkTo(String url) {
        return from(url);
    }

    /** Adds a param; a null value is left out. */
    public NavigatorBuilder withParam(String key, Object value) {
        if (value instanceof Integer) {
            mParams.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            mParams.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            mParams.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            mParams.putDouble(key, (Double) value);
        } else if (value instanceof Boolean) {
            mParams.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            mParams.putString(key, (String) value);
        } else if (value instanceof Serializable) {
            mParams.putSerializable(key, (Serializable) value);
        } else if (value != null) {
            mParams.putString(key, value.toString());
        }
        return this;
    }

    public NavigatorBuilder withNumber(String key, Number value) {
        return withParam(key, value);
    }

    public NavigatorBuilder withString(String key, String value) {
        return withParam(key, value);
    }

    public NavigatorBuilder withLong(String key, Long value) {
        return withParam(key, value);
    }

    public NavigatorBuilder withSerializable(String key, Serializable value) {
        return withParam(key, value);
    }

    public NavigatorBuilder withKeyString(String key, String value) {
        return withParam(key, value);
    }

    public NavigatorBuilder withKeyNumber(String key, Number value) {
        return withParam(key, value);
    }

    public NavigatorBuilder with(String key, Object value) {
        return withParam(key, value);
    }

    public NavigatorBuilder param(String key, Object value) {
        return withParam(key, value);
    }

    public NavigatorBuilder put(String key, Object value) {
        return withParam(key, value);
    }

    public NavigatorBuilder putParam(String key, Object value) {
        return withParam(key, value);
    }

    public NavigatorBuilder putNumber(String key, Number value) {
        return withParam(key, value);
    }

    public NavigatorBuilder putString(String key, String value) {
        return withParam(key, value);
    }

    public NavigatorBuilder putSerializable(String key, Serializable value) {
        return withParam(key, value);
    }

    /** Goes through the login command first, which comes back to this URL once logged in. */
    public NavigatorBuilder requireLogin() {
        mRequireLogin = true;
        return this;
    }

    /** The screen is started for a result with this request code, from the top activity. */
    public NavigatorBuilder requestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    /** The screen is started for a result with this request code, from the given activity. */
    public NavigatorBuilder navigateForResult(int requestCode, Activity activity) {
        mRequestCode = requestCode;
        mResultActivity = activity;
        return this;
    }

    public NavigatorBuilder build() {
        return this;
    }

    public void navigate() {
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        Uri uri = Uri.parse(mUrl);
        if (mRequireLogin) {
            Map<String, Object> map = new HashMap<>();
            map.put(CommandDispatcher.KEY_URL, uri.getScheme() + "://login");
            map.put(CommandDispatcher.KEY_BUNDLE, new Bundle());
            map.put(CommandDispatcher.KEY_ALIAS, urlWithParams(uri));
            if (CommandDispatcher.getInstance().execute(Uri.parse(uri.getScheme() + "://login"), map)) {
                return;
            }
        }
        Bundle bundle = new Bundle();
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                bundle.putString(name, uri.getQueryParameter(name));
            }
        }
        bundle.putAll(mParams);
        Map<String, Object> map = new HashMap<>();
        map.put(CommandDispatcher.KEY_URL, mUrl);
        map.put(CommandDispatcher.KEY_BUNDLE, bundle);
        if (CommandDispatcher.getInstance().execute(uri, map)) {
            return;
        }
        Context context = AppContextHolder.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName());
        ResolveInfo screen = context.getPackageManager().resolveActivity(intent, PackageManager.GET_RESOLVED_FILTER);
        // The splash's filter, which names no host, takes links from outside only to hand them back here.
        if (screen == null || screen.filter.countDataAuthorities() == 0) {
            AMShellLog.log("nothing opens %s", mUrl);
            return;
        }
        intent.putExtras(bundle);
        Activity from = mResultActivity != null ? mResultActivity : AppManager.getInstance().getTopActivity();
        if (mRequestCode >= 0 && from != null) {
            from.startActivityForResult(intent, mRequestCode);
        } else {
            ActivityStarter.launchIntent(intent);
        }
    }

    /** The URL with the params that can travel in it (text and numbers) added to its query. */
    private String urlWithParams(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        for (String key : mParams.keySet()) {
            Object value = mParams.get(key);
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                builder.appendQueryParameter(key, String.valueOf(value));
            }
        }
        return builder.build().toString();
    }

    public void nav() {
        navigate();
    }

    public void go() {
        navigate();
    }

    public void start() {
        navigate();
    }

    public void open() {
        navigate();
    }
}
