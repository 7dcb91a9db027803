package org.briviro.core;

import org.briviro.plugin.device.MIDPDevice;
import org.briviro.plugin.vd.DefaultVirtualDevice;

/**
 * The MIDP device (properties, screen, soft keys) and the Android-side virtual device that shows it.
 */
public final class DeviceManager {

    /**
     * Both are set in BriviroActivity.onCreate, before any plug-in is loaded.
     */
    public static MIDPDevice device;
    public static DefaultVirtualDevice virtualDevice;
}
