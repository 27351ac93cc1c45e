// Stand-in of the Bukkit API (not the real server API): suggests the next argument of a command.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
