/*
 * Runs the state-changing /mailadmin commands against the AdminState records and checks both their
 * replies and what was stored. Most tests reopen a fresh server on the same directory, or read
 * records back through the inspect views, to confirm the change persisted. Expiry touches only
 * active mail past its expiry, and cleanup removes only completed journals older than the
 * retention. resolve either finishes or aborts a journal in recovery and refuses every other
 * journal or argument shape.
 */
package com.fenrorel.mail.admin;

import com.fenrorel.mail.ConsoleFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.fenrorel.mail.admin.AdminState.*;

/** J44-J46: expiry, journal cleanup and recovery decisions, and what they store. */
class MailAdminMaintainTest {
    @TempDir
    Path dir;

    @Test
    void expireEndsOnlyActiveMailPastExpiryAndStoresIt() throws Exception {
        try (ConsoleFixture server = start(dir)) {
            // Of six messages only LATE is active and past expiry, so 1 expires and 5 stay
            // unchanged; a second run finds nothing left to expire, giving 0 and 6.
            shows(server.run("/mailadmin expire"),
                    "Expiry maintenance completed: 1 mail record(s) expired; 5 unchanged.",
                    "[DratariaMail] Expiry maintenance by CONSOLE: expired=1, unchanged=5");
            shows(server.run("/mailadmin expire"),
                    "Expiry maintenance completed: 0 mail record(s) expired; 6 unchanged.");
        }
        // LATE is now EXPIRED, GONE stays TOMBSTONED, and WELCOME, expiring 30 days ahead, stays
        // ACTIVE, so the active count falls from 5 to 4.
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            shows(server.run("/mailadmin mail " + LATE, "/mailadmin mail " + GONE, "/mailadmin mail " + WELCOME),
                    "Subject: Late", "State: EXPIRED", "Subject: Gone", "State: TOMBSTONED", "State: ACTIVE");
            shows(server.run("/mailadmin status"), "Messages: 6 total, 4 active, 4 unread, 0 past expiry");
        }
    }

    @Test
    void cleanupRemovesOnlyCompletedJournalsOlderThanTheRetention() throws Exception {
        try (ConsoleFixture server = start(dir)) {
            // OLD_SEND and OLD_CLAIM completed 60 days ago and are removed, while NEW_SEND,
            // completed one day ago, is kept; the retention therefore lies between those ages.
            // ITEM_SEND, in recovery, is kept too.
            shows(server.run("/mailadmin cleanup"),
                    "Journal cleanup completed: 1 item-send, 0 currency-send, and 1 claim journal(s) removed.",
                    "[DratariaMail] Journal cleanup by CONSOLE: item-send=1, currency-send=0, claim=1");
        }
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            shows(server.run("/mailadmin itemjournal " + OLD_SEND, "/mailadmin claimjournal " + OLD_CLAIM,
                            "/mailadmin currencyjournal " + NEW_SEND, "/mailadmin itemjournal " + ITEM_SEND),
                    "Item journal not found: " + OLD_SEND, "Claim journal not found: " + OLD_CLAIM,
                    "State: COMPLETED • sender: " + BOB, "State: RECOVERY_REQUIRED • sender: " + BOB);
            // Cleanup deletes journals only; the mail OLD_SEND created remains.
            shows(server.run("/mailadmin mail " + OLD_MAIL), "Subject: Emeralds");
        }
    }

    @Test
    void resolveAppliedItemSendDeliversItsMailAndLogsTheDecision() throws Exception {
        try (ConsoleFixture server = start(dir)) {
            // The audit note is every word after the outcome, and it appears unchanged in the WARN
            // log entry with the result RESOLVED.
            shows(server.run("/mailadmin resolve item " + ITEM_SEND + " applied gold left Bob's inventory"),
                    "confirmed item removal completed into durable mail",
                    "WARN [Server] [DratariaMail] Recovery decision by CONSOLE: type=item, journal=" + ITEM_SEND
                            + ", outcome=applied, result=RESOLVED, note=gold left Bob's inventory");
            shows(server.run("/mailadmin itemjournal " + ITEM_SEND), "State: COMPLETED");
            // The applied decision creates ITEM_SEND_MAIL with its attachment, so Alice can read
            // it, take the claim id from the output and receive the two gold ingots recorded in
            // the journal's selection.
            String claim = ConsoleFixture.idAfter(server.run("join Alice", "Alice /mail read " + ITEM_SEND_MAIL),
                    "/mail claim ");
            shows(server.run("Alice /mail claim " + claim, "inv Alice"), "GOLD_INGOT x2");
        }
    }

    @Test
    void resolveAppliedCurrencySendAndClaimFinishTheirJournals() throws Exception {
        try (ConsoleFixture server = start(dir)) {
            shows(server.run("/mailadmin resolve currency " + COIN_SEND + " applied 25 coins were taken",
                            "/mailadmin resolve claim " + STUCK_CLAIM + " applied diamonds reached Alice"),
                    "confirmed withdrawal completed into durable mail",
                    "confirmed claim effect completed into durable claimed state");
            // The currency decision creates COIN_SEND_MAIL with its coins AVAILABLE, and the claim
            // decision marks the diamonds CLAIMED.
            shows(server.run("/mailadmin mail " + COIN_SEND_MAIL, "/mailadmin attachment " + STUCK_DIAMONDS),
                    "Subject: Coins", "CURRENCY AVAILABLE", "Type: ITEM • state: CLAIMED");
        }
    }

    @Test
    void resolveNotAppliedClaimReturnsTheAttachmentToItsRecipient() throws Exception {
        try (ConsoleFixture server = start(dir)) {
            // Before any decision, Alice's claim is refused because the attachment is in recovery.
            shows(server.run("join Alice", "Alice /mail claim " + STUCK_DIAMONDS),
                    "That attachment is in recovery and needs staff inspection.");
            shows(server.run("/mailadmin resolve claim " + STUCK_CLAIM + " not-applied nothing was inserted"),
                    "claim safely aborted and attachment restored to AVAILABLE");
            shows(server.run("/mailadmin claimjournal " + STUCK_CLAIM, "/mailadmin attachment " + STUCK_DIAMONDS),
                    "State: ABORTED", "Type: ITEM • state: AVAILABLE");
            // Once the attachment is restored, a new claim inserts all three diamonds.
            shows(server.run("Alice /mail claim " + STUCK_DIAMONDS, "inv Alice"), "DIAMOND x3");
        }
    }

    @Test
    void resolveRefusesJournalsNotInRecoveryAndBadArguments() throws Exception {
        try (ConsoleFixture server = start(dir)) {
            // NEW_SEND is COMPLETED, so the decision is refused, and the output still reports
            // result=NOT_RECOVERY_REQUIRED.
            shows(server.run("/mailadmin resolve currency " + NEW_SEND + " applied paid"),
                    "currency-send journal is not in RECOVERY_REQUIRED", "result=NOT_RECOVERY_REQUIRED");
            shows(server.run("/mailadmin resolve claim " + BOB + " applied why"), "claim journal does not exist");
            // Each call fails one distinct check: a tab-only note counts as blank, a missing note
            // gives usage, maybe is no outcome, abc is no UUID, and mail is no recovery type.
            shows(server.run("/mailadmin resolve item " + ITEM_SEND + " applied \t",
                            "/mailadmin resolve item " + ITEM_SEND + " applied",
                            "/mailadmin resolve item " + ITEM_SEND + " maybe note",
                            "/mailadmin resolve item abc applied note",
                            "/mailadmin resolve mail " + ITEM_SEND + " applied note"),
                    "A non-blank operator audit note is required.", "Usage: /mailadmin resolve",
                    "Outcome must be applied or not-applied.", "Invalid recovery journal UUID.",
                    "Recovery type must be item, currency, or claim.");
            // None of the refused calls changed either journal's state.
            shows(server.run("/mailadmin itemjournal " + ITEM_SEND, "/mailadmin currencyjournal " + NEW_SEND),
                    "State: RECOVERY_REQUIRED", "State: COMPLETED");
        }
    }
}
