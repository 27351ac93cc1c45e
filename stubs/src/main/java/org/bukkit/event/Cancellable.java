// Stand-in of the Bukkit API (not the real server API): an event a listener may cancel.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
