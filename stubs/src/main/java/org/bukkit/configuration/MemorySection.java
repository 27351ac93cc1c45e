// Stand-in of the Bukkit API (not the real server API): a configuration section held in memory,
// its keys in the order they were read or set, each key with its comment lines (null for a blank line).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> values = new LinkedHashMap<>();
    protected final Map<String, List<String>> comments = new HashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof MemorySection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    public Object get(String path) {
        MemorySection holder = holder(path, false);
        return holder == null ? null : holder.values.get(leaf(path));
    }

    /**
     * A null value removes the path, with its comments.
     */
    public void set(String path, Object value) {
        MemorySection holder = holder(path, value != null);
        if (holder == null) {
            return;
        }
        if (value == null) {
            holder.values.remove(leaf(path));
            holder.comments.remove(leaf(path));
        } else {
            holder.values.put(leaf(path), value);
        }
    }

    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection();
        set(path, section);
        return section;
    }

    /**
     * Sets the comment lines above an existing path; a path that is not set is left alone.
     */
    public void setComments(String path, List<String> lines) {
        MemorySection holder = holder(path, false);
        if (holder != null && holder.values.containsKey(leaf(path))) {
            holder.comments.put(leaf(path), new ArrayList<>(lines));
        }
    }

    public List<String> getComments(String path) {
        MemorySection holder = holder(path, false);
        return holder == null ? List.of() : holder.comments.getOrDefault(leaf(path), List.of());
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public boolean contains(String path) {
        return isSet(path);
    }

    /**
     * The section that holds the last part of a dotted path, created on the way when asked.
     */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1 && section != null; i++) {
            Object child = section.values.get(parts[i]);
            if (create && !(child instanceof MemorySection)) {
                child = new MemorySection();
                section.values.put(parts[i], child);
            }
            section = child instanceof MemorySection next ? next : null;
        }
        return section;
    }

    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
