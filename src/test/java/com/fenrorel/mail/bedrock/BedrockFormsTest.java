/*
 * Drives the Bedrock form path of /mail through console scripts, where form commands press
 * numbered buttons and inv lists inventories. A Bedrock player gets the inbox form, and button
 * presses move to the mail detail, claim an attachment, or open the item picker that sends
 * selected stacks as item mail. The last test checks the chest-menu fallback for Java players and
 * for Bedrock players while the BedrockGUI plugin is disabled.
 */
package com.fenrorel.mail.bedrock;

import com.fenrorel.mail.ConsoleFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockFormsTest {
    @TempDir
    Path dir;

    @Test
    void mailOpensTheInboxFormAndAButtonOpensTheDetail() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Bob bedrock", "deliver Bob Welcome item DIAMOND 3");
            String out = server.run("Bob /mail");
            // The form lists Bob's one mail as button 1, and no chest menu is opened.
            assertTrue(out.contains("[Bob] form \"Drataria Mail\"\n  Page 1/1\n  Unread: 1\n  Mail: 1\n"
                    + "  1: [NEW] Welcome / From: Console • 1 attachment(s)\n"), out);
            assertFalse(out.contains("menu \""), out);
            out = server.run("form Bob 1");
            assertTrue(out.contains("[Bob] form \"Welcome\"\n  From: Console\n  1: Claim: "), out);
            // Pressing button 1 again, now on the detail form, claims the diamonds into inventory
            // slot 0.
            assertTrue(server.run("form Bob 1", "inv Bob").contains("0: DIAMOND x3"), server.output());
        }
    }

    @Test
    void theItemPickerSendsTheSelectedStacksAsItemMail() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice", "join Bob bedrock", "give Bob DIAMOND 5", "give Bob DIRT 2", "Bob /mail");
            // Button 2 starts item mail; the three chat lines answer the compose prompts in order
            // before the picker opens.
            String out = server.run("form Bob 2", "Bob Alice", "Bob Gems", "Bob -");
            assertTrue(out.contains("[Bob] form \"Select Mail Items\""), out);
            // The picker numbers inventory slots from 1, while the inv listing numbers them from
            // 0.
            assertTrue(out.contains("  1: diamond x5 / Inventory slot 1\n  2: dirt x2 / Inventory slot 2\n"), out);
            // Button 1 selects the diamonds and button 3 sends; the inbox form then reopens on
            // Bob's empty mailbox with only its action buttons.
            out = server.run("form Bob 1", "form Bob 3");
            assertTrue(out.contains("[Bob] Item mail sent to Alice."), out);
            assertTrue(out.endsWith("[Bob] form \"Drataria Mail\"\n  Page 1/1\n  Unread: 0\n  Mail: 0\n"
                    + "  1: Compose Message\n  2: Compose Item Mail\n  3: Compose Currency Mail\n"
                    + "  4: Claim All Attachments\n"), out);
            out = server.run("inv Bob", "Alice /mail inbox");
            // Only the dirt is left in Bob's inventory, still at slot 1, and Alice's inbox shows
            // the Gems mail with its one attachment.
            assertTrue(out.contains("Bob's inventory:\n  1: DIRT x2\n[Alice]"), out);
            assertTrue(out.contains("Gems — Bob • 1/1 attachment(s) available"), out);
        }
    }

    @Test
    void mailFallsBackToTheChestInboxWithoutBedrockGuiOrForJavaPlayers() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice", "join Bob bedrock");
            String out = server.run("Alice /mail");
            assertTrue(out.contains("[Alice] menu \"Mail Inbox\""), out);
            // With the BedrockGUI plugin disabled, a Bedrock player also gets the chest menu;
            // enabling it again restores the form.
            out = server.run("disable BedrockGUI", "Bob /mail");
            assertTrue(out.contains("[Bob] menu \"Mail Inbox\""), out);
            assertFalse(out.contains("form \""), out);
            out = server.run("enable BedrockGUI", "Bob /mail");
            assertTrue(out.contains("[Bob] form \"Drataria Mail\""), out);
        }
    }
}
