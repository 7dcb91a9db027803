package org.briviro.plugin.device;

import android.graphics.Bitmap;

import com.app.base.util.Builder;
import javax.microedition.lcdui.Graphics;

import org.briviro.core.DeviceManager;

/**
 * The MIDP phone: its properties and soft-key codes from res/raw/device, and an off-screen frame of
 * its screen size that canvases draw into and flushGraphics shows.
 */
public class MIDPDevice {

    private final Builder config;
    private final Bitmap frame;

    public MIDPDevice(Builder config) {
        this.config = config;
        // The frame size is fixed at construction. At 4 bytes per pixel, the default 240x320 frame
        // takes 307,200 bytes.
        frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    }

    public int getIntProperty(String name, int def) {
        String value = config.getValue(name);
        // A value that is not an integer throws NumberFormatException.
        return value == null ? def : Integer.parseInt(value);
    }

    public boolean getBooleanProperty(String name, boolean def) {
        String value = config.getValue(name);
        // Any value but "true", in any case, gives false.
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public int getWidth() {
        return getIntProperty("Width", 240);
    }

    public int getHeight() {
        return getIntProperty("Height", 320);
    }

    public Graphics getGraphics() {
        // Each call wraps the same frame, so drawing from separate Graphics objects adds up in one
        // image.
        return new Graphics(frame);
    }

    /**
     * Copies the frame to the screen widget, which redraws on the UI thread.
     */
    public void flushGraphics() {
        DeviceManager.virtualDevice.getScreenWidget().show(frame);
    }

    /**
     * The MIDP key code of soft key 1 (left) or 2 (right).
     */
    public int getSoftKeyCode(int key) {
        // Returns 0 when res/raw/device has no SoftKey line for that key.
        return getIntProperty("SoftKey" + key, 0);
    }
}
