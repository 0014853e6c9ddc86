/*
 * Builds a three-row compose menu and handles clicks in it. The menu shows one button for each
 * mail type the player may send, plus Back and Close. Each inventory carries a
 * MailComposeMenuHolder naming its owner, and the click and drag handlers recognise the menu by
 * that holder and cancel every interaction so no item moves. An owner's click is mapped by raw
 * slot to a choice that runs on the next tick: a compose mode handed to the prompt controller, the
 * inbox opener, or closing the view.
 */
package com.fenrorel.mail.compose;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public final class MailComposeMenuService implements Listener {
  /**
   * Three rows of nine, so every slot constant below must stay within 0-26.
   */
  static final int SIZE = 27;
  /**
   * The three mode buttons sit in the middle row at columns 1, 4 and 7, so slot 10 = 9 + 1.
   */
  private static final int SLOT_MESSAGE = 10;
  private static final int SLOT_ITEM = 13;
  private static final int SLOT_CURRENCY = 16;
  /**
   * Bottom-left and bottom-right corners of the grid.
   */
  private static final int SLOT_BACK = 18;
  private static final int SLOT_CLOSE = 26;

  private final Plugin plugin;
  private final MailComposePromptController prompts;
  /**
   * Called with the player when Back is clicked, and the view it opens replaces this menu.
   */
  private final Consumer<Player> inboxOpener;

  public MailComposeMenuService(
      Plugin plugin, MailComposePromptController prompts, Consumer<Player> inboxOpener) {
    this.plugin = Objects.requireNonNull(plugin, "plugin");
    this.prompts = Objects.requireNonNull(prompts, "prompts");
    this.inboxOpener = Objects.requireNonNull(inboxOpener, "inboxOpener");
  }

  public void open(Player player) {
    // A null or offline player is ignored silently rather than rejected.
    if (player == null || !player.isOnline()) {
      return;
    }
    // The holder is created first so that createInventory can store it, and attach then completes
    // the link in the other direction.
    MailComposeMenuHolder holder = new MailComposeMenuHolder(player.getUniqueId());
    Inventory inventory =
        Bukkit.createInventory(holder, SIZE, Component.text("Compose Mail", NamedTextColor.GOLD));
    holder.attach(inventory);

    // Each permission hides only its own button, so a player with none of them still sees Back and
    // Close.
    if (player.hasPermission("dratariamail.send")) {
      inventory.setItem(
          SLOT_MESSAGE,
          item(Material.WRITABLE_BOOK, "Message Mail", "Send a message without attachments."));
    }
    if (player.hasPermission("dratariamail.senditem")) {
      inventory.setItem(
          SLOT_ITEM,
          item(Material.CHEST, "Item Mail", "Select up to the configured stack limit."));
    }
    if (player.hasPermission("dratariamail.sendmoney")) {
      inventory.setItem(
          SLOT_CURRENCY, item(Material.GOLD_INGOT, "Currency Mail", "Attach Vault currency."));
    }
    // An empty description adds no lore line.
    inventory.setItem(SLOT_BACK, item(Material.ARROW, "Back to Inbox", ""));
    inventory.setItem(SLOT_CLOSE, item(Material.BARRIER, "Close", ""));

    player.openInventory(inventory);
  }

  /**
   * Runs at HIGHEST priority and even for events that are already cancelled, so the cancel below
   * overrides any lower-priority listener.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onClick(InventoryClickEvent event) {
    // Matching on the top inventory's holder also catches clicks in the player's own inventory
    // below the menu, so shift-clicks cannot move items in.
    if (!(event.getView().getTopInventory().getHolder() instanceof MailComposeMenuHolder holder)) {
      return;
    }
    // The cancel comes before the owner check, so even a viewer who is not the owner cannot take
    // the buttons.
    event.setCancelled(true);
    if (!(event.getWhoClicked() instanceof Player player)
        || !holder.playerId().equals(player.getUniqueId())) {
      return;
    }
    // Raw slots 0-26 are the menu and the player's inventory starts at 27, so clicks down there
    // never match a button.
    int slot = event.getRawSlot();
    // The buttons close or replace this menu, so they act on the next tick, outside the click, and
    // only while the player is still online.
    plugin.getServer().getScheduler().runTask(plugin, () -> {
      if (!player.isOnline()) {
        return;
      }
      // The permission is checked again when the task runs, because the button only shows it was
      // held when the menu opened.
      if (slot == SLOT_MESSAGE && player.hasPermission("dratariamail.send")) {
        prompts.start(player, MailComposeMode.MESSAGE);
      } else if (slot == SLOT_ITEM && player.hasPermission("dratariamail.senditem")) {
        prompts.start(player, MailComposeMode.ITEM);
      } else if (slot == SLOT_CURRENCY && player.hasPermission("dratariamail.sendmoney")) {
        prompts.start(player, MailComposeMode.CURRENCY);
      } else if (slot == SLOT_BACK) {
        inboxOpener.accept(player);
      } else if (slot == SLOT_CLOSE) {
        player.closeInventory();
      }
    });
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onDrag(InventoryDragEvent event) {
    if (event.getView().getTopInventory().getHolder() instanceof MailComposeMenuHolder) {
      event.setCancelled(true);
    }
  }

  /**
   * Italic is switched off explicitly because the client otherwise draws custom item names and
   * lore in italics.
   */
  private static ItemStack item(Material material, String name, String description) {
    ItemStack item = new ItemStack(material);
    ItemMeta meta = item.getItemMeta();
    // When getItemMeta returns null, the item is returned without a name or lore.
    if (meta != null) {
      meta.displayName(
          Component.text(name, NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false));
      if (!description.isBlank()) {
        meta.lore(
            List.of(
                Component.text(description, NamedTextColor.GRAY)
                    .decoration(TextDecoration.ITALIC, false)));
      }
      item.setItemMeta(meta);
    }
    return item;
  }
}
