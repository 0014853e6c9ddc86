/*
 * Lets a player pick stacks from their inventory's storage contents in a paged Bedrock simple
 * form, then mails the picked stacks through PlayerItemSendAccess. Each time a form is shown, a
 * new Session is built from a fresh inventory scan and stored as the player's only active session.
 * Every button goes through dispatch, which runs on the main thread and acts only while that exact
 * session is still active. It then invalidates the session before running, so each form answers at
 * most one tap. Toggling, paging and a failed send all reopen the form with a new session. Cancel,
 * a successful send or a recovery-required result clear the session and hand the player to the
 * completion handler.
 */
package com.fenrorel.mail.bedrock;

import com.fenrorel.mail.compose.MailItemComposeDraft;
import com.fenrorel.mail.config.MailSettings;
import com.fenrorel.mail.send.item.ItemSendSelection;
import com.fenrorel.mail.send.item.PlayerItemSendAccess;
import com.fenrorel.mail.send.item.PlayerItemSendResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Free-form Bedrock item-stack picker for the optional BedrockGUI.
 *
 * <p>It exposes every currently selectable main inventory/hotbar stack through
 * a paginated simple form, shows its label and inventory slot, toggles
 * selections, then hands the final validated inventory selections to
 * {@link PlayerItemSendAccess}. It does not listen for item clicks and does
 * not cancel inventory events.</p>
 */
public final class MailBedrockItemSelectionFormService implements Listener {
    /**
     * Caps the item-stack buttons per page. Previous, Next, Send and Cancel are added on top, so
     * one form can carry up to twelve buttons.
     */
    private static final int PAGE_SIZE = 8;

    private final MailSettings settings;
    private final PlayerItemSendAccess itemAccess;
    private final Consumer<Player> completionHandler;
    private final Eligibility eligibility;
    private final FormSender formSender;
    private final MainThreadExecutor mainThreadExecutor;
    private final PlayerResolver playerResolver;
    private final OfflinePlayerResolver offlinePlayerResolver;
    /**
     * Maps a player UUID to the live session for their open form, keeping at most one per player.
     * Every access goes through a synchronized method, so clears from events and callbacks from
     * the scheduler work on the same map consistently.
     */
    private final Map<UUID, Session> active = new HashMap<>();

    public MailBedrockItemSelectionFormService(
            Plugin plugin,
            MailBedrockGuiBridge bridge,
            MailSettings settings,
            PlayerItemSendAccess itemAccess,
            Consumer<Player> completionHandler) {
        // Adapts the bridge and Bukkit server to the seams used by the package-private
        // constructor. Tasks are scheduled with runTask on the server scheduler, and players are
        // looked up by UUID through the server.
        this(
                settings,
                itemAccess,
                completionHandler,
                bridge::canReceiveForms,
                (player, title, body, buttons, onClose) -> {
                    // Sending reports false when the bridge has no probe result or reports
                    // BedrockGUI unavailable. Otherwise it reports true only when the adapter
                    // returns SENT.
                    MailBedrockGuiCompatibilityProbe.Result compatibility = bridge.current().orElse(null);
                    if (compatibility == null || !compatibility.available()) {
                        return false;
                    }
                    return new MailBedrockSimpleFormAdapter()
                            .send(compatibility, player, title, body, buttons, onClose)
                            == MailBedrockSimpleFormAdapter.SendResult.SENT;
                },
                task -> plugin.getServer().getScheduler().runTask(plugin, task),
                playerId -> plugin.getServer().getPlayer(playerId),
                playerId -> plugin.getServer().getOfflinePlayer(playerId));
    }

    /**
     * Takes each collaborator directly so the picker can be driven without a running server. All
     * arguments are required and rejected with a NullPointerException if null.
     */
    MailBedrockItemSelectionFormService(
            MailSettings settings,
            PlayerItemSendAccess itemAccess,
            Consumer<Player> completionHandler,
            Eligibility eligibility,
            FormSender formSender,
            MainThreadExecutor mainThreadExecutor,
            PlayerResolver playerResolver,
            OfflinePlayerResolver offlinePlayerResolver) {
        this.settings = Objects.requireNonNull(settings, "settings");
        this.itemAccess = Objects.requireNonNull(itemAccess, "itemAccess");
        this.completionHandler = Objects.requireNonNull(completionHandler, "completionHandler");
        this.eligibility = Objects.requireNonNull(eligibility, "eligibility");
        this.formSender = Objects.requireNonNull(formSender, "formSender");
        this.mainThreadExecutor = Objects.requireNonNull(mainThreadExecutor, "mainThreadExecutor");
        this.playerResolver = Objects.requireNonNull(playerResolver, "playerResolver");
        this.offlinePlayerResolver = Objects.requireNonNull(offlinePlayerResolver, "offlinePlayerResolver");
    }

    /** Opens the picker; returns true only if a form was sent. */
    public boolean open(Player player, MailItemComposeDraft draft) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(draft, "draft");
        // Requires the player to be online, hold the senditem permission and be able to receive
        // forms. When any of these fails, no session is created.
        if (!eligible(player)) {
            return false;
        }
        // A new picker starts with nothing selected on the first page.
        return openSession(player, draft, Set.of(), 1);
    }

    /**
     * Dropping every session makes any button or close callback that is still pending find no
     * active session, so those callbacks do nothing.
     */
    public synchronized void clear() {
        active.clear();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        clear(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        // Forms from BedrockGUI cannot be answered once it is disabled, so all sessions are
        // dropped.
        if ("BedrockGUI".equals(event.getPlugin().getName())) {
            clear();
        }
    }

    private boolean openSession(
            Player player,
            MailItemComposeDraft draft,
            Set<Integer> requestedSelected,
            int requestedPage) {
        // The inventory is rescanned on every open, so selections of slots that are now empty are
        // removed here, and the page is fitted to the new slot count.
        List<Integer> availableSlots = availableSlots(player);
        Set<Integer> selected = sanitizeSelections(requestedSelected, availableSlots);
        // Ceiling division with a minimum of one page. For example, 17 usable slots give (17 + 7)
        // / 8 = 3 pages, and a request for page 5 is clamped to 3. An empty inventory still gets
        // page 1 of 1.
        int totalPages = Math.max(1, (availableSlots.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        Session session = new Session(
                UUID.randomUUID(), player.getUniqueId(), draft, selected, page);
        // The session is registered before the form is sent so that its callbacks can find it. If
        // sending fails, it is removed below.
        activate(session);

        // On page 3 of 17 slots this gives from = 16 and to = 17, so one item button is shown.
        int from = Math.min(availableSlots.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(availableSlots.size(), from + PAGE_SIZE);
        List<MailBedrockSimpleFormAdapter.Button> buttons = new ArrayList<>();
        ItemStack[] storage = player.getInventory().getStorageContents();
        for (int index = from; index < to; index++) {
            int slot = availableSlots.get(index);
            ItemStack stack = storage[slot];
            buttons.add(new MailBedrockSimpleFormAdapter.Button(
                    itemLabel(slot, stack, selected.contains(slot)),
                    () -> dispatch(session, current -> toggle(current, session, slot))));
        }
        if (page > 1) {
            // Paging carries forward the selection this form was built with. openSession
            // re-sanitizes it against the inventory at the time of the tap.
            buttons.add(new MailBedrockSimpleFormAdapter.Button(
                    "Previous Page",
                    () -> dispatch(session, current -> openSession(
                            current, draft, selected, page - 1))));
        }
        if (page < totalPages) {
            buttons.add(new MailBedrockSimpleFormAdapter.Button(
                    "Next Page",
                    () -> dispatch(session, current -> openSession(
                            current, draft, selected, page + 1))));
        }
        // The send button is offered only while at least one stack is selected.
        if (!selected.isEmpty()) {
            buttons.add(new MailBedrockSimpleFormAdapter.Button(
                    "Send Selected Items",
                    () -> dispatch(session, current -> confirm(current, session))));
        }
        // Cancel ends the picker for good and hands the player back through the completion
        // handler.
        buttons.add(new MailBedrockSimpleFormAdapter.Button("Cancel", () -> dispatch(session, current -> {
            clear(current.getUniqueId());
            completionHandler.accept(current);
        })));

        String body = "To: " + draft.recipientName()
                + "\nSubject: " + draft.subject()
                + "\nSelected: " + selected.size() + "/"
                + settings.maxItemAttachmentsPerMail()
                + "\nPage: " + page + "/" + totalPages
                + (availableSlots.isEmpty()
                        ? "\n\nYour inventory has no selectable item stacks."
                        : "\n\nTap a stack to select or deselect it.");
        // Closing the form invalidates the session on the main thread. invalidate removes the
        // entry only if it is still this session, so closing an old form never removes a newer
        // one.
        boolean sent = formSender.send(player, "Select Mail Items", body, buttons,
                () -> mainThreadExecutor.execute(() -> invalidate(session)));
        if (!sent) {
            invalidate(session);
        }
        return sent;
    }

    private void toggle(Player player, Session session, int slot) {
        // Works on a mutable copy because the session's own set is immutable. Every branch ends by
        // reopening the form with the resulting selection.
        Set<Integer> next = new LinkedHashSet<>(session.selectedSlots());
        ItemStack[] storage = player.getInventory().getStorageContents();
        // A slot that is out of range or no longer holds a stack is unselected instead of toggled.
        if (slot < 0 || slot >= storage.length || !isSelectable(storage[slot])) {
            next.remove(slot);
            player.sendMessage(Component.text(
                    "That inventory stack is no longer available.",
                    NamedTextColor.YELLOW));
            openSession(player, session.draft(), next, session.page());
            return;
        }
        if (next.contains(slot)) {
            next.remove(slot);
        } else {
            // With a limit of 3 and slots {0, 4, 9} already chosen, a fourth slot is refused and
            // the form reopens with those three. Removing a selection is always allowed.
            if (next.size() >= settings.maxItemAttachmentsPerMail()) {
                player.sendMessage(Component.text(
                        "You can attach at most "
                                + settings.maxItemAttachmentsPerMail()
                                + " item stacks.",
                        NamedTextColor.YELLOW));
                openSession(player, session.draft(), next, session.page());
                return;
            }
            next.add(slot);
        }
        openSession(player, session.draft(), next, session.page());
    }

    private void confirm(Player player, Session session) {
        // Does nothing but redraw the form when the selection is empty.
        if (session.selectedSlots().isEmpty()) {
            openSession(player, session.draft(), Set.of(), session.page());
            return;
        }
        ItemStack[] storage = player.getInventory().getStorageContents();
        // Slots are read again from the current storage in ascending order, and any slot that no
        // longer holds a selectable stack is dropped as null.
        List<ItemSendSelection> selections = session.selectedSlots().stream()
                .sorted(Comparator.naturalOrder())
                .map(slot -> {
                    if (slot < 0 || slot >= storage.length || !isSelectable(storage[slot])) {
                        return null;
                    }
                    return new ItemSendSelection(slot, storage[slot]);
                })
                .filter(Objects::nonNull)
                .toList();
        // If even one selected slot has emptied, nothing is sent. The form reopens on page 1 with
        // the selection cleared.
        if (selections.size() != session.selectedSlots().size()) {
            player.sendMessage(Component.text(
                    "One of the selected stacks changed. Review your selections.",
                    NamedTextColor.YELLOW));
            openSession(player, session.draft(), Set.of(), 1);
            return;
        }
        MailItemComposeDraft draft = session.draft();
        // The recipient is looked up from the UUID stored in the draft, not from its display name.
        OfflinePlayer recipient = offlinePlayerResolver.resolve(draft.recipientId());
        PlayerItemSendResult result = itemAccess.send(
                player,
                recipient,
                draft.subject(),
                draft.body(),
                selections);
        // Green means sent. Red means recovery is required. Any other failure shows the send
        // result's own message in yellow.
        player.sendMessage(Component.text(
                result.sent()
                        ? "Item mail sent to " + draft.recipientName() + "."
                        : result.message(),
                result.sent()
                        ? NamedTextColor.GREEN
                        : result.status()
                                == PlayerItemSendResult.Status.RECOVERY_REQUIRED
                                ? NamedTextColor.RED
                                : NamedTextColor.YELLOW));
        // Both success and a recovery-required failure end the picker. Other failures reopen the
        // same page with the same selection so the player can try again.
        if (result.sent()
                || result.status() == PlayerItemSendResult.Status.RECOVERY_REQUIRED) {
            clear(player.getUniqueId());
            completionHandler.accept(player);
        } else {
            openSession(player, draft, session.selectedSlots(), session.page());
        }
    }

    /**
     * Button callbacks are always moved onto the main thread before any inventory or session work.
     * The player is resolved again by UUID there rather than kept from when the form was sent.
     */
    private void dispatch(Session session, PlayerAction action) {
        UUID playerId = session.playerId();
        mainThreadExecutor.execute(() -> {
            // Ignores taps on a form whose session was replaced, closed or cleared.
            if (!isActive(session)) {
                return;
            }
            Player player = playerResolver.resolve(playerId);
            // Going offline or losing the permission between showing the form and the tap ends the
            // picker without calling the completion handler.
            if (player == null || !player.isOnline()
                    || !player.hasPermission("dratariamail.senditem")) {
                clear(playerId);
                return;
            }
            // Invalidating first means a second tap on the same form is ignored. Any reopen done
            // by the action registers its own new session.
            invalidate(session);
            action.run(player);
        });
    }

    private boolean eligible(Player player) {
        return player.isOnline()
                && player.hasPermission("dratariamail.senditem")
                && eligibility.canReceive(player);
    }

    /**
     * Indexes follow getStorageContents, so slot numbers match the main inventory and hotbar
     * storage array.
     */
    private static List<Integer> availableSlots(Player player) {
        ItemStack[] storage = player.getInventory().getStorageContents();
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < storage.length; slot++) {
            if (isSelectable(storage[slot])) {
                slots.add(slot);
            }
        }
        return slots;
    }

    private static Set<Integer> sanitizeSelections(
            Set<Integer> requested, List<Integer> availableSlots) {
        Set<Integer> available = new LinkedHashSet<>(availableSlots);
        Set<Integer> sanitized = new LinkedHashSet<>();
        for (Integer slot : requested) {
            if (slot != null && available.contains(slot)) {
                sanitized.add(slot);
            }
        }
        // Null entries and slots that no longer hold a selectable stack are discarded, and the
        // result is an unmodifiable set.
        return Set.copyOf(sanitized);
    }

    private static boolean isSelectable(ItemStack stack) {
        // Null slots, air and stacks with an amount of zero or less are never offered or sent.
        return stack != null && !stack.getType().isAir() && stack.getAmount() > 0;
    }

    private static String itemLabel(int slot, ItemStack stack, boolean selected) {
        String prefix = selected ? "[Selected] " : "";
        // Shows the key of the material without its namespace, plus a 1-based slot. For example,
        // 64 stone in slot 0 reads "stone x64", then "Inventory slot 1".
        return prefix + stack.getType().getKey().value() + " x" + stack.getAmount()
                + "\nInventory slot " + (slot + 1);
    }

    private synchronized void activate(Session session) {
        active.put(session.playerId(), session);
    }

    private synchronized boolean isActive(Session session) {
        // Compares by identity, so only the exact session that built a form counts as active, not
        // an equal record.
        return active.get(session.playerId()) == session;
    }

    private synchronized void invalidate(Session session) {
        active.remove(session.playerId(), session);
    }

    private synchronized void clear(UUID playerId) {
        active.remove(playerId);
    }

    /**
     * A snapshot of one shown form. Reopening builds a new session instead of changing this one.
     */
    record Session(
            UUID sessionId,
            UUID playerId,
            MailItemComposeDraft draft,
            Set<Integer> selectedSlots,
            int page) {
        Session {
            Objects.requireNonNull(sessionId, "sessionId");
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(draft, "draft");
            // Stores an immutable copy so later changes to the caller's set cannot alter the
            // snapshot.
            selectedSlots = Set.copyOf(Objects.requireNonNull(selectedSlots, "selectedSlots"));
            // openSession always clamps the page to at least 1, so this check only guards other
            // callers.
            if (page < 1) {
                throw new IllegalArgumentException("page must be positive");
            }
        }
    }

    /**
     * Hides BedrockGUI's form-capability check behind a single method that can be replaced.
     */
    @FunctionalInterface
    interface Eligibility {
        boolean canReceive(Player player);
    }

    @FunctionalInterface
    interface FormSender {
        boolean send(
                Player player,
                String title,
                String body,
                List<MailBedrockSimpleFormAdapter.Button> buttons,
                Runnable onClose);
    }

    @FunctionalInterface
    interface MainThreadExecutor {
        void execute(Runnable task);
    }

    @FunctionalInterface
    interface PlayerResolver {
        Player resolve(UUID playerId);
    }

    @FunctionalInterface
    interface OfflinePlayerResolver {
        OfflinePlayer resolve(UUID playerId);
    }

    @FunctionalInterface
    private interface PlayerAction {
        void run(Player player);
    }
}
