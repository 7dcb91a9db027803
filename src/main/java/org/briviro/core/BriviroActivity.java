package org.briviro.core;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.app.base.plugin.Plugin;
import com.app.base.util.Builder;
import javax.microedition.lcdui.Display;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

import javax.microedition.midlet.MIDlet;

import org.briviro.plugin.device.MIDPDevice;
import org.briviro.plugin.vd.DefaultVirtualDevice;

/**
 * Runs a MIDlet in an Android activity. At create it reads res/raw/device (the MIDlet class, the
 * device properties and key codes, the plug-ins with their config strings), sets up the devices,
 * loads the plug-ins and creates the MIDlet, then sends 47872 once. The activity's life cycle starts,
 * pauses and destroys the MIDlet; keys and menu commands go to the display.
 */
public class BriviroActivity extends Activity {

    private static final String TAG = "BriviroActivity";

    Builder config;
    MIDlet midlet;
    final ArrayList<Plugin> plugins = new ArrayList<Plugin>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationManager.activity = this;
        // The file's first part is the runtime's; each "[class]" line starts a plug-in's config.
        String[] parts = readConfig().split("\n\\[");
        config = new Builder(parts[0]);
        MIDPDevice device = new MIDPDevice(config);
        DeviceManager.device = device;
        DeviceManager.virtualDevice = new DefaultVirtualDevice(this, device.getWidth(), device.getHeight());
        for (int i = 1; i < parts.length; i++) {
            // Each plug-in part must contain ']'. The class name is the text before it.
            String name = parts[i].substring(0, parts[i].indexOf(']'));
            try {
                Plugin plugin = (Plugin) Class.forName(name).newInstance();
                // The config starts just past the ']'. For example, "a.B]\nk=v" gives name "a.B"
                // and config "\nk=v".
                plugin.init(parts[i].substring(name.length() + 1));
                plugins.add(plugin);
                Log.i(TAG, "Plug-in loaded: " + plugin.getName());
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "Plug-in skipped: " + e);
            }
        }
        try {
            midlet = (MIDlet) Class.forName(config.getValue("Midlet")).newInstance();
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "No MIDlet: " + e);
            TextView text = new TextView(this);
            text.setText(getResources().getIdentifier("no_midlet_found", "string", getPackageName()));
            setContentView(text);
        }
        // Queued on the main looper, so callbacks handle it after onCreate returns, once the
        // devices and plug-ins are in place.
        MessageManager.sendEmptyMessage(47872);
    }

    private String readConfig() {
        InputStream in = getResources().openRawResource(
                getResources().getIdentifier("device", "raw", getPackageName()));
        // The "\A" delimiter makes the whole stream one token. The file must not be empty, or
        // next() throws.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * startApp runs on a thread of its own: screens built there wait for the UI thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Set before the message goes out and before startApp, so both see the app as active.
        AppState.active = true;
        MessageManager.sendEmptyMessage(40961);
        if (midlet != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        midlet.startApp();
                    } catch (IOException e) {
                        Log.w(TAG, e);
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onPause() {
        MessageManager.sendEmptyMessage(40960);
        if (midlet != null) {
            // pauseApp runs on the UI thread before this returns. active is cleared only after it.
            midlet.pauseApp();
        }
        AppState.active = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        MessageManager.sendEmptyMessage(40968);
        destroyApp();
        super.onDestroy();
    }

    /**
     * Destroys the MIDlet, then the plug-ins, which then get no more messages. Runs once.
     */
    void destroyApp() {
        // midlet is cleared before destroyApp(true), so a second call, from exit() and then
        // onDestroy, does not destroy the MIDlet twice.
        MIDlet destroyed = midlet;
        midlet = null;
        if (destroyed != null) {
            destroyed.destroyApp(true);
        }
        for (Plugin plugin : plugins) {
            plugin.onDestroy();
            // Taken off the bus so it gets no later messages. The copy-on-write list lets a
            // dispatch already in progress finish undisturbed.
            MessageManager.callbacks.remove(plugin);
        }
        plugins.clear();
    }

    /**
     * The MIDP code of an Android key (a "Key<code>" line of res/raw/device); 0 if it has none.
     */
    private int midpKey(int keyCode) {
        return DeviceManager.device.getIntProperty("Key" + keyCode, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key = midpKey(keyCode);
        // Keys with no MIDP code get the default handling, for example Back.
        if (key == 0) {
            return super.onKeyDown(keyCode, event);
        }
        // A repeat count of 0 is the first press; higher counts are auto-repeats.
        if (event.getRepeatCount() == 0) {
            Display.instance.keyPressed(key);
        } else {
            Display.instance.keyRepeated(key);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int key = midpKey(keyCode);
        if (key == 0) {
            return super.onKeyUp(keyCode, event);
        }
        Display.instance.keyReleased(key);
        return true;
    }

    /**
     * Lists the shown displayable's commands.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        for (int i = 0; i < CommandRegistry.commands.size(); i++) {
            // The item id is the command's index, which onOptionsItemSelected uses to look the
            // command up again.
            menu.add(Menu.NONE, i, i, CommandRegistry.commands.get(i).getLabel());
        }
        // Returning false keeps the menu from opening when there are no commands.
        return menu.size() > 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Display.instance.dispatchCommand(CommandRegistry.commands.get(item.getItemId()));
        return true;
    }
}
