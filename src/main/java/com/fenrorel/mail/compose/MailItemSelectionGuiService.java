/*
 * Shows a 54-slot chest menu that mirrors the player's 36 storage slots so they can pick item
 * stacks to attach to a composed mail draft, then passes the chosen slots to the item send access.
 * open builds a holder tied to one player and draft, and render redraws the whole menu from the
 * holder's selected-slot set. The click listener sends storage clicks to toggle and routes the
 * cancel and confirm buttons. The selected-slot set holds slot indexes, not items, so confirm
 * re-reads the live inventory before sending, and the completion handler runs whenever the flow
 * ends.
 */
package com.fenrorel.mail.compose;

import com.fenrorel.mail.config.MailSettings;
import com.fenrorel.mail.send.item.ItemSendSelection;
import com.fenrorel.mail.send.item.PlayerItemSendAccess;
import com.fenrorel.mail.send.item.PlayerItemSendResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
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

public final class MailItemSelectionGuiService implements Listener {
    static final int SIZE = 54;

    /**
     * The top four rows mirror storage-content indexes 0 to 35 one to one, so a menu slot number
     * is used directly as the player's storage index.
     */
    private static final int STORAGE_SLOTS = 36;
    /**
     * The three controls sit in the bottom row of the 54-slot menu, leaving slots 36 to 44 and the
     * other bottom slots blank.
     */
    private static final int SLOT_CANCEL = 45;
    private static final int SLOT_CONFIRM = 49;
    private static final int SLOT_INFO = 53;

    private final Plugin plugin;
    private final MailSettings settings;
    private final PlayerItemSendAccess itemAccess;
    /**
     * Called with the player after the menu has been closed on cancel, on a successful send, or
     * when a send reports that recovery is required.
     */
    private final Consumer<Player> completionHandler;

    public MailItemSelectionGuiService(
        Plugin plugin,
        MailSettings settings,
        PlayerItemSendAccess itemAccess,
        Consumer<Player> completionHandler
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.itemAccess = Objects.requireNonNull(itemAccess, "itemAccess");
        this.completionHandler = Objects.requireNonNull(completionHandler, "completionHandler");
    }

    public void open(Player player, MailItemComposeDraft draft) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(draft, "draft");
        // The holder must exist before the inventory because createInventory takes it as owner, so
        // the inventory is attached to it afterwards; rendering before openInventory means the
        // first view is already filled.
        MailItemSelectionGuiHolder holder = new MailItemSelectionGuiHolder(player.getUniqueId(), draft);
        Inventory inventory = Bukkit.createInventory(
            holder,
            SIZE,
            Component.text("Select Mail Items", NamedTextColor.GOLD)
        );
        holder.attach(inventory);
        render(player, holder);
        player.openInventory(inventory);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onClick(InventoryClickEvent event) {
        // The holder type identifies this menu; every click while it is the top inventory is
        // cancelled, including clicks in the player's own inventory below, so nothing can be
        // moved.
        if (!(event.getView().getTopInventory().getHolder() instanceof MailItemSelectionGuiHolder holder)) return;
        event.setCancelled(true);
        // Only the player the holder was created for can act on it.
        if (!(event.getWhoClicked() instanceof Player player) || !holder.playerId().equals(player.getUniqueId())) return;
        int slot = event.getRawSlot();
        // Raw slots past the top inventory belong to the player's inventory, so a raw slot of 60
        // is ignored, as are negative slots from clicks outside the window.
        if (slot < 0 || slot >= event.getView().getTopInventory().getSize()) return;

        if (slot >= 0 && slot < STORAGE_SLOTS) {
            toggle(player, holder, slot);
            return;
        }
        if (slot == SLOT_CANCEL) {
            player.closeInventory();
            completionHandler.accept(player);
            return;
        }
        if (slot == SLOT_CONFIRM) {
            confirm(player, holder);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof MailItemSelectionGuiHolder) {
            event.setCancelled(true);
        }
    }

    private void toggle(Player player, MailItemSelectionGuiHolder holder, int slot) {
        ItemStack[] storage = player.getInventory().getStorageContents();
        // Guards against a storage array shorter than the 36 mirrored slots.
        if (slot >= storage.length) return;

        ItemStack current = storage[slot];
        // Clicking a slot that is now empty drops any stale selection for it and redraws, so a
        // stack moved away since the last render cannot stay selected.
        if (current == null || current.getType().isAir() || current.getAmount() <= 0) {
            holder.selectedSlots().remove(slot);
            render(player, holder);
            return;
        }

        if (holder.selectedSlots().contains(slot)) {
            holder.selectedSlots().remove(slot);
        } else {
            // The limit only applies when adding; with a limit of 3 and three stacks selected, a
            // fourth click only sends the message and leaves the set and menu unchanged.
            if (holder.selectedSlots().size() >= settings.maxItemAttachmentsPerMail()) {
                player.sendMessage(Component.text(
                    "You can attach at most " + settings.maxItemAttachmentsPerMail() + " item stacks.",
                    NamedTextColor.YELLOW
                ));
                return;
            }
            holder.selectedSlots().add(slot);
        }
        render(player, holder);
    }

    private void confirm(Player player, MailItemSelectionGuiHolder holder) {
        if (holder.selectedSlots().isEmpty()) {
            player.sendMessage(Component.text("Select at least one item stack.", NamedTextColor.YELLOW));
            return;
        }

        ItemStack[] storage = player.getInventory().getStorageContents();
        // Slots are sent in ascending order, and each is re-read from current storage; slots that
        // are out of range or now empty are dropped.
        List<ItemSendSelection> selections = holder.selectedSlots().stream()
            .sorted(Comparator.naturalOrder())
            .filter(slot -> slot < storage.length)
            .map(slot -> {
                ItemStack current = storage[slot];
                if (current == null || current.getType().isAir() || current.getAmount() <= 0) return null;
                return new ItemSendSelection(slot, current);
            })
            .filter(Objects::nonNull)
            .toList();

        // A count mismatch means at least one selected slot emptied since it was picked; for slots
        // {2, 5, 9} with slot 5 emptied, two selections against three slots clears everything
        // instead of sending part of the selection.
        if (selections.size() != holder.selectedSlots().size()) {
            player.sendMessage(Component.text(
                "One of the selected stacks changed. Review your selections.",
                NamedTextColor.YELLOW
            ));
            holder.selectedSlots().clear();
            render(player, holder);
            return;
        }

        MailItemComposeDraft draft = holder.draft();
        OfflinePlayer recipient = plugin.getServer().getOfflinePlayer(draft.recipientId());
        PlayerItemSendResult result = itemAccess.send(
            player,
            recipient,
            draft.subject(),
            draft.body(),
            selections
        );

        // Green for a send, red when recovery is required, yellow for any other failure, which
        // shows the result's own message.
        player.sendMessage(Component.text(
            result.sent() ? "Item mail sent to " + draft.recipientName() + "." : result.message(),
            result.sent()
                ? NamedTextColor.GREEN
                : result.status() == PlayerItemSendResult.Status.RECOVERY_REQUIRED
                ? NamedTextColor.RED
                : NamedTextColor.YELLOW
        ));

        // On other failures the menu stays open and is redrawn with the selection kept so the
        // player can adjust it.
        if (result.sent() || result.status() == PlayerItemSendResult.Status.RECOVERY_REQUIRED) {
            player.closeInventory();
            completionHandler.accept(player);
        } else {
            render(player, holder);
        }
    }

    /**
     * Clears the whole menu and rebuilds it from live storage and the selected set, so it must run
     * after every state change; empty storage slots stay blank.
     */
    private void render(Player player, MailItemSelectionGuiHolder holder) {
        Inventory menu = holder.getInventory();
        menu.clear();
        ItemStack[] storage = player.getInventory().getStorageContents();

        for (int slot = 0; slot < Math.min(STORAGE_SLOTS, storage.length); slot++) {
            if (storage[slot] != null && !storage[slot].getType().isAir()) {
                menu.setItem(slot, selectionIcon(storage[slot], holder.selectedSlots().contains(slot)));
            }
        }

        menu.setItem(SLOT_CANCEL, menuItem(
            Material.BARRIER,
            Component.text("Cancel", NamedTextColor.RED),
            List.of()
        ));
        // Shows the selection count against the configured limit, for example "Selected: 2/5".
        menu.setItem(SLOT_CONFIRM, menuItem(
            Material.CHEST,
            Component.text("Send Selected Items", NamedTextColor.GREEN),
            List.of(Component.text(
                "Selected: " + holder.selectedSlots().size() + "/" + settings.maxItemAttachmentsPerMail(),
                NamedTextColor.GRAY
            ))
        ));
        menu.setItem(SLOT_INFO, menuItem(
            Material.PAPER,
            Component.text(holder.draft().subject(), NamedTextColor.GOLD),
            List.of(
                Component.text("To: " + holder.draft().recipientName(), NamedTextColor.GRAY),
                Component.text("Click inventory stacks above to select them.", NamedTextColor.AQUA)
            )
        ));
    }

    /**
     * Works on a clone so the player's real stack is not altered; existing lore is kept, a blank
     * separator is added only when there was lore, then the status line; without item meta the
     * clone is returned with no marker.
     */
    private static ItemStack selectionIcon(ItemStack source, boolean selected) {
        ItemStack icon = source.clone();
        ItemMeta meta = icon.getItemMeta();
        if (meta == null) return icon;
        List<Component> lore = meta.lore() == null ? new ArrayList<>() : new ArrayList<>(meta.lore());
        if (!lore.isEmpty()) lore.add(Component.empty());
        lore.add(Component.text(
            selected ? "Selected for Mail" : "Click to select",
            selected ? NamedTextColor.GREEN : NamedTextColor.YELLOW
        ));
        meta.lore(cleanLore(lore));
        icon.setItemMeta(meta);
        return icon;
    }

    private static ItemStack menuItem(Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Custom names and lore show in italics by default in the client, so italics are
            // switched off explicitly here and in cleanLore.
            meta.displayName(name.decoration(TextDecoration.ITALIC, false));
            if (lore != null && !lore.isEmpty()) meta.lore(cleanLore(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    private static List<Component> cleanLore(List<Component> lore) {
        return lore.stream()
            .map(line -> line.decoration(TextDecoration.ITALIC, false))
            .toList();
    }
}
