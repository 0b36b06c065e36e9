// Stand-in for the Paper API (not the real server): only the members SKKits calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
