/*
 * Checks the unread, total and unclaimed mail placeholders through the fixture's papi line, which
 * prints the filled text after "[Alice] papi:".
 */
package com.fenrorel.mail.placeholder;

import com.fenrorel.mail.ConsoleFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

class PlaceholderTest {
    private static final String TEXT = "papi Alice %dratariamail_unread% %dratariamail_total% %dratariamail_unclaimed%";

    @TempDir
    Path dir;

    @Test
    void servesUnreadTotalAndUnclaimedForAPlayerWithMail() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice", "deliver Alice Supplies item DIAMOND 2 item DIRT 4 item STONE 1",
                    "deliver Alice Hello", "tick 100");
            String out = server.run(TEXT);
            // Two mails, one carrying three item attachments, give 2 unread, 2 total and 3
            // unclaimed.
            assertTrue(out.contains("[Alice] papi: 2 2 3"), out);
            out = server.run("Alice /mail claimall", "tick 100", TEXT);
            // After claimall the unclaimed count drops to 0, while unread and total stay at 2.
            assertTrue(out.contains("[Alice] papi: 2 2 0"), out);
        }
    }

    @Test
    void registersAgainWhenPlaceholderApiIsEnabledAgain() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // The placeholders still resolve after PlaceholderAPI is disabled and enabled again,
            // so the values are registered anew on enable.
            server.run("join Alice", "deliver Alice Hello", "disable PlaceholderAPI", "enable PlaceholderAPI");
            String out = server.run(TEXT);
            assertTrue(out.contains("[Alice] papi: 1 1 0"), out);
        }
    }
}
