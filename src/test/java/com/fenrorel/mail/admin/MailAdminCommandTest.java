/*
 * Checks the /mailadmin command surface through console scripts: the help text and tab completion
 * an operator gets, and the refusal and empty completions for a player without the inspect
 * permission. It also checks that inspect alone shows the read-only commands while expire, cleanup
 * and resolve are refused. The first two tests start from an empty work directory; the third loads
 * AdminState so status has records to count.
 */
package com.fenrorel.mail.admin;

import com.fenrorel.mail.ConsoleFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.fenrorel.mail.admin.AdminState.*;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** J47: /mailadmin help, tab completion and the permission refusals. */
class MailAdminCommandTest {
    @TempDir
    Path dir;

    @Test
    void helpAndTabCompletionForAnOperator() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            shows(server.run("join Alice", "op Alice", "Alice /mailadmin help"), "[Alice] Drataria Mail Admin",
                    "[Alice] /mailadmin recovery [page]", "[Alice] /mailadmin expire", "[Alice] /mailadmin cleanup",
                    "[Alice] /mailadmin resolve <item|currency|claim> <uuid> <applied|not-applied> <audit note...>");
            // An unknown subcommand prints the help lines, checked here by the mailbox line.
            shows(server.run("Alice /mailadmin what"), "[Alice] /mailadmin mailbox <player|uuid>");
            // The trailing space after BOB's UUID makes the fixture complete the outcome argument,
            // not the UUID itself.
            shows(server.run("tab Alice /mailadmin c", "tab Alice /mailadmin resolve c",
                            "tab Alice /mailadmin resolve item " + BOB + " "),
                    "[Alice] tab: [currencyjournal, claimjournal, cleanup]", "[Alice] tab: [currency, claim]",
                    "[Alice] tab: [applied, not-applied]");
        }
    }

    @Test
    void playersWithoutInspectAreRefusedAndGetNoCompletions() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // With neither op nor a permission, both the bare command and help are refused, and
            // completion returns an empty list.
            String out = server.run("join Alice", "Alice /mailadmin", "Alice /mailadmin help", "tab Alice /mailadmin ");
            shows(out, "[Alice] You do not have permission to inspect Drataria Mail.", "[Alice] tab: []");
            assertFalse(out.contains("Drataria Mail Admin"), out);
        }
    }

    @Test
    void maintenanceNeedsTheMaintainPermissionOnTopOfInspect() throws Exception {
        try (ConsoleFixture server = AdminState.start(dir)) {
            String out = server.run("join Alice", "perm Alice dratariamail.admin.inspect true", "Alice /mailadmin help",
                    "tab Alice /mailadmin resolve ");
            // Inspect alone lists the read-only help lines, hides the maintenance ones and gives
            // no resolve completions.
            shows(out, "[Alice] /mailadmin recovery [page]", "[Alice] tab: []");
            assertFalse(out.contains("/mailadmin expire"), out);
            shows(server.run("Alice /mailadmin expire", "Alice /mailadmin cleanup",
                            "Alice /mailadmin resolve item " + ITEM_SEND + " not-applied nothing"),
                    "[Alice] You do not have permission to run Drataria Mail maintenance.",
                    "[Alice] You do not have permission to resolve Drataria Mail recovery incidents.");
            // Status still works, and its counts are still those of AdminState, so the refused
            // resolve left ITEM_SEND in recovery.
            shows(server.run("Alice /mailadmin status"), "Messages: 6 total, 5 active, 5 unread, 1 past expiry",
                    "Item sends: 2 total, 0 active, 1 recovery, 1 complete");
        }
    }
}
