package org.briviro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.app.base.plugin.Plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pellezo.az.AppActivity;
import pellezo.az.MidpTestRunner;

@RunWith(MidpTestRunner.class)
public class BriviroActivityTest {

    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private class TestMidlet extends MIDlet {
        @Override
        public void startApp() {
            calls.add("start");
        }

        @Override
        public void pauseApp() {
            calls.add("pause");
            notifyPaused();
        }

        @Override
        public void destroyApp(boolean unconditional) {
            calls.add("destroy " + unconditional);
            notifyDestroyed();
        }
    }

    private class TestPlugin implements Plugin, MessageManager.Callback {
        public String getName() {
            return "TestPlugin";
        }

        public void init(String config) {
        }

        public void onDestroy() {
            calls.add("plugin destroyed");
        }

        public boolean handleMessage(Message msg) {
            calls.add("message " + msg.what);
            return false;
        }
    }

    private void idleUntil(int count) throws InterruptedException {
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void lifeCycleReachesTheMidletAndThePlugins() throws Exception {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create();
        BriviroActivity activity = controller.get();
        // A MIDlet and a plug-in in place of those that res/raw/device names
        activity.midlet = new TestMidlet();
        TestPlugin plugin = new TestPlugin();
        activity.plugins.add(plugin);
        MessageManager.register(plugin);
        shadowOf(Looper.getMainLooper()).idle();
        calls.clear();

        controller.start().resume();
        idleUntil(2);
        assertTrue(AppState.isActive());
        // startApp runs on a thread of its own
        assertTrue(calls.containsAll(Arrays.asList("start", "message 40961")));
        calls.clear();
        controller.pause();
        idleUntil(2);
        assertFalse(AppState.isActive());
        ApplicationManager.exit();
        assertTrue(activity.isFinishing());
        assertEquals("[pause, message 40960, destroy true, plugin destroyed]", calls.toString());
    }
}
