/*
 * Tests walk Alice through the compose menu that slot 19 of the inbox chest opens, then answer its
 * chat prompts with typed lines: recipient, then subject, then body, and for currency an amount.
 * The compose helper at the bottom performs the clicks and typing and returns the output, so each
 * test only lists the button slot and the lines to type. Every typed line answers the current
 * prompt; a refused answer leaves that prompt waiting, and the next typed line answers it again.
 */
package com.fenrorel.mail.compose;

import com.fenrorel.mail.ConsoleFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MailComposeTest {
    /**
     * Slot of the "Message Mail" button in the compose menu.
     */
    private static final int MESSAGE = 10;
    /**
     * Slot of the "Currency Mail" button, which is absent when Alice lacks the send-money
     * permission.
     */
    private static final int CURRENCY = 16;

    @TempDir
    Path dir;

    @Test
    void composeButtonOpensTheComposeMenuWhoseBackAndCloseWork() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // Slot 19 of the inbox chest is the compose button.
            String out = server.run("join Alice", "Alice /mail", "click Alice 19");
            assertTrue(out.contains("[Alice] menu \"Compose Mail\" (27 slots)") && out.contains("10: WRITABLE_BOOK x1 \"Message Mail\"")
                    && out.contains("13: CHEST x1 \"Item Mail\"") && out.contains("16: GOLD_INGOT x1 \"Currency Mail\"")
                    && out.contains("18: ARROW x1 \"Back to Inbox\"") && out.contains("26: BARRIER x1 \"Close\""), out);
            // Slot 18 leads back to the inbox.
            assertTrue(server.run("click Alice 18").contains("[Alice] menu \"Mail Inbox\""));
            // The compose menu is reopened and closed with slot 26, and "view" confirms that no
            // menu remains open.
            out = server.run("click Alice 19", "click Alice 26", "view Alice");
            assertTrue(out.contains("[Alice] menu closed") && out.contains("Alice has no menu open"), out);
        }
    }

    @Test
    void chatPromptsSendAMessageThatTheRecipientReads() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice", "join Bob");
            // Recipient, subject, body.
            String out = compose(server, MESSAGE, "Bob", "Hi there", "How are you doing");
            assertTrue(out.contains("[Alice] Type the recipient player name") && out.contains("[Bob] New mail from Alice: Hi there")
                    && out.contains("[Alice] Mail sent to Bob.") && out.contains("[Alice] menu \"Mail Inbox\""), out);
            // Prompt answers are taken by the draft and are never shown as public chat.
            assertFalse(out.contains("<Alice>"), out);
            // Slot 0 of Bob's inbox opens the new mail, and its detail shows the book at slot 4
            // with the body text.
            out = server.run("Bob /mail", "click Bob 0");
            assertTrue(out.contains("4: WRITTEN_BOOK x1 \"Hi there\" | From: Alice") && out.contains("How are you doing"), out);
        }
    }

    @Test
    void chatPromptsSendCurrencyWithdrawnFromTheSender() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice", "join Bob", "money Alice 2000");
            // The amount "1,250" is accepted as 1250, so Alice's 2000 drops to 750.
            String out = compose(server, CURRENCY, "Bob", "Coins", "-", "1,250");
            assertTrue(out.contains("[Alice] Currency mail sent to Bob.") && out.contains("[Bob] New currency mail from Alice: Coins")
                    && out.contains("[Alice] menu \"Mail Inbox\""), out);
            // Bob only gains the coins once he claims them.
            out = server.run("money Alice", "Bob /mail claimall", "money Bob");
            assertTrue(out.contains("Alice's balance: 750.0") && out.contains("Bob's balance: 1250.0"), out);
        }
    }

    @Test
    void typingCancelDropsTheDraftAndReopensTheInbox() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice", "join Bob");
            // The draft stops at the subject prompt, so the next line typed is "cancel".
            compose(server, MESSAGE, "Bob");
            String out = server.run("Alice cancel");
            assertTrue(out.contains("[Alice] Mail composition cancelled.") && out.contains("[Alice] menu \"Mail Inbox\""), out);
            // With the draft gone, Alice's next line is ordinary chat that Bob sees, and no mail
            // reached him.
            out = server.run("Alice Hello", "Bob /mail inbox");
            assertTrue(out.contains("[Bob] <Alice> Hello") && out.contains("[Bob] Your inbox is empty."), out);
        }
    }

    @Test
    void promptsRefuseUnknownPlayersAndOutOfRangeInputAndAskAgain() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice", "join Bob");
            // "Nobody" is refused and "Bob" accepted; 65 characters break the 64 limit before
            // "Coins" is accepted; "abc" is not a number and 0 is below 1.0, and "cancel" ends the
            // draft.
            String out = compose(server, CURRENCY, "Nobody", "Bob", "x".repeat(65), "Coins", "-", "abc", "0", "cancel");
            assertTrue(out.contains("That player is not known to this server.") && out.contains("Subject must be 1-64 characters.")
                    && out.contains("Enter a valid currency amount.") && out.contains("Amount must be between 1.0 and 1000000.0.")
                    && out.contains("Mail composition cancelled."), out);
        }
    }

    @Test
    void sendsAreRefusedOnAShortBalanceToYourselfAndDuringTheCooldown() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice", "join Bob", "money Alice 5");
            // A balance of 5 cannot cover 10, so nothing is withdrawn and no currency send is
            // recorded.
            String out = compose(server, CURRENCY, "Bob", "Coins", "-", "10") + server.run("money Alice", "/mailadmin status");
            assertTrue(out.contains("[Alice] sender does not have enough currency") && out.contains("Alice's balance: 5.0")
                    && out.contains("Currency sends: 0 total"), out);
            // Naming herself as the recipient is refused.
            out = compose(server, MESSAGE, "Alice", "Self", "-");
            assertTrue(out.contains("[Alice] sending mail to yourself is disabled"), out);
            // The first send succeeds and starts the cooldown, so the second one, sent straight
            // after, is refused and never reaches Bob's inbox.
            assertTrue(compose(server, MESSAGE, "Bob", "First", "-").contains("Mail sent to Bob."));
            out = compose(server, MESSAGE, "Bob", "Second", "-") + server.run("Bob /mail inbox");
            assertTrue(out.contains("[Alice] player mail send cooldown is active") && !out.contains("Second —"), out);
        }
    }

    @Test
    void composeButtonsFollowTheSendPermissions() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // Only the send-money permission is revoked, and the plain message button stays.
            server.run("join Alice", "perm Alice dratariamail.sendmoney false");
            String out = server.run("Alice /mail", "click Alice 19");
            assertTrue(out.contains("10: WRITABLE_BOOK") && !out.contains("16: GOLD_INGOT"), out);
            // Slot 16 is now empty, so clicking it starts no prompt and the typed "Bob" goes out
            // as chat.
            out = server.run("click Alice 16", "Alice Bob");
            assertTrue(!out.contains("Type the") && out.contains("<Alice> Bob"), out);
        }
    }

    /** Alice opens the compose menu from her inbox, presses a button and types the lines; returns what followed the inbox. */
    static String compose(ConsoleFixture server, int button, String... typed) {
        // Opening the inbox first makes slot 19 the compose button; the output of this run is
        // dropped.
        server.run("Alice /mail");
        // Slot 19 opens the compose menu, and the given button slot picks the kind of mail.
        StringBuilder out = new StringBuilder(server.run("click Alice 19", "click Alice " + button));
        // Each line is typed as Alice in its own run, and the output is appended in order.
        for (String line : typed) {
            out.append(server.run("Alice " + line));
        }
        return out.toString();
    }
}
