/*
 * Checks the mail plugin's chat notices: an unread count on join, a new-mail line to an online
 * recipient, and no join notice when nothing is unread or dratariamail.use is false.
 */
package com.fenrorel.mail.player;

import com.fenrorel.mail.ConsoleFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MailNotificationTest {
    private static final String UNREAD = "unread mail";

    @TempDir
    Path dir;

    @Test
    void tellsAJoiningPlayerHowManyMailsAreUnread() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // Alice joins and quits first because the deliver line refuses a player who has never
            // joined. Both mails therefore arrive while she is offline.
            server.run("join Alice", "quit Alice", "deliver Alice One", "deliver Alice Two");
            String out = server.run("join Alice", "tick 20");
            assertTrue(out.contains("[Alice] You have 2 unread mail messages. Click here or use /mail. {click: /mail}"),
                    out);
            // Mail delivered while the recipient was offline produces no "New mail" line at any
            // point in the output.
            assertFalse(server.output().contains("New mail"), server.output());
        }
    }

    @Test
    void tellsAnOnlineRecipientAboutNewMail() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // The clicks at raw slots 19 and 10 and the three chat lines drive Bob's sending flow
            // in the /mail menu. Hello is the text that appears in Alice's notice.
            String out = server.run("join Alice", "join Bob", "Bob /mail", "click Bob 19", "click Bob 10",
                    "Bob Alice", "Bob Hello", "Bob Hi there");
            assertTrue(out.contains("[Alice] New mail from Bob: Hello"), out);
            assertTrue(out.contains("[Bob] Mail sent to Alice."), out);
        }
    }

    @Test
    void sendsNoJoinNoticeWithNothingUnreadOrWithoutMailPermission() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            String out = server.run("join Alice", "tick 20");
            assertFalse(out.contains(UNREAD), out);
            // Alice quits after each permission change so that the next join line is a fresh join
            // that can send the notice.
            server.run("deliver Alice Hello", "perm Alice dratariamail.use false", "quit Alice");
            out = server.run("join Alice", "tick 20");
            assertFalse(out.contains(UNREAD), out);
            server.run("perm Alice dratariamail.use unset", "quit Alice");
            out = server.run("join Alice", "tick 20");
            // Unsetting the node restores the default permission, and a count of one uses the
            // singular "message".
            assertTrue(out.contains("You have 1 unread mail message."), out);
        }
    }
}
