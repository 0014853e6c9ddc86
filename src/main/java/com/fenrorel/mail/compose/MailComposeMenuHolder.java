/*
 * Ties a compose-menu inventory to the player it was opened for, so click handlers can recognise
 * the menu by its holder and check who clicked.
 */
package com.fenrorel.mail.compose;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class MailComposeMenuHolder implements InventoryHolder {
  private final UUID playerId;
  private Inventory inventory;

  MailComposeMenuHolder(UUID playerId) {
    this.playerId = Objects.requireNonNull(playerId, "playerId");
  }

  UUID playerId() {
    return playerId;
  }

  /**
   * This must be called before getInventory, because the holder has to exist before the inventory
   * that stores it is created.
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
