package pellezo.az;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import java.util.ArrayList;

import org.briviro.core.DeviceManager;
import org.briviro.plugin.vd.ScreenWidget;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app as Android starts it: the runtime reads res/raw/device and runs what it names. */
@RunWith(MidpTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppActivityTest {

    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    private ViewGroup content;

    /** The MIDlet starts on a thread of its own and shows its canvas. */
    @Before
    public void start() throws InterruptedException {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < 500 && content.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The MIDlet's destroyApp lets the next test's activity start a new one. */
    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    @Test
    public void startsTheMidletOnTheScreenAndWarnsOfTheSignature() {
        assertSame(DeviceManager.virtualDevice.getScreenWidget(), content.getChildAt(0));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("警告", shadowOf(warning).getTitle().toString());
    }

    @Test
    public void signatureWarningStaysOnBackAndItsButtonExits() {
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.onBackPressed();
        assertTrue(warning.isShowing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void canvasIsPaintedAndGetsKeysAndTouchesInMidpTerms() {
        final ArrayList<String> events = new ArrayList<String>();
        Canvas canvas = new Canvas() {
            @Override
            protected void paint(Graphics g) {
                g.setColor(0xFF0000);
                g.fillRect(0, 0, getWidth(), getHeight());
            }

            @Override
            protected void keyPressed(int key) {
                events.add("press " + key);
            }

            @Override
            protected void keyReleased(int key) {
                events.add("release " + key);
            }

            @Override
            protected void pointerPressed(int x, int y) {
                events.add("point " + x + "," + y);
            }
        };
        Display.getInstance(null).setCurrent(canvas);
        shadowOf(Looper.getMainLooper()).idle();
        ScreenWidget screen = DeviceManager.virtualDevice.getScreenWidget();
        assertEquals(0xFFFF0000, screen.getBitmap().getPixel(359, 479));

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR));
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                screen.getWidth() / 2f, screen.getHeight() / 2f, 0));
        assertEquals("[press -1, release -1, press 42, point 180,240]", events.toString());
    }
}
