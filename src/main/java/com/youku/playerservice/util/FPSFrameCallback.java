/*
 * Logs, once per frame, the actions still waiting in the Choreographer's private callback queues,
 * reading them by reflection. doFrame walks each queue's linked list of records and hands every
 * record to printRecord, which logs its action field. The callback then re-posts itself, so it
 * keeps running every frame once something has posted it the first time.
 */
package com.youku.playerservice.util;

import android.support.annotation.RequiresApi;
import android.view.Choreographer;

import com.youku.player.util.Logger;

import java.lang.reflect.Field;

@RequiresApi(api = 16)
public class FPSFrameCallback implements Choreographer.FrameCallback {
    private static final String TAG = "YOUKUPLAYER_FPS_TEST";

    public FPSFrameCallback() {
    }

    /**
     * Reads the private "action" field of one queue record. Actions whose text contains
     * FPSFrameCallback are skipped, so this callback's own pending entry is left out of the log.
     */
    private void printRecord(Object message) throws Exception {
        if(message != null) {
            Field actionFiled = message.getClass().getDeclaredField("action");
            actionFiled.setAccessible(true);
            Object action = actionFiled.get(message);
            if(action != null && !action.toString().contains("FPSFrameCallback")) {
                Logger.e("YOUKUPLAYER_FPS_TEST", action.toString());
            }
        }
    }

    /**
     * Any reflection failure is caught and printed, and the callback still re-posts itself below.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        try {
            // Walk every pending Choreographer callback queue and log the queued actions
            Field queuesField = Choreographer.class.getDeclaredField("mCallbackQueues");
            queuesField.setAccessible(true);
            Object[] obj = (Object[])queuesField.get(Choreographer.getInstance());
            if(obj != null && obj.length > 0) {
                for(int c = 0; c < obj.length; ++c) {
                    Object callbacks = obj[c];
                    // The queue class and its mHead field are looked up again for every queue on
                    // every frame.
                    Class callbacksClass = Class.forName("android.view.Choreographer$CallbackQueue");
                    Field head = callbacksClass.getDeclaredField("mHead");
                    head.setAccessible(true);
                    Object headObj = head.get(callbacks);
                    if(headObj != null) {
                        this.printRecord(headObj);
                        Class nextClass = headObj.getClass();
                        Field next = nextClass.getDeclaredField("next");
                        next.setAccessible(true);
                        // The records form a singly linked list, so the loop follows "next" until
                        // it reaches null.
                        for(Object nextObj = next.get(headObj); nextObj != null; nextObj = next.get(nextObj)) {
                            this.printRecord(nextObj);
                            next.setAccessible(true);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // This comes after the try block, so the per-frame loop keeps going even when the
        // reflective walk throws.
        Choreographer.getInstance().postFrameCallback(this);
    }
}
