// Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfiguration), written from the plugin's calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Loads and saves through SnakeYAML. Nested maps load as sections; a map tagged with "==" and a
 * class name loads as that ConfigurationSerializable (only ItemStack is known).
 */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";

    public YamlConfiguration() {
    }

    @Override
    public String saveToString() {
        Map<String, Object> tree = plainMap(this);
        // No header or comments are written, whereas Paper keeps them from the loaded file and the
        // options.
        return tree.isEmpty() ? "" : yaml().dump(tree);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException | ClassCastException exception) {
            throw new InvalidConfigurationException("Invalid YAML: " + exception.getMessage(), exception);
        }
        if (loaded != null && !(loaded instanceof Map<?, ?>)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        map.clear();
        if (loaded != null) {
            fill("", (Map<?, ?>) loaded);
        }
    }

    /** An empty configuration when the file is missing or cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (!file.exists()) {
            return configuration;
        }
        try {
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            synchronized (System.out) {
                // Errors are printed to System.out here, whereas Paper logs them at SEVERE through
                // the server logger.
                System.out.println("ERROR Cannot load " + file);
                exception.printStackTrace(System.out);
            }
        }
        return configuration;
    }

    private static Yaml yaml() {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setSplitLines(false);
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }

    /** Keys are paths, as in set(): a key holding "." makes nested sections. */
    private void fill(String prefix, Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String path = prefix + entry.getKey();
            if (entry.getValue() instanceof Map<?, ?> nested && !nested.containsKey(TYPE_KEY)) {
                createSection(path);
                fill(path + ".", nested);
            } else {
                set(path, loadValue(entry.getValue()));
            }
        }
    }

    /** Maps inside lists or items stay maps; tagged maps become objects when they can. */
    private static Object loadValue(Object value) {
        if (value instanceof Map<?, ?> raw) {
            Map<String, Object> result = new LinkedHashMap<>();
            raw.forEach((key, nested) -> result.put(String.valueOf(key), loadValue(nested)));
            if (result.get(TYPE_KEY) instanceof String type && isItemStack(type)) {
                try {
                    return ItemStack.deserialize(result);
                } catch (RuntimeException invalid) {
                    // Kept as its map form, so the reader can reject this one entry.
                    return result;
                }
            }
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            for (Object element : list) {
                result.add(loadValue(element));
            }
            return result;
        }
        return value;
    }

    private static boolean isItemStack(String type) {
        return type.equals(ItemStack.class.getName()) || type.equals("ItemStack");
    }

    private static Map<String, Object> plainMap(ConfigurationSection section) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            result.put(key, plainValue(section.get(key)));
        }
        return result;
    }

    private static Object plainValue(Object value) {
        if (value instanceof ConfigurationSection section) {
            return plainMap(section);
        }
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> result = new LinkedHashMap<>();
            // The full class name goes under "==", whereas Paper writes the registered alias, such
            // as ItemStack; isItemStack accepts both on load.
            result.put(TYPE_KEY, serializable.getClass().getName());
            serializable.serialize().forEach((key, nested) -> result.put(key, plainValue(nested)));
            return result;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, nested) -> result.put(String.valueOf(key), plainValue(nested)));
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            for (Object element : list) {
                result.add(plainValue(element));
            }
            return result;
        }
        return value;
    }
}
