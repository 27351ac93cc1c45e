// Stand-in of the Bukkit API (not the real server API): a world holding entities.
package org.bukkit;

import java.util.Collection;

public interface World {

    <T> Collection<T> getEntitiesByClass(Class<T> cls);
}
