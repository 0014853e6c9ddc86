/*
 * Tests cover item mail, where the compose helper's "Item Mail" button, once recipient, subject
 * and body are typed, opens a 54-slot selection chest mirroring Alice's inventory. Clicking a
 * stack toggles its selection, and slot 49 sends the selected stacks; the stacks leave her
 * inventory only if the send succeeds. Slot 45 cancels the selection, and quitting drops the
 * draft, both without creating mail.
 */
package com.fenrorel.mail.compose;

import com.fenrorel.mail.ConsoleFixture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.fenrorel.mail.compose.MailComposeTest.compose;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MailItemSelectionTest {
    /**
     * Slot of the "Item Mail" button in the compose menu.
     */
    private static final int ITEM = 13;

    @TempDir
    Path dir;

    @Test
    void selectionChestSendsTheSelectedStackToTheRecipient() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // The diamonds go to inventory slot 0 and the stone to slot 1, which the clicks below
            // depend on.
            server.run("join Alice", "join Bob", "give Alice DIAMOND 5", "give Alice STONE 10");
            String out = compose(server, ITEM, "Bob", "Gems", "For you");
            // The selection limit shown is 9, taken from the default config.
            assertTrue(out.contains("[Alice] menu \"Select Mail Items\" (54 slots)") && out.contains("0: DIAMOND x5 | Click to select")
                    && out.contains("49: CHEST x1 \"Send Selected Items\" | Selected: 0/9"), out);
            // Clicking slot 0 selects the diamonds; "view" prints the menu again to show the new
            // state.
            out = server.run("click Alice 0", "view Alice");
            assertTrue(out.contains("0: DIAMOND x5 | Selected for Mail") && out.contains("Selected: 1/9"), out);
            // The stone stays in slot 1 after the diamonds are removed from slot 0.
            out = server.run("click Alice 49", "inv Alice");
            assertTrue(out.contains("[Alice] Item mail sent to Bob.") && out.contains("[Bob] New item mail from Alice: Gems")
                    && out.contains("[Alice] menu \"Mail Inbox\"") && out.contains("1: STONE x10") && !out.contains("0: DIAMOND"), out);
            // The diamonds reach Bob only once he claims them.
            assertTrue(server.run("Bob /mail claimall", "inv Bob").contains("0: DIAMOND x5"));
        }
    }

    @Test
    void plainShulkerBoxIsRefusedAndTheSelectionIsKept() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice", "join Bob", "give Alice SHULKER_BOX");
            compose(server, ITEM, "Bob", "Box", "-");
            // The refused send keeps the box selected and in Alice's inventory, and no item send
            // is counted.
            String out = server.run("click Alice 0", "click Alice 49", "view Alice", "inv Alice", "/mailadmin status");
            assertTrue(out.contains("[Alice] shulker boxes are disabled for player mail")
                    && out.contains("0: SHULKER_BOX x1 | Selected for Mail") && out.contains("0: SHULKER_BOX x1\n")
                    && out.contains("Item sends: 0 total"), out);
        }
    }

    @Test
    void selectionChestNeedsAStackAndStopsAtTheAttachmentLimit() throws IOException {
        // The config is written into the plugin folder before the fixture starts, copied from the
        // bundled config with the attachment limit lowered from 9 to 1.
        Path config = Files.createDirectories(dir.resolve("plugins/DratariaMail")).resolve("config.yml");
        Files.writeString(config, Files.readString(Path.of("src/main/resources/config.yml"))
                .replace("max-item-attachments-per-mail: 9", "max-item-attachments-per-mail: 1"));
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice", "join Bob", "give Alice DIAMOND", "give Alice STONE");
            compose(server, ITEM, "Bob", "Gems", "-");
            // Sending with nothing selected is refused, the first stack is selected, and the
            // second is refused because the limit of 1 is reached.
            String out = server.run("click Alice 49", "click Alice 0", "click Alice 1", "view Alice");
            assertTrue(out.contains("Select at least one item stack.") && out.contains("You can attach at most 1 item stacks.")
                    && out.contains("1: STONE x1 | Click to select") && out.contains("Selected: 1/1"), out);
        }
    }

    @Test
    void cancellingTheSelectionOrQuittingEndsTheDraftWithNothingSent() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice", "join Bob", "give Alice DIAMOND");
            compose(server, ITEM, "Bob", "Gems", "-");
            // Slot 45 cancels, and the diamond stays in slot 0.
            String out = server.run("click Alice 0", "click Alice 45", "inv Alice");
            assertTrue(out.contains("[Alice] menu \"Mail Inbox\"") && out.contains("0: DIAMOND x1"), out);
            // This second draft stops at the subject prompt.
            compose(server, ITEM, "Bob");
            // After quitting and rejoining, "Gems" is plain chat rather than a subject, and no
            // mail was ever stored.
            out = server.run("quit Alice", "join Alice", "Alice Gems", "/mailadmin status");
            assertTrue(out.contains("[Bob] <Alice> Gems") && out.contains("Messages: 0 total"), out);
        }
    }
}
