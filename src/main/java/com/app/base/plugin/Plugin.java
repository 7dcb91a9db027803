package com.app.base.plugin;

/**
 * A part that the runtime loads by class name from res/raw/device: init gets its config string at
 * start, onDestroy runs at exit.
 */
public interface Plugin {

    String getName();

    void init(String config);

    /**
     * Called at exit; release here what init set up.
     */
    void onDestroy();
}
