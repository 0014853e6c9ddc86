/*
 * Each test scripts a fresh ConsoleFixture in its own temporary directory and checks the captured
 * console text, where every line a player sees is prefixed with that player's name in brackets.
 * Console lines such as "join", "deliver", "money", "inv", "perm" and "tab" set up the server
 * state, and "<player> /mail ..." lines run the command as that player. Mail and attachment ids
 * are never known in advance: ConsoleFixture.idAfter pulls them out of the click links in earlier
 * output, so inbox must run before read, and read before claim.
 */
package com.fenrorel.mail.command;

import com.fenrorel.mail.ConsoleFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The chat jobs of /mail (J8-J14), typed by a player on the stand-in server. */
class MailCommandTest {
    /**
     * JUnit supplies a separate temporary directory for each test, so no mail state carries from
     * one test to the next.
     */
    @TempDir
    Path dir;

    @Test
    void inboxListsEachMailWithItsAttachmentsAndAReadLink() {
        // Try-with-resources closes the fixture even when an assertion fails.
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // Two console deliveries, where only the second carries an attachment (five diamonds),
            // followed by the inbox view.
            String out = server.run("join Alice", "deliver Alice Hello", "deliver Alice Gems item DIAMOND 5",
                    "Alice /mail inbox");
            // Neither mail has been opened yet, so both count as unread on the single page.
            assertTrue(out.contains("[Alice] Drataria Mail — Inbox 1/1 • 2 unread"), out);
            // Only the mail that has an attachment gets the "available" suffix, and the sender
            // reads "Console" because the console delivered it.
            assertTrue(out.contains("[Alice] [UNREAD] Gems — Console • 1/1 attachment(s) available {click: /mail read "), out);
            assertTrue(out.contains("[Alice] [UNREAD] Hello — Console {click: /mail read "), out);
        }
    }

    @Test
    void readShowsTheMailWithClaimAndDeleteLinksAndMarksItRead() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // The inbox holds one mail, so the first "/mail read " link is that mail's id.
            String mail = ConsoleFixture.idAfter(server.run("join Alice", "deliver Alice Gems item DIAMOND 5 money 25",
                    "Alice /mail inbox"), "/mail read ");
            // Running the inbox in the same batch lets the assertions below see the read flag
            // after it changed.
            String out = server.run("Alice /mail read " + mail, "Alice /mail inbox");
            assertTrue(out.contains("[Alice] Gems\n[Alice] From: Console\n"), out);
            // Each attachment line has its own claim link, and the item name is shown in lower
            // case.
            assertTrue(out.contains("[Alice] Item: diamond x5 • AVAILABLE {click: /mail claim "), out);
            assertTrue(out.contains("[Alice] Currency: 25.0 coins • AVAILABLE {click: /mail claim "), out);
            assertTrue(out.contains("[Alice] [Delete mail] {click: /mail delete " + mail + "}"), out);
            // After the read, the unread count drops from 1 to 0 and the tag changes from UNREAD
            // to READ.
            assertTrue(out.contains("Inbox 1/1 • 0 unread") && out.contains("[Alice] [READ] Gems"), out);
        }
    }

    @Test
    void claimPutsTheItemInTheInventoryAndDepositsTheCurrencyOnce() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // Alice starts with 100 and the mail carries 25.5, so a successful claim should leave
            // 125.5.
            String out = server.run("join Alice", "money Alice 100", "deliver Alice Gems item DIAMOND 5 money 25.5",
                    "Alice /mail inbox");
            out = server.run("Alice /mail read " + ConsoleFixture.idAfter(out, "/mail read "));
            // Cutting the text at "Item:" makes idAfter return the claim link on the item line;
            // the next line does the same from "Currency:".
            String item = ConsoleFixture.idAfter(out.substring(out.indexOf("Item:")), "/mail claim ");
            String coins = ConsoleFixture.idAfter(out.substring(out.indexOf("Currency:")), "/mail claim ");
            out = server.run("Alice /mail claim " + item, "Alice /mail claim " + coins, "inv Alice", "money Alice");
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
            // the exact number of "Attachment claimed." lines, here 2.
            assertEquals(2, out.split("\\[Alice\\] Attachment claimed\\.", -1).length - 1, out);
            // Diamonds land in slot 0, and 100 + 25.5 = 125.5.
            assertTrue(out.contains("  0: DIAMOND x5\n") && out.contains("Alice's balance: 125.5"), out);
            // The same two attachment ids are claimed a second time and must be refused.
            out = server.run("Alice /mail claim " + item, "Alice /mail claim " + coins, "inv Alice", "money Alice");
            assertTrue(out.contains("[Alice] That attachment was already claimed."), out);
            // No second diamond stack in slot 1 means the item was not handed out twice.
            assertFalse(out.contains("1: DIAMOND"), out);
            // The balance stays at 125.5, so the currency was deposited only once.
            assertTrue(out.contains("Alice's balance: 125.5"), out);
        }
    }

    @Test
    void claimAllTakesEveryAvailableAttachment() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // One mail with an item, one with currency.
            server.run("join Alice", "deliver Alice Gems item DIAMOND 5", "deliver Alice Pay money 40");
            // The second claimall finds nothing left, and the inbox afterwards shows whether any
            // attachment is still marked available.
            String out = server.run("Alice /mail claimall", "inv Alice", "money Alice", "Alice /mail claimall",
                    "Alice /mail inbox");
            // Both attachments are claimed in a single pass.
            assertTrue(out.contains("[Alice] Claim All: 2 claimed, 0 deferred, 0 rejected, 0 recovery required."), out);
            assertTrue(out.contains("  0: DIAMOND x5\n") && out.contains("Alice's balance: 40.0"), out);
            assertTrue(out.contains("[Alice] No available attachments to claim."), out);
            // Once claimed, the Gems mail no longer shows an available attachment.
            assertFalse(out.contains("1/1 attachment(s) available"), out);
        }
    }

    @Test
    void deleteIsRefusedWhileAnAttachmentIsUnclaimedThenRemovesTheMail() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            String mail = ConsoleFixture.idAfter(server.run("join Alice", "deliver Alice Gems item DIAMOND 5",
                    "Alice /mail inbox"), "/mail read ");
            // The refused delete leaves the mail readable, and that read output also supplies the
            // attachment's claim link.
            String out = server.run("Alice /mail delete " + mail, "Alice /mail read " + mail);
            assertTrue(out.contains("[Alice] Claim every attachment before deleting this mail."), out);
            assertTrue(out.contains("[Alice] Gems"), out);
            // With the only attachment claimed, the delete goes through; the inbox, a second read
            // and the admin status then show the result.
            out = server.run("Alice /mail claim " + ConsoleFixture.idAfter(out, "/mail claim "),
                    "Alice /mail delete " + mail, "Alice /mail inbox", "Alice /mail read " + mail, "/mailadmin status");
            assertTrue(out.contains("[Alice] Mail deleted.") && out.contains("[Alice] Your inbox is empty."), out);
            assertTrue(out.contains("[Alice] Mail not found."), out);
            // The deleted mail still counts in the total but no longer as active.
            assertTrue(out.contains("Messages: 1 total, 0 active"), out);
        }
    }

    @Test
    void helpAndTabCompletionForPlayersAndRefusalForTheConsoleAndWithoutPermission() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // "/mail inbox" with no player name runs as the console; the "tab" lines ask for
            // completions of the partial command.
            String out = server.run("join Alice", "Alice /mail help", "tab Alice /mail ", "tab Alice /mail c",
                    "tab Alice /mail read ", "/mail inbox", "tab console /mail ");
            assertTrue(out.contains("[Alice] Drataria Mail commands:\n[Alice] /mail inbox [page]\n"), out);
            assertTrue(out.contains("[Alice] /mail claim <attachment-id>\n[Alice] /mail claimall\n"
                    + "[Alice] /mail delete <mail-id>"), out);
            // An empty argument completes all five subcommands, "c" narrows them to claim and
            // claimall, and nothing is offered after "read ".
            assertTrue(out.contains("[Alice] tab: [inbox, read, claim, claimall, delete]"), out);
            assertTrue(out.contains("[Alice] tab: [claim, claimall]") && out.contains("[Alice] tab: []"), out);
            assertTrue(out.contains("[console] Drataria Mail player commands must be used in-game."), out);
            assertTrue(out.contains("[console] tab: []"), out);
            // With dratariamail.use set to false, both the command and its completions are
            // refused.
            out = server.run("perm Alice dratariamail.use false", "Alice /mail inbox", "tab Alice /mail ");
            assertTrue(out.contains("[Alice] You do not have permission to use Drataria Mail."), out);
            // No inbox text appears, so the command did not run.
            assertTrue(out.contains("[Alice] tab: []") && !out.contains("Inbox"), out);
        }
    }
}
