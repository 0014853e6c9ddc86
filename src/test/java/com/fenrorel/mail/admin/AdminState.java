/*
 * Builds a fixed mail.yml for the admin tests and then starts a server on it; start calls write
 * before it opens the ConsoleFixture, because the server reads the file while starting. write
 * takes one clock reading and builds messages, attachments, item-send, currency-send and claim
 * journals through their own factories and transitions. It encodes them with MailSnapshotCodec,
 * adds one malformed message entry and writes the file. The id constants fix each record's UUID so
 * tests can name it, and shows is the shared output assertion.
 */
package com.fenrorel.mail.admin;

import com.fenrorel.mail.ConsoleFixture;
import com.fenrorel.mail.claim.AttachmentClaimJournal;
import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.SenderIdentity;
import com.fenrorel.mail.domain.attachment.AttachmentClaimState;
import com.fenrorel.mail.domain.attachment.AttachmentType;
import com.fenrorel.mail.domain.attachment.CurrencyAttachment;
import com.fenrorel.mail.domain.attachment.ItemAttachment;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.persistence.MailSnapshot;
import com.fenrorel.mail.persistence.MailSnapshotCodec;
import com.fenrorel.mail.send.currency.CurrencySendJournal;
import com.fenrorel.mail.send.item.ItemSendJournal;
import com.fenrorel.mail.send.item.ItemSendSelection;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

import static com.fenrorel.mail.claim.AttachmentClaimJournal.State.ATTACHMENT_COMMITTED;
import static com.fenrorel.mail.claim.AttachmentClaimJournal.State.INSERTION_APPLIED;
import static com.fenrorel.mail.claim.AttachmentClaimJournal.State.INSERTION_IN_PROGRESS;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mail.yml an operator meets after incidents, built with the plugin's own domain code and
 * codec and written before the server starts. All mail goes to Alice.
 */
final class AdminState {
    /**
     * Name-based UUIDs of "OfflinePlayer:" plus the name, the scheme an offline-mode server uses
     * for player UUIDs, so that /mailadmin mailbox Alice resolves to ALICE.
     */
    static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
    static final UUID BOB = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
    /** System mail with 50 coins, still available. */
    static final UUID WELCOME = id(1), WELCOME_COINS = id(2);
    /** Active player mail past its expiry, and tombstoned mail past its expiry. */
    static final UUID LATE = id(3), GONE = id(4);
    /** System mail whose 3 diamonds hang in a claim in RECOVERY_REQUIRED. */
    static final UUID STUCK = id(5), STUCK_DIAMONDS = id(6), STUCK_CLAIM = id(7);
    /** Item send in RECOVERY_REQUIRED; its mail and attachment do not exist yet. */
    static final UUID ITEM_SEND = id(8), ITEM_SEND_MAIL = id(9);
    /** Currency send of 25 coins in RECOVERY_REQUIRED; its mail does not exist yet. */
    static final UUID COIN_SEND = id(10), COIN_SEND_MAIL = id(11);
    /** Item send and its claim, both COMPLETED 60 days ago. */
    static final UUID OLD_SEND = id(12), OLD_MAIL = id(13), OLD_EMERALDS = id(14), OLD_CLAIM = id(15);
    /** Currency send COMPLETED yesterday. */
    static final UUID NEW_SEND = id(16), NEW_MAIL = id(17), NEW_COINS = id(18);

    private AdminState() {
    }

    /** Writes the state, then starts the server on it. */
    static ConsoleFixture start(Path workDir) throws Exception {
        write(workDir);
        return new ConsoleFixture(workDir);
    }

    static void write(Path workDir) throws Exception {
        // One clock reading keeps every stamp consistent. Completed journals stamped with old, 60
        // days back, fall outside the cleanup retention, while recent, one day back, stays inside
        // it. recent is also the expiry of LATE and GONE, so both are already past expiry.
        Instant now = Instant.now();
        Instant old = now.minus(60, ChronoUnit.DAYS);
        Instant recent = now.minus(1, ChronoUnit.DAYS);
        SenderIdentity server = SenderIdentity.system("Server");
        SenderIdentity bob = SenderIdentity.player(BOB, "Bob");
        Map<UUID, MailMessage> messages = byId(MailMessage::mailId,
                mail(WELCOME, server, "Welcome", recent, now.plus(30, ChronoUnit.DAYS), WELCOME_COINS),
                mail(LATE, bob, "Late", old, recent),
                mail(GONE, bob, "Gone", old, recent).tombstone(old),
                mail(STUCK, server, "Diamonds", recent, null, STUCK_DIAMONDS),
                mail(OLD_MAIL, bob, "Emeralds", old, null, OLD_EMERALDS),
                mail(NEW_MAIL, bob, "Gift", recent, null, NEW_COINS));
        // Both currency attachments stay AVAILABLE, the emeralds are CLAIMED to match the
        // completed OLD_CLAIM, and the diamonds sit in RECOVERY_REQUIRED, giving 2 available, 1
        // claimed, 1 recovery.
        Map<UUID, MailAttachment> attachments = byId(MailAttachment::attachmentId,
                CurrencyAttachment.available(WELCOME_COINS, WELCOME, ALICE, "coins", 50, recent),
                ItemAttachment.available(STUCK_DIAMONDS, STUCK, ALICE, new ItemStack(Material.DIAMOND, 3), recent)
                        .withClaimState(AttachmentClaimState.RECOVERY_REQUIRED, recent, "insertion was interrupted"),
                ItemAttachment.available(OLD_EMERALDS, OLD_MAIL, ALICE, new ItemStack(Material.EMERALD, 2), old)
                        .withClaimState(AttachmentClaimState.CLAIMED, old, null),
                CurrencyAttachment.available(NEW_COINS, NEW_MAIL, ALICE, "coins", 10, recent));
        // ITEM_SEND stops in REMOVAL_IN_PROGRESS and moves to recovery, while its mail and its
        // attachment id(19) have no records here; resolving it as applied creates them. OLD_SEND
        // reaches COMPLETED at old, so cleanup removes it.
        Map<UUID, ItemSendJournal> itemSends = byId(ItemSendJournal::journalId,
                itemSend(ITEM_SEND, ITEM_SEND_MAIL, id(19), Material.GOLD_INGOT, recent)
                        .transition(ItemSendJournal.State.REMOVAL_IN_PROGRESS, recent, null)
                        .recoveryRequired(recent, "restarted while removing items"),
                itemSend(OLD_SEND, OLD_MAIL, OLD_EMERALDS, Material.EMERALD, old)
                        .transition(ItemSendJournal.State.REMOVAL_IN_PROGRESS, old, null)
                        .transition(ItemSendJournal.State.ITEM_REMOVED, old, null)
                        .transition(ItemSendJournal.State.MAIL_COMMITTED, old, null)
                        .transition(ItemSendJournal.State.COMPLETED, old, null));
        // COIN_SEND is cut off during withdrawal, with its mail and attachment id(20) absent.
        // NEW_SEND completes at recent, so cleanup keeps it and a resolve on it is refused.
        Map<UUID, CurrencySendJournal> coinSends = byId(CurrencySendJournal::journalId,
                coinSend(COIN_SEND, COIN_SEND_MAIL, id(20), 25, recent)
                        .transition(CurrencySendJournal.State.WITHDRAW_IN_PROGRESS, recent, null)
                        .recoveryRequired(recent, "restarted while withdrawing"),
                coinSend(NEW_SEND, NEW_MAIL, NEW_COINS, 10, recent)
                        .transition(CurrencySendJournal.State.WITHDRAW_IN_PROGRESS, recent, null)
                        .transition(CurrencySendJournal.State.WITHDRAW_APPLIED, recent, null)
                        .transition(CurrencySendJournal.State.MAIL_COMMITTED, recent, null)
                        .transition(CurrencySendJournal.State.COMPLETED, recent, null));
        // STUCK_CLAIM is what blocks Alice from claiming the diamonds until it is resolved;
        // OLD_CLAIM completed at old and is removed by cleanup.
        Map<UUID, AttachmentClaimJournal> claims = byId(AttachmentClaimJournal::journalId,
                AttachmentClaimJournal.prepared(STUCK_CLAIM, STUCK_DIAMONDS, STUCK, ALICE, AttachmentType.ITEM, recent)
                        .transition(INSERTION_IN_PROGRESS, recent, null)
                        .recoveryRequired(recent, "insertion was interrupted"),
                AttachmentClaimJournal.prepared(OLD_CLAIM, OLD_EMERALDS, OLD_MAIL, ALICE, AttachmentType.ITEM, old)
                        .transition(INSERTION_IN_PROGRESS, old, null)
                        .transition(INSERTION_APPLIED, old, null)
                        .transition(ATTACHMENT_COMMITTED, old, null)
                        .transition(AttachmentClaimJournal.State.COMPLETED, old, null));
        // The encoded text is parsed back into a YamlConfiguration so that a key the codec would
        // never write can be set next to the valid records. List.of() fills the snapshot's third
        // component, which this state leaves empty.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(new MailSnapshotCodec().encode(
                new MailSnapshot(messages, attachments, List.of(), itemSends, coinSends, claims)));
        // One broken entry, which the plugin quarantines when it loads the file.
        yaml.set("messages.not-a-uuid.subject", "Broken");
        Path file = workDir.resolve("plugins/DratariaMail/mail.yml");
        // writeString needs the parent directory to exist first.
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml.saveToString());
    }

    /** Asserts that the output shows every text, with the output as the failure message. */
    static void shows(String out, String... texts) {
        // Each text is checked in turn, and the first one missing fails the test; the supplier
        // builds the long message only when the assertion fails.
        for (String text : texts) {
            assertTrue(out.contains(text), () -> "no '" + text + "' in:\n" + out);
        }
    }

    private static MailMessage mail(UUID id, SenderIdentity from, String subject, Instant at, Instant expires,
                                    UUID... attachments) {
        // Every mail goes to ALICE with an empty body and an empty map; the varargs ids become the
        // attachment list, which is empty when no ids are passed.
        return MailMessage.create(id, ALICE, from, subject, "", at, expires, List.of(attachments), Map.of());
    }

    private static ItemSendJournal itemSend(UUID journal, UUID mail, UUID attachment, Material type, Instant at) {
        // One selection of two of the given material from inventory slot 0, sent by Bob to ALICE
        // and bound to one mail and one attachment id.
        return ItemSendJournal.prepared(journal, BOB, "Bob", ALICE, "Items", "",
                List.of(new ItemSendSelection(0, new ItemStack(type, 2))), mail, List.of(attachment), null, at);
    }

    private static CurrencySendJournal coinSend(UUID journal, UUID mail, UUID attachment, double amount, Instant at) {
        return CurrencySendJournal.prepared(journal, BOB, "Bob", ALICE, "Coins", "", "coins", amount,
                mail, attachment, null, at);
    }

    @SafeVarargs
    private static <T> Map<UUID, T> byId(Function<T, UUID> id, T... values) {
        // LinkedHashMap keeps the argument order; a repeated id would overwrite the earlier value.
        Map<UUID, T> map = new LinkedHashMap<>();
        Stream.of(values).forEach(value -> map.put(id.apply(value), value));
        return map;
    }

    private static UUID id(int n) {
        // The high bits are zero and the low bits are n, so id(1) prints as
        // 00000000-0000-0000-0000-000000000001 and each n gives a distinct UUID.
        return new UUID(0, n);
    }
}
