/*
 * Walks a player through composing mail in chat, one answer at a time, and keeps an in-progress
 * draft per player in a concurrent map. start records a draft and asks for a recipient. Each chat
 * line from a player with a draft is cancelled, reduced to plain text and passed to submit on the
 * main thread, which routes it by the draft's step: recipient, subject, body, then an amount for
 * currency mail. Message and currency drafts are sent through their access objects and finished,
 * while item drafts leave the map and go to the item draft opener. Typing cancel or quitting drops
 * the draft.
 */
package com.fenrorel.mail.compose;

import com.fenrorel.mail.config.MailSettings;
import com.fenrorel.mail.player.PlayerMessageAccess;
import com.fenrorel.mail.player.PlayerMessageResult;
import com.fenrorel.mail.send.currency.PlayerCurrencySendAccess;
import com.fenrorel.mail.send.currency.PlayerCurrencySendResult;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class MailComposePromptController implements Listener {
  private final Plugin plugin;
  private final Server server;
  private final MailSettings settings;
  private final PlayerMessageAccess messageAccess;
  private final PlayerCurrencySendAccess currencyAccess;
  private final ItemDraftOpener itemDraftOpener;
  private final Consumer<Player> completionHandler;
  /**
   * Keyed by player UUID and read by the chat handler, which may run off the main thread, so a
   * concurrent map is used. A player holds at most one draft.
   */
  private final Map<UUID, Draft> drafts = new ConcurrentHashMap<>();

  public MailComposePromptController(
      Plugin plugin,
      MailSettings settings,
      PlayerMessageAccess messageAccess,
      PlayerCurrencySendAccess currencyAccess,
      ItemDraftOpener itemDraftOpener,
      Consumer<Player> completionHandler) {
    this.plugin = Objects.requireNonNull(plugin, "plugin");
    this.server = plugin.getServer();
    this.settings = Objects.requireNonNull(settings, "settings");
    this.messageAccess = Objects.requireNonNull(messageAccess, "messageAccess");
    this.currencyAccess = Objects.requireNonNull(currencyAccess, "currencyAccess");
    this.itemDraftOpener = Objects.requireNonNull(itemDraftOpener, "itemDraftOpener");
    this.completionHandler = Objects.requireNonNull(completionHandler, "completionHandler");
  }

  public void start(Player player, MailComposeMode mode) {
    Objects.requireNonNull(player, "player");
    Objects.requireNonNull(mode, "mode");
    // The switch expression must cover every mode, so adding a mode without a permission here
    // fails to compile.
    String permission =
        switch (mode) {
          case MESSAGE -> "dratariamail.send";
          case ITEM -> "dratariamail.senditem";
          case CURRENCY -> "dratariamail.sendmoney";
        };
    if (!player.hasPermission(permission)) {
      player.sendMessage(
          Component.text("You do not have permission to send that type of mail.", NamedTextColor.RED));
      return;
    }
    // A new draft replaces any unfinished one for the same player and starts again at the
    // recipient step.
    drafts.put(player.getUniqueId(), new Draft(mode));
    // The menu is closed so the player can type the answer in chat.
    player.closeInventory();
    prompt(player, "Type the recipient player name in chat, or type cancel.");
  }

  /**
   * Null-safe, and true from start until finish, cancel, quit or the hand-off of an item draft.
   */
  public boolean hasActivePrompt(UUID playerId) {
    return playerId != null && drafts.containsKey(playerId);
  }

  public void cancel(Player player) {
    if (player == null) {
      return;
    }
    // Only an existing draft triggers the message and the completion handler, so a second cancel
    // does nothing.
    if (drafts.remove(player.getUniqueId()) != null) {
      player.sendMessage(Component.text("Mail composition cancelled.", NamedTextColor.YELLOW));
      completionHandler.accept(player);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onChat(AsyncChatEvent event) {
    Player player = event.getPlayer();
    // Players without a draft chat normally. submit checks again because the draft may end before
    // the scheduled task runs.
    if (!drafts.containsKey(player.getUniqueId())) {
      return;
    }
    // The answer is kept out of public chat.
    event.setCancelled(true);
    String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
    // Draft changes, lookups and sends all run on the main thread through runTask.
    server.getScheduler().runTask(plugin, () -> submit(player, input));
  }

  /**
   * MONITOR priority removes the draft after other quit handlers have run, and no completion
   * callback fires for a player who left.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    drafts.remove(event.getPlayer().getUniqueId());
  }

  void submit(Player player, String rawInput) {
    Objects.requireNonNull(player, "player");
    Draft draft = drafts.get(player.getUniqueId());
    if (draft == null) {
      return;
    }
    // Trimmed again because submit can also be called without onChat, and null input counts as
    // empty.
    String input = rawInput == null ? "" : rawInput.trim();
    // The match ignores case, so CANCEL works too, and the word cancel can never be used as a
    // subject or body.
    if (input.equalsIgnoreCase("cancel")) {
      cancel(player);
      return;
    }
    switch (draft.step) {
      case RECIPIENT -> acceptRecipient(player, draft, input);
      case SUBJECT -> acceptSubject(player, draft, input);
      case BODY -> acceptBody(player, draft, input);
      case AMOUNT -> acceptAmount(player, draft, input);
    }
  }

  private void acceptRecipient(Player player, Draft draft, String input) {
    if (input.isBlank()) {
      prompt(player, "Recipient name cannot be blank.");
      return;
    }
    // Only the server's cache is asked, so an unknown name never waits on a remote profile lookup
    // on the main thread. A name not cached, or one with no play history, is rejected.
    OfflinePlayer recipient = server.getOfflinePlayerIfCached(input);
    // Reads as: reject when null, or when the player is neither online nor has played before. An
    // online player is accepted even without play history.
    if (recipient == null || !recipient.isOnline() && !recipient.hasPlayedBefore()) {
      prompt(player, "That player is not known to this server. Type another name or cancel.");
      return;
    }
    draft.recipientId = recipient.getUniqueId();
    String resolved = recipient.getName();
    // The profile's own name is stored, and the typed text is used only when the profile has none.
    draft.recipientName = resolved == null || resolved.isBlank() ? input : resolved;
    draft.step = Step.SUBJECT;
    prompt(player, "Type the mail subject (max " + settings.maxSubjectLength() + " characters), or cancel.");
  }

  private void acceptSubject(Player player, Draft draft, String input) {
    // Length is counted in UTF-16 chars, so with a maximum of 32 a 32-char subject passes, while
    // 33 re-prompts and stays on this step.
    if (input.isBlank() || input.length() > settings.maxSubjectLength()) {
      prompt(player, "Subject must be 1-" + settings.maxSubjectLength() + " characters.");
      return;
    }
    draft.subject = input;
    draft.step = Step.BODY;
    prompt(
        player,
        "Type the message body (max "
            + settings.maxBodyLength()
            + " characters). Type - for no body, or cancel.");
  }

  private void acceptBody(Player player, Draft draft, String input) {
    // A lone dash gives an empty body, and so does input that was only spaces, since it was
    // trimmed. Unlike the subject, an empty body is accepted.
    String body = input.equals("-") ? "" : input;
    if (body.length() > settings.maxBodyLength()) {
      prompt(player, "Body must be at most " + settings.maxBodyLength() + " characters.");
      return;
    }
    draft.body = body;
    switch (draft.mode) {
      case MESSAGE -> sendMessage(player, draft);
      case ITEM -> {
        // Item drafts leave the map before the opener runs, so later chat is no longer intercepted
        // and the completion handler is not called here.
        drafts.remove(player.getUniqueId());
        itemDraftOpener.open(
            player,
            new MailItemComposeDraft(draft.recipientId, draft.recipientName, draft.subject, draft.body));
      }
      case CURRENCY -> {
        draft.step = Step.AMOUNT;
        prompt(
            player,
            "Type the amount to attach ("
                + settings.minCurrencyAttachmentAmount()
                + "-"
                + settings.maxCurrencyAttachmentAmount()
                + "), or cancel.");
      }
    }
  }

  private void acceptAmount(Player player, Draft draft, String input) {
    final double amount;
    try {
      // Commas are stripped as thousands separators, so "1,500.5" parses as 1500.5. parseDouble
      // also accepts forms such as "1e3" and "NaN".
      amount = Double.parseDouble(input.replace(",", ""));
    } catch (NumberFormatException exception) {
      prompt(player, "Enter a valid currency amount.");
      return;
    }
    // NaN and infinities are rejected first because NaN compares false against both bounds and
    // would otherwise pass.
    if (!Double.isFinite(amount)
        || amount < settings.minCurrencyAttachmentAmount()
        || amount > settings.maxCurrencyAttachmentAmount()) {
      prompt(
          player,
          "Amount must be between "
              + settings.minCurrencyAttachmentAmount()
              + " and "
              + settings.maxCurrencyAttachmentAmount()
              + ".");
      return;
    }
    // The lookup is by UUID because the recipient was already checked when the name was typed.
    OfflinePlayer recipient = server.getOfflinePlayer(draft.recipientId);
    PlayerCurrencySendResult result =
        currencyAccess.send(
            player,
            recipient,
            draft.subject,
            draft.body,
            settings.currencyId(),
            amount);
    // A failure with RECOVERY_REQUIRED status is shown in red, and any other failure in yellow.
    finish(
        player,
        result.sent(),
        result.message(),
        result.status() == PlayerCurrencySendResult.Status.RECOVERY_REQUIRED);
  }

  private void sendMessage(Player player, Draft draft) {
    OfflinePlayer recipient = server.getOfflinePlayer(draft.recipientId);
    PlayerMessageResult result = messageAccess.send(player, recipient, draft.subject, draft.body);
    // Unlike currency mail, a successful message gets its own line naming the recipient instead of
    // the result message.
    finish(
        player,
        result.sent(),
        result.sent() ? "Mail sent to " + draft.recipientName + "." : result.message(),
        false);
  }

  private void finish(
      Player player, boolean success, String message, boolean recoveryRequired) {
    // The draft is removed whether or not the send succeeded, so after a failure the player must
    // start over.
    drafts.remove(player.getUniqueId());
    player.sendMessage(
        Component.text(
            message == null || message.isBlank()
                ? success ? "Mail sent." : "Mail could not be sent."
                : message,
            success ? NamedTextColor.GREEN : recoveryRequired ? NamedTextColor.RED : NamedTextColor.YELLOW));
    completionHandler.accept(player);
  }

  private static void prompt(Player player, String message) {
    player.sendMessage(Component.text(message, NamedTextColor.AQUA));
  }

  @FunctionalInterface
  public interface ItemDraftOpener {
    void open(Player player, MailItemComposeDraft draft);
  }

  /**
   * The order in which answers are asked for, and only currency drafts reach AMOUNT.
   */
  private enum Step {
    RECIPIENT,
    SUBJECT,
    BODY,
    AMOUNT
  }

  private static final class Draft {
    private final MailComposeMode mode;
    private Step step = Step.RECIPIENT;
    private UUID recipientId;
    private String recipientName;
    private String subject;
    /**
     * Starts empty so a draft always has a non-null body.
     */
    private String body = "";

    private Draft(MailComposeMode mode) {
      this.mode = mode;
    }
  }
}
