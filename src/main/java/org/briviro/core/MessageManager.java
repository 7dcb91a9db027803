package org.briviro.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The message bus: one handler on the main looper. Each message goes to the callbacks in the order
 * they registered, until one returns true.
 */
public final class MessageManager {

    public interface Callback {
        boolean handleMessage(Message msg);
    }

    /**
     * Callbacks may be added or removed during a dispatch. The loop sees the list as it was when
     * the dispatch began.
     */
    static final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<Callback>();

    /**
     * Each sent message travels inside a carrier of the same what, so the looper recycles only the
     * carrier and a sender may keep and send its message again (Display does).
     */
    private static final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message carrier) {
            Message msg = (Message) carrier.obj;
            for (Callback callback : callbacks) {
                if (callback.handleMessage(msg)) {
                    break;
                }
            }
            // Always true, even when no callback takes the message, so the handler's own
            // handleMessage never runs.
            return true;
        }
    });

    public static void register(Callback callback) {
        callbacks.add(callback);
    }

    public static Message obtainMessage(int what, Object obj) {
        return obtainMessage(what, obj, 0, 0);
    }

    public static Message obtainMessage(int what, Object obj, int arg1, int arg2) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        return msg;
    }

    public static void sendEmptyMessage(int what) {
        sendMessage(what, null);
    }

    public static void sendMessage(int what, Object obj) {
        sendMessage(obtainMessage(what, obj));
    }

    public static void sendMessage(Message msg) {
        // The carrier keeps msg.what, so hasMessages(what) and isQueued match queued carriers. Its
        // obj is the sent message.
        handler.sendMessage(handler.obtainMessage(msg.what, msg));
    }

    /**
     * An analytics event: the name followed by key and value pairs.
     */
    public static void sendEvent(int what, String[] event) {
        sendMessage(what, event);
    }

    public static boolean hasMessages(int what) {
        return handler.hasMessages(what);
    }

    public static boolean isQueued(Message msg) {
        // True while this exact message is still waiting inside a carrier.
        return handler.hasMessages(msg.what, msg);
    }
}
