/*
 * Holds the state of one item-selection inventory: the owning player's id, the draft being built
 * and the slots picked so far. selectedSlots returns the live set, so callers change the selection
 * in place. LinkedHashSet keeps slots in the order they were picked and ignores repeats.
 */
package com.fenrorel.mail.compose;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class MailItemSelectionGuiHolder implements InventoryHolder {
  private final UUID playerId;
  private final MailItemComposeDraft draft;
  private final Set<Integer> selectedSlots = new LinkedHashSet<>();
  private Inventory inventory;

  MailItemSelectionGuiHolder(UUID playerId, MailItemComposeDraft draft) {
    this.playerId = Objects.requireNonNull(playerId, "playerId");
    this.draft = Objects.requireNonNull(draft, "draft");
  }

  UUID playerId() {
    return playerId;
  }

  MailItemComposeDraft draft() {
    return draft;
  }

  Set<Integer> selectedSlots() {
    return selectedSlots;
  }

  /**
   * Must be called before getInventory, which otherwise throws.
   */
  void attach(Inventory inventory) {
    this.inventory = Objects.requireNonNull(inventory, "inventory");
  }

  @Override
  public Inventory getInventory() {
    if (inventory == null) {
      throw new IllegalStateException("inventory is not attached");
    }
    return inventory;
  }
}
