// Stand-in for the Paper API (org.bukkit.configuration.MemorySection), written from the plugin's calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

/** A section of a configuration: values in insertion order, nested sections for dotted paths. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** For a root: the root is the instance itself. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("a section without a parent must be a Configuration");
        }
        this.root = configuration;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String child : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }
        return keys;
    }

    /**
     * An empty path returns the value stored under the key "" (or null) here, whereas Paper
     * returns the section itself.
     */
    @Override
    public Object get(String path) {
        Object value = getLocal(path);
        if (value != null) {
            return value;
        }
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        return scalarText(get(path));
    }

    @Override
    public String getString(String path, String def) {
        String value = scalarText(getLocal(path));
        return value == null ? def : value;
    }

    @Override
    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    @Override
    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean value && value;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return getLocal(path) instanceof Boolean value ? value : def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    @Override
    public int getInt(String path, int def) {
        return getLocal(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return get(path) instanceof Number number ? number.doubleValue() : 0D;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                String text = scalarText(element);
                if (text != null) {
                    result.add(text);
                }
            }
        }
        return result;
    }

    @Override
    public void set(String path, Object value) {
        // The separator is always '.', whereas Paper reads it from the root's options.
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            MemorySection child = map.get(key) instanceof MemorySection section ? section : null;
            if (child == null) {
                if (value == null) {
                    return;
                }
                child = createSection(key);
            }
            child.set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else {
            map.put(path, value);
        }
    }

    /** Creates (or replaces with) an empty section at the dotted path. */
    protected MemorySection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            MemorySection child = map.get(key) instanceof MemorySection section ? section : createSection(key);
            return child.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    /** The value stored in this tree at the path, without consulting the defaults. */
    private Object getLocal(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        return map.get(path.substring(0, dot)) instanceof MemorySection section
                ? section.getLocal(path.substring(dot + 1))
                : null;
    }

    /**
     * Sections, maps, lists and serializable objects give null here, whereas Paper's getString
     * returns toString() of any non-null value.
     */
    private static String scalarText(Object value) {
        if (value == null || value instanceof ConfigurationSection || value instanceof Map<?, ?>
                || value instanceof List<?> || value instanceof ConfigurationSerializable) {
            return null;
        }
        return value.toString();
    }
}
