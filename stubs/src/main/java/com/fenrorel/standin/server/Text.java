// Stand-in for the Paper server: how chat components and items are shown as plain console text.
package com.fenrorel.standin.server;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import java.util.List;

/** Plain text of components (with the commands of their clicks) and one-line item descriptions. */
public final class Text {
    private Text() {
    }

    public static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** The plain text followed by ` {click: <command>}` for every run or suggest command in the tree. */
    public static String withClicks(Component component) {
        StringBuilder line = new StringBuilder(plain(component));
        appendClicks(component, line);
        return line.toString();
    }

    private static void appendClicks(Component component, StringBuilder line) {
        if (component == null) {
            return;
        }
        ClickEvent click = component.clickEvent();
        if (click != null && (click.action() == ClickEvent.Action.RUN_COMMAND
                || click.action() == ClickEvent.Action.SUGGEST_COMMAND)) {
            line.append(" {click: ").append(click.value()).append('}');
        }
        for (Component child : component.children()) {
            appendClicks(child, line);
        }
    }

    public static boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    /** `<MATERIAL> x<amount> "<name>" | <lore line> | <lore line>`. */
    public static String describe(ItemStack item) {
        StringBuilder line = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null) {
            if (meta.displayName() != null) {
                line.append(" \"").append(plain(meta.displayName())).append('"');
            }
            List<Component> lore = meta.lore();
            if (lore != null) {
                for (Component loreLine : lore) {
                    line.append(" | ").append(plain(loreLine));
                }
            }
        }
        return line.toString();
    }
}
