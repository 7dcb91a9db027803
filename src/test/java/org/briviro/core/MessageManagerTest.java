package org.briviro.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import javax.microedition.lcdui.Display;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

import pellezo.az.MidpTestRunner;

@RunWith(MidpTestRunner.class)
public class MessageManagerTest {

    private final ArrayList<String> seen = new ArrayList<String>();

    private MessageManager.Callback callback(final String name, final int consumed) {
        return new MessageManager.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                seen.add(name + " " + msg.what);
                return msg.what == consumed;
            }
        };
    }

    @Test
    public void firstCallbackThatHandlesAMessageConsumesItAndAReusedMessageRunsItsLastObject() {
        Display display = Display.getInstance(null);
        MessageManager.register(callback("a", 1));
        MessageManager.register(callback("b", 2));
        MessageManager.sendEmptyMessage(1);
        MessageManager.sendMessage(2, null);
        // Display keeps one call-serially message: a runnable given while it waits replaces the last
        display.callSerially(() -> seen.add("first run"));
        display.callSerially(() -> seen.add("second run"));
        shadowOf(Looper.getMainLooper()).idle();
        display.callSerially(() -> seen.add("third run"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[a 1, a 2, b 2, second run, third run]", seen.toString());
    }
}
