package com.youku.kubus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the player event bus SDK: a small working bus. register finds the @Subscribe methods
 * of an object; post calls those whose eventType lists the event's type, higher priority first, on
 * the posting thread or, for ThreadMode.MAIN, on the main thread.
 */
public class EventBus {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final List<Subscription> mSubscriptions = new CopyOnWriteArrayList<>();

    private static class Subscription {
        final Object subscriber;
        final Method method;
        final Subscribe subscribe;

        Subscription(Object subscriber, Method method, Subscribe subscribe) {
            this.subscriber = subscriber;
            this.method = method;
            this.subscribe = subscribe;
        }

        boolean accepts(String type) {
            for (String t : subscribe.eventType()) {
                if (t.equals(type)) {
                    return true;
                }
            }
            return false;
        }
    }

    public synchronized void register(Object subscriber) {
        if (isRegistered(subscriber)) {
            return;
        }
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Subscribe s = m.getAnnotation(Subscribe.class);
                if (s != null && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Event.class) {
                    m.setAccessible(true);
                    int i = 0;
                    while (i < mSubscriptions.size() && mSubscriptions.get(i).subscribe.priority() >= s.priority()) {
                        i++;
                    }
                    mSubscriptions.add(i, new Subscription(subscriber, m, s));
                }
            }
        }
    }

    public synchronized void unregister(Object subscriber) {
        for (Subscription s : mSubscriptions) {
            if (s.subscriber == subscriber) {
                mSubscriptions.remove(s);
            }
        }
    }

    private boolean isRegistered(Object subscriber) {
        for (Subscription s : mSubscriptions) {
            if (s.subscriber == subscriber) {
                return true;
            }
        }
        return false;
    }

    public void post(final Event event) {
        List<Subscription> targets = new ArrayList<>();
        for (Subscription s : mSubscriptions) {
            if (s.accepts(event.type)) {
                targets.add(s);
            }
        }
        for (final Subscription s : targets) {
            if (s.subscribe.threadMode() == ThreadMode.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(s, event);
                    }
                });
            } else {
                deliver(s, event);
            }
        }
    }

    private void deliver(Subscription s, Event event) {
        if (!mSubscriptions.contains(s)) {
            return;
        }
        try {
            s.method.invoke(s.subscriber, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
