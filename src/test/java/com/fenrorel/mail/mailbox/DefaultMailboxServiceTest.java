/*
 * Tests call DefaultMailboxService directly over a YamlMailRepository backed by a temporary
 * mail.yml, with a clock fixed at NOW. The helpers store and storeParcel replace the whole
 * repository snapshot, then each test checks the service's pages or mutation results against
 * repository.snapshot() and against whether the state file exists on disk. Deleting or blocking
 * that file shows whether a call saved or failed to save.
 */
package com.fenrorel.mail.mailbox;

import com.fenrorel.mail.claim.AttachmentClaimJournal;
import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.MailStatus;
import com.fenrorel.mail.domain.SenderIdentity;
import com.fenrorel.mail.domain.attachment.AttachmentClaimState;
import com.fenrorel.mail.domain.attachment.AttachmentType;
import com.fenrorel.mail.domain.attachment.CurrencyAttachment;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.mailbox.MailboxMutationResult.Status;
import com.fenrorel.mail.persistence.MailSnapshot;
import com.fenrorel.mail.persistence.YamlMailRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultMailboxServiceTest {
    /**
     * Every sent and expiry time below is an offset from this instant.
     */
    private static final Instant NOW = Instant.parse("2025-01-01T12:00:00Z");
    /**
     * Fresh ids for the class; only their difference matters.
     */
    private static final UUID ALICE = UUID.randomUUID();
    private static final UUID BOB = UUID.randomUUID();
    private static final SenderIdentity SENDER = SenderIdentity.system("Server");

    @TempDir
    Path folder;
    private Path stateFile;
    private YamlMailRepository repository;
    private DefaultMailboxService service;

    @BeforeEach
    void setUp() {
        stateFile = folder.resolve("mail.yml");
        repository = new YamlMailRepository(stateFile, 0);
        repository.load();
        // The fixed clock makes expiry exactly comparable to NOW.
        service = new DefaultMailboxService(repository, Clock.fixed(NOW, ZoneOffset.UTC));
    }

    @Test
    void inboxPagesOwnActiveMailNewestFirstAndClampsThePage() {
        // Sent minutes before NOW: newest 1, dueNow 2, middle 3, read 4, oldest 5; three of these
        // five stay unread.
        MailMessage oldest = mail(ALICE, 5, null);
        MailMessage read = mail(ALICE, 4, null).markRead(NOW);
        MailMessage middle = mail(ALICE, 3, null);
        MailMessage dueNow = mail(ALICE, 2, NOW);
        MailMessage newest = mail(ALICE, 1, NOW.plusSeconds(1)).markRead(NOW);
        // The tombstoned, the expired and Bob's mail must not show up in Alice's inbox.
        store(oldest, read, middle, dueNow, newest,
                mail(ALICE, 0, null).tombstone(NOW), mail(ALICE, 0, null).expire(NOW), mail(BOB, 0, null));

        // Page 0 is treated as page 1, and 5 mails at 2 per page make 3 pages.
        MailboxPage first = service.inbox(ALICE, 0, 2);
        assertEquals(List.of(newest.mailId(), dueNow.mailId()), ids(first));
        assertEquals(1, first.page());
        assertEquals(3, first.totalPages());
        assertEquals(5, first.totalMessages());
        assertEquals(3, first.unreadCount());
        assertFalse(first.hasPreviousPage());
        assertTrue(first.hasNextPage());
        // Expiry is inclusive: mail due exactly now is past expiry, mail due a second later is not.
        assertFalse(first.entries().get(0).pastExpiry());
        assertTrue(first.entries().get(1).pastExpiry());

        // Page 2 holds the third and fourth newest.
        assertEquals(List.of(middle.mailId(), read.mailId()), ids(service.inbox(ALICE, 2, 2)));

        // A huge page number is clamped to the last page, which holds only the oldest; the unread
        // count still covers all pages.
        MailboxPage pastTheEnd = service.inbox(ALICE, Integer.MAX_VALUE, 2);
        assertEquals(3, pastTheEnd.page());
        assertEquals(List.of(oldest.mailId()), ids(pastTheEnd));
        assertEquals(3, pastTheEnd.unreadCount());
        assertTrue(pastTheEnd.hasPreviousPage());
        assertFalse(pastTheEnd.hasNextPage());

        // An unknown player still gets one empty page, with page 4 clamped to 1.
        MailboxPage empty = service.inbox(UUID.randomUUID(), 4, 8);
        assertEquals(1, empty.page());
        assertEquals(1, empty.totalPages());
        assertTrue(empty.entries().isEmpty());
    }

    @Test
    void anotherPlayersMailAnswersAsAMissingOne() {
        MailMessage bobs = mail(BOB, 1, null);
        store(bobs);

        // Every call on Bob's mail by Alice answers as though it did not exist, and the stored
        // record is left as it was.
        assertTrue(service.detail(ALICE, bobs.mailId()).isEmpty());
        assertEquals(Status.NOT_FOUND, service.markRead(ALICE, bobs.mailId()).status());
        assertEquals(Status.NOT_FOUND, service.markUnread(ALICE, bobs.mailId()).status());
        assertEquals(Status.NOT_FOUND, service.delete(ALICE, bobs.mailId()).status());
        assertEquals(bobs, repository.snapshot().messages().get(bobs.mailId()));
        assertTrue(service.detail(BOB, bobs.mailId()).isPresent());
    }

    @Test
    void anUnchangedReadFlagWritesNothing() throws Exception {
        MailMessage message = mail(ALICE, 1, null);
        store(message);
        // With the file gone, any save would recreate it.
        Files.delete(stateFile);

        // The mail is already unread, so the call succeeds without saving.
        MailboxMutationResult alreadyUnread = service.markUnread(ALICE, message.mailId());
        assertEquals(Status.UNCHANGED, alreadyUnread.status());
        assertTrue(alreadyUnread.successful());
        assertFalse(Files.exists(stateFile));

        // The flag changes, so this save recreates the file.
        assertEquals(Status.UPDATED, service.markRead(ALICE, message.mailId()).status());
        assertTrue(Files.exists(stateFile));
        assertTrue(service.detail(ALICE, message.mailId()).orElseThrow().message().read());

        Files.delete(stateFile);
        // A second markRead changes nothing and writes nothing.
        assertEquals(Status.UNCHANGED, service.markRead(ALICE, message.mailId()).status());
        assertFalse(Files.exists(stateFile));
    }

    /**
     * Columns are the attachment's claim state, the claim journal's state (blank means no
     * journal), and the expected refusal; the last two rows show that a claimed attachment still
     * blocks deletion while its journal is not completed.
     */
    @ParameterizedTest
    @CsvSource({
            "AVAILABLE,,UNCLAIMED_ATTACHMENTS",
            "RECOVERY_REQUIRED,,RECOVERY_BLOCKED",
            "CLAIMED,RECOVERY_REQUIRED,RECOVERY_BLOCKED",
            "CLAIMED,ATTACHMENT_COMMITTED,CLAIM_IN_PROGRESS"
    })
    void deleteIsRefusedUntilEveryAttachmentIsSafelyClaimed(
            AttachmentClaimState attachmentState,
            AttachmentClaimJournal.State journalState,
            Status expected
    ) {
        UUID mailId = storeParcel(attachmentState, journalState);

        MailboxMutationResult result = service.delete(ALICE, mailId);

        assertEquals(expected, result.status());
        assertFalse(result.successful());
        assertFalse(result.message().isBlank());
        // A refused delete leaves the mail ACTIVE in the repository.
        assertEquals(MailStatus.ACTIVE, repository.snapshot().messages().get(mailId).status());
    }

    @Test
    void deleteTombstonesMailWhoseAttachmentsAreClaimed() {
        // A claimed attachment with a COMPLETED journal is the one case here that allows deletion.
        UUID mailId = storeParcel(AttachmentClaimState.CLAIMED, AttachmentClaimJournal.State.COMPLETED);

        MailboxMutationResult result = service.delete(ALICE, mailId);

        assertEquals(Status.DELETED, result.status());
        assertTrue(result.successful());
        // The record stays, so its attachment and claim journal keep their parent mail.
        assertEquals(MailStatus.TOMBSTONED, repository.snapshot().messages().get(mailId).status());
        // The tombstoned mail disappears from detail and inbox, and a second delete finds nothing.
        assertTrue(service.detail(ALICE, mailId).isEmpty());
        assertEquals(0, service.inbox(ALICE, 1, 8).totalMessages());
        assertEquals(Status.NOT_FOUND, service.delete(ALICE, mailId).status());
    }

    @Test
    void aFailedSaveReturnsPersistenceFailure() throws Exception {
        MailMessage message = mail(ALICE, 1, null);
        store(message);
        // A non-empty directory where the state file was makes the final move fail.
        Files.delete(stateFile);
        // The blocker directory inside keeps the directory non-empty.
        Files.createDirectories(stateFile.resolve("blocker"));

        MailboxMutationResult result = service.markRead(ALICE, message.mailId());

        assertEquals(Status.PERSISTENCE_FAILURE, result.status());
        assertFalse(result.successful());
        // After the failed save the mail still reads as unread, so the change was not kept.
        assertFalse(service.detail(ALICE, message.mailId()).orElseThrow().message().read());
    }

    /**
     * Gives each mail a random id and a send time minutesAgo minutes before NOW.
     */
    private static MailMessage mail(UUID recipient, int minutesAgo, Instant expiresAt) {
        return MailMessage.create(UUID.randomUUID(), recipient, SENDER, "Mail " + minutesAgo, "",
                NOW.minusSeconds(60L * minutesAgo), expiresAt, List.of(), Map.of());
    }

    /**
     * Replaces the whole snapshot, so mail from an earlier store call is gone; attachments and the
     * list stay empty.
     */
    private void store(MailMessage... messages) {
        Map<UUID, MailMessage> byId = new LinkedHashMap<>();
        for (MailMessage message : messages) {
            byId.put(message.mailId(), message);
        }
        repository.replace(new MailSnapshot(byId, Map.of(), List.of()));
    }

    /**
     * Stores one mail of Alice's with a currency attachment in the given state and, when
     * journalState is not null, a claim journal for it.
     */
    private UUID storeParcel(AttachmentClaimState attachmentState, AttachmentClaimJournal.State journalState) {
        UUID mailId = UUID.randomUUID();
        UUID attachmentId = UUID.randomUUID();
        Instant sent = NOW.minusSeconds(60);
        MailMessage message = MailMessage.create(mailId, ALICE, SENDER, "Parcel", "", sent, null,
                List.of(attachmentId), Map.of());
        // The attachment is created available and then moved to the requested claim state.
        MailAttachment attachment = CurrencyAttachment.available(attachmentId, mailId, ALICE, "coins", 10.0, sent)
                .withClaimState(attachmentState, sent, "test");
        Map<UUID, AttachmentClaimJournal> journals = new LinkedHashMap<>();
        if (journalState != null) {
            // The journal points at the same attachment, mail and owner as the parcel.
            UUID journalId = UUID.randomUUID();
            journals.put(journalId, new AttachmentClaimJournal(journalId, attachmentId, mailId, ALICE,
                    AttachmentType.CURRENCY, journalState, sent, sent, "test"));
        }
        // Mail, attachment and journals go in together as one snapshot, replacing any earlier
        // state.
        repository.replace(new MailSnapshot(Map.of(mailId, message), Map.of(attachmentId, attachment), List.of(),
                Map.of(), Map.of(), journals));
        return mailId;
    }

    private static List<UUID> ids(MailboxPage page) {
        // Ids in the order the page lists them, so the assertions check ordering too.
        return page.entries().stream().map(MailboxSummary::mailId).toList();
    }
}
