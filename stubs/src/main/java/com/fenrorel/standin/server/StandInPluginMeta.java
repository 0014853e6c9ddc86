// Stand-in for the Paper server: a plugin's description, read from its plugin.yml.
package com.fenrorel.standin.server;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Name, version, main class, depend, softdepend, commands and permissions of one plugin. */
public final class StandInPluginMeta implements PluginMeta {
    /** One entry of plugin.yml's `commands:`. */
    public record CommandMeta(String name, List<String> aliases, String permission, String permissionMessage,
                              String usage) {
    }

    private final String name;
    private final String version;
    private final String mainClass;
    private final List<String> depend;
    private final List<String> softDepend;
    private final List<CommandMeta> commands;
    private final Map<String, Object> permissions;

    public StandInPluginMeta(String name, String version, String mainClass, List<String> depend,
                             List<String> softDepend, List<CommandMeta> commands, Map<String, Object> permissions) {
        this.name = name;
        this.version = version;
        this.mainClass = mainClass;
        this.depend = List.copyOf(depend);
        this.softDepend = List.copyOf(softDepend);
        this.commands = List.copyOf(commands);
        this.permissions = Map.copyOf(permissions);
    }

    /** A plugin that has no plugin.yml (the stand-in plugins built into the server's jar). */
    public static StandInPluginMeta of(String name, String version, String mainClass) {
        return new StandInPluginMeta(name, version, mainClass, List.of(), List.of(), List.of(), Map.of());
    }

    /** Reads plugin.yml; IllegalArgumentException when name or main is missing. */
    public static StandInPluginMeta read(InputStream in) throws IOException {
        Map<String, Object> yaml;
        try (in) {
            Object loaded = new Yaml().load(in);
            if (!(loaded instanceof Map<?, ?> map)) {
                throw new IllegalArgumentException("plugin.yml is not a map");
            }
            yaml = stringKeys(map);
        }
        String name = string(yaml.get("name"));
        String main = string(yaml.get("main"));
        // Bukkit's reader reports a bad plugin.yml with InvalidDescriptionException; this stub
        // throws IllegalArgumentException instead.
        if (name == null || name.isBlank() || main == null || main.isBlank()) {
            throw new IllegalArgumentException("plugin.yml needs name and main");
        }
        List<CommandMeta> commands = new ArrayList<>();
        if (yaml.get("commands") instanceof Map<?, ?> commandMap) {
            for (Map.Entry<String, Object> entry : stringKeys(commandMap).entrySet()) {
                Map<String, Object> command = entry.getValue() instanceof Map<?, ?> m ? stringKeys(m) : Map.of();
                commands.add(new CommandMeta(entry.getKey(), strings(command.get("aliases")),
                        string(command.get("permission")), string(command.get("permission-message")),
                        string(command.get("usage"))));
            }
        }
        Map<String, Object> permissions = yaml.get("permissions") instanceof Map<?, ?> p ? stringKeys(p) : Map.of();
        // A plugin.yml without a version gives a null version in this stub, unlike Bukkit's
        // description reader, which rejects it as invalid.
        return new StandInPluginMeta(name, string(yaml.get("version")), main, strings(yaml.get("depend")),
                strings(yaml.get("softdepend")), commands, permissions);
    }

    static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((key, value) -> copy.put(String.valueOf(key), value));
        return copy;
    }

    static String string(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    static List<String> strings(Object value) {
        if (value == null) {
            return List.of();
        }
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        return List.of(String.valueOf(value));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public String getMainClass() {
        return mainClass;
    }

    public List<String> depend() {
        return depend;
    }

    public List<String> softDepend() {
        return softDepend;
    }

    public List<CommandMeta> commands() {
        return commands;
    }

    /** plugin.yml's `permissions:` section, as read. */
    public Map<String, Object> permissions() {
        return permissions;
    }
}
