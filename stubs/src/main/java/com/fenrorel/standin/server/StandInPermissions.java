// Stand-in for the Paper server: permission defaults declared in plugin.yml files.
package com.fenrorel.standin.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The declared permissions: a default (true, false, op, not op) and children. A sender's value for a
 * node: its explicit override, else what a granted parent gives it through `children`, else the node's
 * declared default; undeclared nodes go to op.
 */
public final class StandInPermissions {
    enum Default {
        TRUE, FALSE, OP, NOT_OP;

        boolean value(boolean op) {
            return switch (this) {
                case TRUE -> true;
                case FALSE -> false;
                case OP -> op;
                case NOT_OP -> !op;
            };
        }
    }

    record Node(String plugin, Default byDefault, Map<String, Boolean> children) {
    }

    private final Map<String, Node> nodes = new ConcurrentHashMap<>();

    /** Adds a plugin's `permissions:` section (node -> {default, children}). */
    void declare(String plugin, Map<String, Object> section, Logger log) {
        section.forEach((name, value) -> {
            Map<String, Object> body = value instanceof Map<?, ?> map ? StandInPluginMeta.stringKeys(map) : Map.of();
            Default byDefault = parseDefault(body.get("default"));
            if (byDefault == null) {
                log.warning("Permission " + name + " of " + plugin + " has an unknown default '"
                        + body.get("default") + "'; using op");
                byDefault = Default.OP;
            }
            Map<String, Boolean> children = new LinkedHashMap<>();
            Object declared = body.get("children");
            if (declared instanceof Map<?, ?> map) {
                map.forEach((child, childValue) ->
                        children.put(lower(String.valueOf(child)), !(childValue instanceof Boolean b) || b));
            } else {
                StandInPluginMeta.strings(declared).forEach(child -> children.put(lower(child), true));
            }
            nodes.put(lower(name), new Node(plugin, byDefault, children));
        });
    }

    void forget(String plugin) {
        nodes.values().removeIf(node -> node.plugin().equals(plugin));
    }

    private static Default parseDefault(Object value) {
        if (value == null) {
            return Default.OP;
        }
        // Bukkit's PermissionDefault accepts more names than this: it also takes isoperator,
        // admin, isadmin, !operator, !admin and notadmin. It also strips every character other
        // than a to z and '!', where this strips only spaces.
        return switch (String.valueOf(value).toLowerCase(Locale.ROOT).replace(" ", "")) {
            case "true" -> Default.TRUE;
            case "false" -> Default.FALSE;
            case "op", "isop", "operator" -> Default.OP;
            case "notop", "!op", "notoperator" -> Default.NOT_OP;
            default -> null;
        };
    }

    boolean has(boolean op, Map<String, Boolean> overrides, String permission) {
        String wanted = lower(permission);
        Map<String, Boolean> effective = new HashMap<>();
        nodes.forEach((name, node) -> {
            if (node.byDefault().value(op)) {
                grant(effective, name, true, 0);
            }
        });
        overrides.forEach((name, value) -> grant(effective, lower(name), value, 0));
        Boolean value = effective.get(wanted);
        if (value != null) {
            return value;
        }
        Node node = nodes.get(wanted);
        return node != null ? node.byDefault().value(op) : op;
    }

    private void grant(Map<String, Boolean> effective, String name, boolean value, int depth) {
        effective.put(name, value);
        Node node = nodes.get(name);
        if (node == null || depth > 16) {
            return;
        }
        node.children().forEach((child, childValue) -> grant(effective, child, value ? childValue : !childValue, depth + 1));
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
