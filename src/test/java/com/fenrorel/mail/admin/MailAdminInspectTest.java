/*
 * Runs each read-only /mailadmin view against the state AdminState writes and matches exact lines
 * of output. Each test starts a fresh server on its own temporary directory. Status counts,
 * mailbox listing limits, per-record views for mail, attachments and the three journal kinds, and
 * the quarantine view are all derived from the fixed records there. The last test uses an empty
 * directory to reach the not-found and invalid-argument replies.
 */
package com.fenrorel.mail.admin;

import com.fenrorel.mail.ConsoleFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.fenrorel.mail.admin.AdminState.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** J36-J43: the read-only /mailadmin views over a mail.yml left by incidents. */
class MailAdminInspectTest {
    @TempDir
    Path dir;

    @Test
    void statusCountsMailAttachmentsJournalsAndQuarantine() throws Exception {
        try (ConsoleFixture server = start(dir)) {
            String out = server.run("/mailadmin status");
            // Each journal kind holds one record in recovery and one COMPLETED, hence 2 total, 1
            // recovery, 1 complete. The single quarantined record is the malformed message key.
            shows(out, "Messages: 6 total, 5 active, 5 unread, 1 past expiry",
                    "Attachments: 4 total, 2 available, 1 claimed, 1 recovery",
                    "Item sends: 2 total, 0 active, 1 recovery, 1 complete, 0 aborted",
                    "Currency sends: 2 total, 0 active, 1 recovery, 1 complete, 0 aborted",
                    "Claims: 2 total, 0 active, 1 recovery, 1 complete, 0 aborted",
                    "Quarantined records: 1", "Protected active deliveries: 2 (per-recipient capacity 50)");
            // The bare command prints exactly the status output.
            assertEquals(out, server.run("/mailadmin"));
        }
    }

    @Test
    void mailboxOfAPlayerListsTenMailIdsAndCountsTheRest() throws Exception {
        try (ConsoleFixture server = start(dir)) {
            // Five deliveries raise Alice's records from 6 to 11 and her active, unread mail from
            // 5 to 10.
            server.run("join Alice", "deliver Alice A", "deliver Alice B", "deliver Alice C", "deliver Alice D",
                    "deliver Alice E");
            String out = server.run("/mailadmin mailbox Alice");
            shows(out, "Mailbox " + ALICE, "Messages: 11 total, 10 active, 10 unread, 1 past expiry",
                    "Attachments: 4 • protected active: 7/50", "...and 1 more mail record(s).");
            // Split with limit -1 keeps trailing empty parts, so length minus one counts the
            // occurrences. Eleven records give ten Mail ID lines plus the remainder line for one
            // more.
            assertEquals(10, out.split("Mail ID: ", -1).length - 1, out);
        }
    }

    @Test
    void mailShowsItsFieldsAndAttachmentStates() throws Exception {
        try (ConsoleFixture server = start(dir)) {
            shows(server.run("/mailadmin mail " + STUCK), "Recipient: " + ALICE, "Sender: Server [SYSTEM]",
                    "Subject: Diamonds", "State: ACTIVE • read=false", "Attachments: 1",
                    " - " + STUCK_DIAMONDS + " ITEM RECOVERY_REQUIRED");
        }
    }

    @Test
    void attachmentShowsItsItemOrCurrencyAndRecoveryNote() throws Exception {
        try (ConsoleFixture server = start(dir)) {
            shows(server.run("/mailadmin attachment " + STUCK_DIAMONDS), "Mail: " + STUCK + " • recipient: " + ALICE,
                    "Type: ITEM • state: RECOVERY_REQUIRED", "Item: diamond x3",
                    "Recovery note: insertion was interrupted");
            // The 50 coins are printed as a decimal, 50.0.
            shows(server.run("/mailadmin attachment " + WELCOME_COINS), "Type: CURRENCY • state: AVAILABLE",
                    "Currency: 50.0 coins");
        }
    }

    @Test
    void itemJournalShowsStatePartiesMailAndNote() throws Exception {
        try (ConsoleFixture server = start(dir)) {
            // The journal shows ITEM_SEND_MAIL even though no mail record with that id exists yet;
            // selections: 1 is the single stack from AdminState.itemSend.
            shows(server.run("/mailadmin itemjournal " + ITEM_SEND), "Item Send Journal " + ITEM_SEND,
                    "State: RECOVERY_REQUIRED • sender: " + BOB + " • recipient: " + ALICE,
                    "Mail: " + ITEM_SEND_MAIL + " • selections: 1", "Recovery note: restarted while removing items");
        }
    }

    @Test
    void currencyJournalShowsAmountMailAndNote() throws Exception {
        try (ConsoleFixture server = start(dir)) {
            shows(server.run("/mailadmin currencyjournal " + COIN_SEND), "Currency Send Journal " + COIN_SEND,
                    "State: RECOVERY_REQUIRED • sender: " + BOB, "Amount: 25.0 coins • mail: " + COIN_SEND_MAIL,
                    "Recovery note: restarted while withdrawing");
        }
    }

    @Test
    void claimJournalShowsTypeAttachmentAndNote() throws Exception {
        try (ConsoleFixture server = start(dir)) {
            shows(server.run("/mailadmin claimjournal " + STUCK_CLAIM), "Claim Journal " + STUCK_CLAIM,
                    "State: RECOVERY_REQUIRED • type: ITEM • recipient: " + ALICE,
                    "Mail: " + STUCK + " • attachment: " + STUCK_DIAMONDS,
                    "Recovery note: insertion was interrupted");
        }
    }

    @Test
    void recoveryListsTheQuarantinedEntryAndKeepsItWhenTheFileIsRewritten() throws Exception {
        try (ConsoleFixture server = start(dir)) {
            shows(server.run("/mailadmin recovery"), "Quarantine 1/1", "MESSAGE not-a-uuid • invalid mail UUID");
            // expire rewrites mail.yml, and the second server on the same directory must still
            // list the quarantined entry.
            server.run("/mailadmin expire");
        }
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // Page 9 of a one-page view is shown as page 1/1.
            shows(server.run("/mailadmin recovery 9"), "Quarantine 1/1", "MESSAGE not-a-uuid • invalid mail UUID");
        }
    }

    @Test
    void lookupsRefuseMissingBadAndUnknownIdsAndPlayers() throws Exception {
        // An empty directory, so every lookup misses. BOB's UUID is valid but names no claim
        // journal, Nobody resolves to no player, and BOB resolves but has no mail. recovery with
        // nothing quarantined still prints its 1/1 header.
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            shows(server.run("/mailadmin mail", "/mailadmin attachment abc", "/mailadmin claimjournal " + BOB,
                            "/mailadmin mailbox Nobody", "/mailadmin mailbox " + BOB, "/mailadmin recovery"),
                    "Missing mail UUID.", "Invalid attachment UUID.", "Claim journal not found: " + BOB,
                    "Player could not be resolved.", "No persisted mail exists for " + BOB + ".",
                    "Quarantine 1/1", "No quarantined records.");
        }
    }
}
