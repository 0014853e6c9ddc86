/*
 * Tags a Java mail GUI inventory with its player, screen, page numbers, and slot-to-UUID maps, so
 * a click on a slot can be traced back to a mail or an attachment. The inbox and detail factories
 * each leave the other screen's map empty. After construction, the inventory must be attached
 * exactly once before getInventory is called. Each holder gets its own random session id.
 */
package com.fenrorel.mail.gui;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class MailJavaGuiHolder implements InventoryHolder {

    /**
     * The id is random per holder, so two holders for the same player and screen still differ.
     */
    private final UUID sessionId = UUID.randomUUID();
    private final UUID playerId;
    private final Screen screen;
    private final int inboxPage;
    private final int attachmentPage;
    private final UUID mailId;
    private final Map<Integer, UUID> mailTargets;
    private final Map<Integer, UUID> attachmentTargets;
    private Inventory inventory;

    private MailJavaGuiHolder(
            UUID playerId,
            Screen screen,
            int inboxPage,
            int attachmentPage,
            UUID mailId,
            Map<Integer, UUID> mailTargets,
            Map<Integer, UUID> attachmentTargets
    ) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.screen = Objects.requireNonNull(screen, "screen");
        // Both pages are clamped to at least 1, so a stored page of 0 or less never survives.
        this.inboxPage = Math.max(1, inboxPage);
        this.attachmentPage = Math.max(1, attachmentPage);
        this.mailId = mailId;
        // Map.copyOf takes an unmodifiable snapshot, so later changes to the caller's map do not
        // affect slot lookups. Null keys or values make it throw.
        this.mailTargets = Map.copyOf(Objects.requireNonNull(mailTargets, "mailTargets"));
        this.attachmentTargets = Map.copyOf(Objects.requireNonNull(attachmentTargets, "attachmentTargets"));
        // Only the detail screen needs a mail; an inbox holder always has a null mailId.
        if (screen == Screen.DETAIL && mailId == null) {
            throw new IllegalArgumentException("detail screen requires mailId");
        }
    }

    public static MailJavaGuiHolder inbox(
            UUID playerId,
            int page,
            Map<Integer, UUID> mailTargets
    ) {
        // An inbox holder fixes the attachment page at 1 and has no attachment targets.
        return new MailJavaGuiHolder(
                playerId,
                Screen.INBOX,
                page,
                1,
                null,
                mailTargets,
                Map.of()
        );
    }

    public static MailJavaGuiHolder detail(
            UUID playerId,
            UUID mailId,
            int inboxPage,
            int attachmentPage,
            Map<Integer, UUID> attachmentTargets
    ) {
        // The null check here fails before construction, with the same effect as the constructor's
        // detail check.
        return new MailJavaGuiHolder(
                playerId,
                Screen.DETAIL,
                inboxPage,
                attachmentPage,
                Objects.requireNonNull(mailId, "mailId"),
                Map.of(),
                attachmentTargets
        );
    }

    public UUID sessionId() {
        return this.sessionId;
    }

    public UUID playerId() {
        return this.playerId;
    }

    public Screen screen() {
        return this.screen;
    }

    public int inboxPage() {
        return this.inboxPage;
    }

    public int attachmentPage() {
        return this.attachmentPage;
    }

    public Optional<UUID> mailId() {
        return Optional.ofNullable(this.mailId);
    }

    /**
     * A slot with no mapped mail yields an empty Optional rather than null.
     */
    public Optional<UUID> mailTargetAt(int slot) {
        return Optional.ofNullable(this.mailTargets.get(slot));
    }

    public Optional<UUID> attachmentTargetAt(int slot) {
        return Optional.ofNullable(this.attachmentTargets.get(slot));
    }

    /**
     * A null expected id returns false, since UUID.equals(null) is false.
     */
    public boolean belongsTo(UUID expectedPlayerId) {
        return this.playerId.equals(expectedPlayerId);
    }

    public void attach(Inventory inventory) {
        Objects.requireNonNull(inventory, "inventory");
        // A second attach throws, so each holder is bound to exactly one inventory.
        if (this.inventory != null) {
            throw new IllegalStateException("GUI holder inventory is already attached");
        }
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        // Calling this before attach throws rather than returning null.
        if (this.inventory == null) {
            throw new IllegalStateException("GUI holder inventory has not been attached");
        }
        return this.inventory;
    }

    public enum Screen {
        INBOX,
        DETAIL
    }
}
