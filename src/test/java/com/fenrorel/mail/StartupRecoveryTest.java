package com.fenrorel.mail;

import com.fenrorel.mail.claim.AttachmentClaimJournal;
import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.SenderIdentity;
import com.fenrorel.mail.domain.attachment.AttachmentType;
import com.fenrorel.mail.domain.attachment.CurrencyAttachment;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.persistence.MailSnapshot;
import com.fenrorel.mail.persistence.YamlMailRepository;
import com.fenrorel.mail.send.currency.CurrencySendJournal;
import com.fenrorel.mail.send.item.ItemSendJournal;
import com.fenrorel.mail.send.item.ItemSendSelection;
import com.fenrorel.standin.server.StandInServer;

import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.fenrorel.mail.claim.AttachmentClaimJournal.State.ATTACHMENT_COMMITTED;
import static com.fenrorel.mail.claim.AttachmentClaimJournal.State.DEPOSIT_APPLIED;
import static com.fenrorel.mail.claim.AttachmentClaimJournal.State.DEPOSIT_IN_PROGRESS;
import static com.fenrorel.mail.send.currency.CurrencySendJournal.State.WITHDRAW_APPLIED;
import static com.fenrorel.mail.send.currency.CurrencySendJournal.State.WITHDRAW_IN_PROGRESS;
import static com.fenrorel.mail.send.item.ItemSendJournal.State.ITEM_REMOVED;
import static com.fenrorel.mail.send.item.ItemSendJournal.State.REMOVAL_IN_PROGRESS;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartupRecoveryTest {
    private static final UUID ALICE = StandInServer.offlineId("Alice");
    private static final UUID BOB = StandInServer.offlineId("Bob");
    private static final Instant SENT = Instant.now().minusSeconds(60);

    @TempDir
    Path dir;

    private final Map<UUID, MailMessage> messages = new LinkedHashMap<>();
    private final Map<UUID, MailAttachment> attachments = new LinkedHashMap<>();
    private final Map<UUID, ItemSendJournal> itemSends = new LinkedHashMap<>();
    private final Map<UUID, CurrencySendJournal> currencySends = new LinkedHashMap<>();
    private final Map<UUID, AttachmentClaimJournal> claims = new LinkedHashMap<>();

    @Test
    void settlesAnInterruptedItemSendCurrencySendAndClaimAtStart() {
        itemSend(REMOVAL_IN_PROGRESS, ITEM_REMOVED);
        currencySend(WITHDRAW_IN_PROGRESS, WITHDRAW_APPLIED);
        AttachmentClaimJournal claim = claim(DEPOSIT_IN_PROGRESS, DEPOSIT_APPLIED);
        try (ConsoleFixture server = start()) {
            String log = server.output();
            for (String family : List.of("Item-send", "Currency-send", "Attachment-claim")) {
                assertTrue(log.contains(family + " startup recovery: 1 completed, 0 safely aborted"), log);
            }
            String out = server.run("join Alice", "Alice /mail inbox", "Alice /mail claimall", "money Alice",
                    "inv Alice", "/mailadmin claimjournal " + claim.journalId());
            assertTrue(out.contains("Diamonds — Bob • 1/1 attachment(s) available"), out);
            assertTrue(out.contains("Coins — Bob • 1/1 attachment(s) available"), out);
            assertTrue(out.contains("Gift — Server • 0/1 attachment(s) available"), out);
            assertTrue(out.contains("Claim All: 2 claimed, 0 deferred"), out);
            assertTrue(out.contains("Alice's balance: 40.0") && out.contains("DIAMOND x5"), out);
            assertTrue(out.contains("State: COMPLETED"), out);
        }
    }

    @Test
    void abortsPreparedJournalsAndHoldsInProgressOnesForAnOperator() {
        ItemSendJournal preparedItems = itemSend();
        CurrencySendJournal preparedCoins = currencySend();
        AttachmentClaimJournal preparedClaim = claim();
        ItemSendJournal removing = itemSend(REMOVAL_IN_PROGRESS);
        CurrencySendJournal withdrawing = currencySend(WITHDRAW_IN_PROGRESS);
        AttachmentClaimJournal depositing = claim(DEPOSIT_IN_PROGRESS);
        try (ConsoleFixture server = start()) {
            String log = server.output();
            for (String family : List.of("Item-send", "Currency-send", "Attachment-claim")) {
                assertTrue(log.contains(family + " startup recovery: 0 completed, 1 safely aborted"), log);
                assertTrue(log.contains(family + " startup recovery found 1 journal(s) requiring operator"), log);
            }
            assertAdmin(server, "State: ABORTED", "itemjournal " + preparedItems.journalId(),
                    "currencyjournal " + preparedCoins.journalId(), "claimjournal " + preparedClaim.journalId());
            assertAdmin(server, "RECOVERY_REQUIRED", "itemjournal " + removing.journalId(),
                    "currencyjournal " + withdrawing.journalId(), "claimjournal " + depositing.journalId(),
                    "attachment " + depositing.attachmentId());
            String out = server.run("join Alice", "Alice /mail inbox", "Alice /mail claim " + depositing.attachmentId(),
                    "Alice /mail claim " + preparedClaim.attachmentId(), "money Alice");
            assertTrue(out.contains("Inbox 1/1 • 2 unread"), out);
            assertTrue(out.contains("That attachment is in recovery and needs staff inspection."), out);
            assertTrue(out.contains("Attachment claimed.") && out.contains("Alice's balance: 25.0"), out);
        }
    }

    @Test
    void holdsJournalsWhoseStoredMailDisagrees() {
        ItemSendJournal taken = itemSend(REMOVAL_IN_PROGRESS, ITEM_REMOVED);
        messages.put(taken.mailId(), MailMessage.create(taken.mailId(), ALICE, SenderIdentity.system("Server"),
                "Other", "", SENT, null, List.of(), Map.of()));
        CurrencySendJournal lost = currencySend(WITHDRAW_IN_PROGRESS, WITHDRAW_APPLIED,
                CurrencySendJournal.State.MAIL_COMMITTED);
        AttachmentClaimJournal unclaimed = claim(DEPOSIT_IN_PROGRESS, DEPOSIT_APPLIED, ATTACHMENT_COMMITTED);
        try (ConsoleFixture server = start()) {
            assertAdmin(server, "RECOVERY_REQUIRED", "itemjournal " + taken.journalId(),
                    "currencyjournal " + lost.journalId(), "claimjournal " + unclaimed.journalId(),
                    "attachment " + unclaimed.attachmentId());
            assertTrue(server.run("/mailadmin status").contains("Messages: 2 total"), server.output());
        }
    }

    private ItemSendJournal itemSend(ItemSendJournal.State... path) {
        ItemSendJournal journal = ItemSendJournal.prepared(UUID.randomUUID(), BOB, "Bob", ALICE, "Diamonds", "",
                List.of(new ItemSendSelection(0, new ItemStack(Material.DIAMOND, 5))), UUID.randomUUID(),
                List.of(UUID.randomUUID()), null, SENT);
        for (ItemSendJournal.State state : path) {
            journal = journal.transition(state, SENT, null);
        }
        itemSends.put(journal.journalId(), journal);
        return journal;
    }

    private CurrencySendJournal currencySend(CurrencySendJournal.State... path) {
        CurrencySendJournal journal = CurrencySendJournal.prepared(UUID.randomUUID(), BOB, "Bob", ALICE, "Coins", "",
                "coins", 40, UUID.randomUUID(), UUID.randomUUID(), null, SENT);
        for (CurrencySendJournal.State state : path) {
            journal = journal.transition(state, SENT, null);
        }
        currencySends.put(journal.journalId(), journal);
        return journal;
    }

    /** A "Gift" mail from the server holding 25 coins, and a claim journal for them. */
    private AttachmentClaimJournal claim(AttachmentClaimJournal.State... path) {
        UUID mailId = UUID.randomUUID();
        UUID attachmentId = UUID.randomUUID();
        messages.put(mailId, MailMessage.create(mailId, ALICE, SenderIdentity.system("Server"), "Gift", "", SENT,
                null, List.of(attachmentId), Map.of()));
        attachments.put(attachmentId, CurrencyAttachment.available(attachmentId, mailId, ALICE, "coins", 25, SENT));
        AttachmentClaimJournal journal = AttachmentClaimJournal.prepared(UUID.randomUUID(), attachmentId, mailId,
                ALICE, AttachmentType.CURRENCY, SENT);
        for (AttachmentClaimJournal.State state : path) {
            journal = journal.transition(state, SENT, null);
        }
        claims.put(journal.journalId(), journal);
        return journal;
    }

    private ConsoleFixture start() {
        YamlMailRepository repository = new YamlMailRepository(dir.resolve("plugins/DratariaMail/mail.yml"), 0);
        repository.load();
        repository.replace(new MailSnapshot(messages, attachments, List.of(), itemSends, currencySends, claims));
        return new ConsoleFixture(dir);
    }

    private static void assertAdmin(ConsoleFixture server, String expected, String... lines) {
        for (String line : lines) {
            String out = server.run("/mailadmin " + line);
            assertTrue(out.contains(expected), out);
        }
    }
}
