/*
 * Checks the rules behind the /mail chat commands through console scripts. It covers inbox paging
 * and page clamping, and item claims deferred when the inventory is full while other claims
 * complete. It also covers another player's records answering exactly like missing ones, and
 * claims refused when the stored currency differs from the configured one. Ids are taken from the
 * clickable links in earlier output with ConsoleFixture.idAfter, so each step depends on the
 * output of the one before it.
 */
package com.fenrorel.mail.command;

import com.fenrorel.mail.ConsoleFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules under the /mail chat jobs: paging, ownership, deferred and refused claims. */
class MailCommandRulesTest {
    @TempDir
    Path dir;

    @Test
    void inboxShowsEightMailsAPageWithPreviousAndNextLinks() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            String out = server.run("join Alice", "Alice /mail inbox");
            assertTrue(out.contains("[Alice] Drataria Mail — Inbox 1/1 • 0 unread\n[Alice] Your inbox is empty."), out);
            for (int i = 1; i <= 9; i++) {
                server.run("deliver Alice Note " + i);
            }
            out = server.run("Alice /mail inbox");
            // Nine mails at eight per page make two pages: page 1 carries eight UNREAD markers and
            // only a Next link, and page 2 carries one marker and only a Previous link.
            assertTrue(out.contains("Inbox 1/2 • 9 unread") && out.contains("[Alice] Next → {click: /mail inbox 2}"), out);
            assertTrue(out.split("\\[UNREAD\\]", -1).length - 1 == 8 && !out.contains("Previous"), out);
            out = server.run("Alice /mail inbox 2");
            assertTrue(out.contains("Inbox 2/2") && out.contains("[Alice] ← Previous {click: /mail inbox 1}"), out);
            assertTrue(out.split("\\[UNREAD\\]", -1).length - 1 == 1 && !out.contains("Next"), out);
            // Page 7 is out of range and clamps to the last page; a non-numeric page falls back to
            // page 1.
            assertTrue(server.run("Alice /mail inbox 7").contains("Inbox 2/2"));
            assertTrue(server.run("Alice /mail inbox abc").contains("Inbox 1/2"));
        }
    }

    @Test
    void anItemClaimWithoutInventorySpaceIsDeferredAndTheAttachmentStaysClaimable() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // 2304 stone is 36 stacks of 64, enough to fill the 36 main inventory slots, so there
            // is no room for the diamonds.
            String out = server.run("join Alice", "give Alice STONE 2304", "deliver Alice Gems item DIAMOND 5",
                    "deliver Alice Pay money 10", "Alice /mail inbox");
            // The substring starts at the Gems entry, so idAfter finds that mail's read link
            // rather than the money mail's.
            String gems = ConsoleFixture.idAfter(out.substring(out.indexOf("Gems —")), "/mail read ");
            String item = ConsoleFixture.idAfter(server.run("Alice /mail read " + gems), "/mail claim ");
            out = server.run("Alice /mail claim " + item, "Alice /mail claimall", "money Alice", "inv Alice",
                    "Alice /mail read " + gems, "/mailadmin status");
            assertTrue(out.contains("[Alice] Not enough inventory space. The attachment remains in Mail."), out);
            // The single claim and the claim-all attempt each abort for the diamonds while the
            // money claim completes: 3 claims, 1 complete, 2 aborted.
            assertTrue(out.contains("[Alice] Claim All: 1 claimed, 1 deferred, 0 rejected, 0 recovery required."), out);
            assertTrue(out.contains("Alice's balance: 10.0") && !out.contains("DIAMOND"), out);
            assertTrue(out.contains("[Alice] Item: diamond x5 • AVAILABLE {click: /mail claim " + item + "}"), out);
            assertTrue(out.contains("Attachments: 2 total, 1 available, 1 claimed, 0 recovery"), out);
            assertTrue(out.contains("Claims: 3 total, 0 active, 0 recovery, 1 complete, 2 aborted"), out);
        }
    }

    @Test
    void anotherPlayersMailAndAttachmentsAnswerAsNotFound() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            String mail = ConsoleFixture.idAfter(server.run("join Alice", "join Bob", "deliver Alice Gems item DIAMOND 5",
                    "Alice /mail inbox"), "/mail read ");
            String item = ConsoleFixture.idAfter(server.run("Alice /mail read " + mail), "/mail claim ");
            // Each pair gets the same reply: Alice's real attachment and a random UUID both give
            // Attachment not found, and reading or deleting Alice's mail gives Mail not found, so
            // another player's record cannot be told from a missing one.
            String out = server.run("Bob /mail claim " + item, "Bob /mail claim " + UUID.randomUUID(),
                    "Bob /mail read " + mail, "Bob /mail delete " + mail, "inv Bob", "Alice /mail read " + mail);
            assertTrue(out.contains("[Bob] Attachment not found.\n[Bob] Attachment not found.\n"), out);
            assertTrue(out.contains("[Bob] Mail not found.\n[Bob] Mail not found.\n"), out);
            assertTrue(out.contains("Bob's inventory: empty"), out);
            assertTrue(out.contains("[Alice] Item: diamond x5 • AVAILABLE"), out);
            // 42 does not parse as a mail ID, so delete gives the same reply as read with a bad
            // id.
            out = server.run("Alice /mail read", "Alice /mail read nope", "Alice /mail claim", "Alice /mail delete 42");
            assertTrue(out.contains("[Alice] Missing mail ID.\n[Alice] Invalid mail ID.\n"
                    + "[Alice] Missing attachment ID.\n[Alice] Invalid mail ID."), out);
        }
    }

    @Test
    void currencyOfAnotherCurrencyIdIsRefusedAndNothingIsDeposited() throws Exception {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // This first run also creates config.yml, which the test edits before starting the
            // second server.
            server.run("join Alice", "deliver Alice Pay money 10");
        }
        Path config = dir.resolve("plugins/DratariaMail/config.yml");
        // After the switch, the stored coins attachment is in a currency the server no longer
        // supports.
        Files.writeString(config, Files.readString(config).replace("currency-id: coins", "currency-id: gems"));
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            String out = server.run("join Alice", "Alice /mail inbox");
            String item = ConsoleFixture.idAfter(server.run("Alice /mail read " + ConsoleFixture.idAfter(out,
                    "/mail read ")), "/mail claim ");
            out = server.run("Alice /mail claim " + item, "money Alice", "Alice /mail inbox");
            assertTrue(out.contains("[Alice] That currency is not supported by this server."), out);
            // The refused claim leaves the balance at 0.0 and the attachment still available.
            assertTrue(out.contains("Alice's balance: 0.0") && out.contains("1/1 attachment(s) available"), out);
            assertFalse(out.contains("Attachment claimed."), out);
        }
    }
}
