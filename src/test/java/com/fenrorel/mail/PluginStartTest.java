package com.fenrorel.mail;

import com.fenrorel.mail.api.MailDeliveryService;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginStartTest {
    @TempDir
    Path dir;

    @Test
    void enablesWithBothCommandsAndTheDeliveryServiceAndKeepsMailAcrossARestart() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            assertTrue(server.plugin().isEnabled(), server.output());
            assertNotNull(server.server().getServicesManager().getRegistration(MailDeliveryService.class));
            server.run("join Alice", "deliver Alice Welcome");
            assertTrue(server.run("/mailadmin status").contains("Messages: 1 total, 1 active"));
        }
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            assertTrue(server.run("join Alice", "Alice /mail inbox").contains("Welcome"), server.output());
        }
    }

    @Test
    void disablesItselfWithoutAnEconomyProvider() {
        try (ConsoleFixture server = new ConsoleFixture(dir, false)) {
            assertFalse(server.plugin().isEnabled());
            assertTrue(server.output().contains("no economy provider is registered"), server.output());
            assertTrue(server.run("join Alice", "Alice /mail inbox").contains("An internal error occurred"));
        }
    }
}
