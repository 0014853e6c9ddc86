/*
 * Tests drive the chest menus that "/mail" opens by clicking slot numbers. The inbox shows 18
 * mails per page in slots 0-17, with page arrows at 18 and 26. Clicking a mail opens a 36-slot
 * detail menu, whose slots act on that mail: attachments from 9, back at 27, mark unread at 28,
 * claim all at 30 and delete at 34, each returning to the inbox or refreshing the detail. State
 * changed by a click is checked through the next menu drawn, the inventory, the balance or the
 * admin status.
 */
package com.fenrorel.mail.gui;

import com.fenrorel.mail.ConsoleFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MailJavaGuiTest {
    @TempDir
    Path dir;

    @Test
    void mailOpensTheInboxChestPagesAndOpensADetailThatMarksTheMailRead() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice");
            // Nineteen letters fill page 1 (slots 0-17) and leave one for page 2.
            for (int i = 1; i <= 19; i++) {
                server.run("deliver Alice Letter " + i);
            }
            String out = server.run("Alice /mail");
            assertTrue(out.contains("[Alice] menu \"Mail Inbox\" (27 slots)") && out.contains("17: WRITABLE_BOOK")
                    && out.contains("\"Page 1/2\" | Unread: 19 | Mail: 19") && out.contains("26: ARROW x1 \"Next Page\""), out);
            // Slot 26 is the next-page arrow.
            out = server.run("click Alice 26");
            // Page 2 has only slot 0 filled, so no slot 1 line appears.
            assertTrue(out.contains("\"Page 2/2\"") && out.contains("18: ARROW x1 \"Previous Page\"")
                    && out.contains("0: WRITABLE_BOOK x1 \"Letter ") && !out.contains("\n  1: "), out);
            // The attachment indicator at slot 31 reads 1/1 even though this letter carries none.
            out = server.run("click Alice 0");
            assertTrue(out.contains("[Alice] menu \"Mail Detail\" (36 slots)") && out.contains("4: WRITTEN_BOOK x1 \"Letter ")
                    && out.contains("31: PAPER x1 \"Attachments 1/1\""), out);
            // Slot 27 returns to page 2, where the opened letter now has a PAPER icon and unread
            // falls from 19 to 18.
            out = server.run("click Alice 27");
            assertTrue(out.contains("0: PAPER x1 \"Letter ") && out.contains("\"Page 2/2\" | Unread: 18 | Mail: 19"), out);
        }
    }

    @Test
    void detailClaimsOneAttachmentThenClaimsAllIntoInventoryAndBalance() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // Attachments are laid out from slot 9 in order: diamonds at 9, emeralds at 10,
            // currency at 11.
            server.run("join Alice", "deliver Alice Parcel item DIAMOND 3 item EMERALD 2 money 50", "Alice /mail");
            // Opens the parcel and claims only the diamonds.
            String out = server.run("click Alice 0", "click Alice 9");
            assertTrue(out.contains("[Alice] attachment claimed") && out.contains("9: DIAMOND x3 | Mail attachment | Status: Claimed")
                    && out.contains("10: EMERALD x2 | Mail attachment | Status: Available | Click to claim."), out);
            // Claim all takes the two attachments still left, the emeralds and the currency.
            out = server.run("click Alice 30", "inv Alice", "money Alice");
            assertTrue(out.contains("all available attachments claimed (claimed 2, deferred 0, recovery 0)")
                    && out.contains("11: GOLD_INGOT x1 \"Currency Attachment\" | Amount: 50.00 | Currency: coins | Status: Claimed"), out);
            // Both stacks fill the first free slots, and the balance goes from 0 to 50.
            assertTrue(out.contains("0: DIAMOND x3") && out.contains("1: EMERALD x2") && out.contains("Alice's balance: 50.0"), out);
        }
    }

    @Test
    void detailMarksUnreadAndDeletesTheMail() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice", "deliver Alice Note", "Alice /mail", "click Alice 0");
            // Slot 28 marks the mail unread and returns to the inbox, where the icon goes back to
            // the book.
            String out = server.run("click Alice 28");
            assertTrue(out.contains("[Alice] Mail marked unread.") && out.contains("0: WRITABLE_BOOK x1 \"Note\"")
                    && out.contains("Unread: 1 | Mail: 1"), out);
            // The mail is reopened and deleted, which leaves the empty-inbox barrier at slot 13.
            out = server.run("click Alice 0", "click Alice 34", "/mailadmin status");
            assertTrue(out.contains("[Alice] Mail deleted.") && out.contains("13: BARRIER x1 \"No Mail\"")
                    && !out.contains("no longer available") && out.contains("Messages: 1 total, 0 active"), out);
        }
    }

    @Test
    void unclaimableValueStaysAvailableAndBlocksTheDelete() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // 2304 stone is 36 stacks of 64, which fills every storage slot so the diamonds have
            // no room.
            server.run("join Alice", "deliver Alice Parcel item DIAMOND 3 money 50", "give Alice STONE 2304",
                    "Alice /mail", "click Alice 0");
            String out = server.run("click Alice 9");
            assertTrue(out.contains("insufficient empty storage slots")
                    && out.contains("9: DIAMOND x3 | Mail attachment | Status: Available"), out);
            // Claim all still takes the currency and defers the item.
            out = server.run("click Alice 30");
            assertTrue(out.contains("(claimed 1, deferred 1, recovery 0)"), out);
            // The deferred item blocks the delete, and the detail menu stays open.
            out = server.run("click Alice 34");
            assertTrue(out.contains("Claim every attachment before deleting this mail.")
                    && out.contains("[Alice] menu \"Mail Detail\""), out);
        }
    }

    @Test
    void menuClicksNeverMoveItemsAndStaleOrUnpermittedClicksDoNothing() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            String id = ConsoleFixture.idAfter(server.run("join Alice", "give Alice DIAMOND",
                    "deliver Alice Note", "Alice /mail inbox"), "/mail read ");
            // Reopens the inbox chest so the clicks below hit its menu.
            server.run("Alice /mail");
            // 22 is the page info, 54 the first hotbar slot below the chest; neither is a button.
            String out = server.run("click Alice 22", "click Alice 54", "drag Alice 0 1", "inv Alice");
            // No item left a slot and no menu was opened.
            assertFalse(out.contains("(item taken)") || out.contains("menu \""), out);
            assertTrue(out.contains("0: DIAMOND x1"), out);
            // The permission is revoked for a single click, then reset with "unset" for the steps
            // after.
            out = server.run("perm Alice dratariamail.use false", "click Alice 0", "perm Alice dratariamail.use unset");
            assertFalse(out.contains("Mail Detail"), out);
            // The mail is deleted by command while the chest still shows it, so clicking its stale
            // slot reports it gone and redraws the empty inbox.
            out = server.run("Alice /mail delete " + id, "click Alice 0");
            assertTrue(out.contains("That mail is no longer available.") && out.contains("13: BARRIER x1 \"No Mail\""), out);
        }
    }
}
