package org.briviro.plugin.vd;

import android.content.Context;

/**
 * The Android side of the phone: the screen widget that shows the MIDP screen.
 */
public class DefaultVirtualDevice {

    private final ScreenWidget screenWidget;

    /**
     * The widget's frame bitmap is created at exactly this width and height.
     */
    public DefaultVirtualDevice(Context context, int width, int height) {
        screenWidget = new ScreenWidget(context, width, height);
    }

    public ScreenWidget getScreenWidget() {
        return screenWidget;
    }
}
