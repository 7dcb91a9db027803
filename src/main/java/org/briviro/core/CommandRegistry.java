package org.briviro.core;

import javax.microedition.lcdui.Command;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The commands of the shown displayable, listed in the options menu. A displayable registers them on
 * every show, so a command already held is not added again.
 */
public final class CommandRegistry {

    static final CopyOnWriteArrayList<Command> commands = new CopyOnWriteArrayList<Command>();

    public static void register(Command command) {
        // Re-registering on every show adds no duplicates. The copy-on-write list lets the menu
        // read it while another thread registers.
        commands.addIfAbsent(command);
    }

    public static void unregister(Command command) {
        commands.remove(command);
    }
}
