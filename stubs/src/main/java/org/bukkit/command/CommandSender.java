// Stand-in of the Bukkit API (not the real server API): who runs a command.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);
}
