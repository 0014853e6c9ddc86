/*
 * Uses MailDeliveryService as another plugin would, by taking the provider from the server's
 * services manager, and also through the console deliver line. The tests cover replay of one
 * idempotency key, refusals returned as INVALID_REQUEST with a reason in the message, and capacity
 * and key-conflict statuses read from the deliver line's printed result. They also check that a
 * metadata key containing a dot survives a restart of the fixture on the same folder.
 */
package com.fenrorel.mail.service;

import com.fenrorel.mail.ConsoleFixture;
import com.fenrorel.mail.api.CurrencyMailAttachmentRequest;
import com.fenrorel.mail.api.ItemMailAttachmentRequest;
import com.fenrorel.mail.api.MailAttachmentRequest;
import com.fenrorel.mail.api.MailDeliveryRequest;
import com.fenrorel.mail.api.MailDeliveryResult;
import com.fenrorel.mail.api.MailDeliveryService;
import com.fenrorel.mail.domain.SenderIdentity;
import com.fenrorel.standin.server.StandInServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.fenrorel.mail.api.MailDeliveryResult.Status.ACCEPTED;
import static com.fenrorel.mail.api.MailDeliveryResult.Status.IDEMPOTENT_REPLAY;
import static com.fenrorel.mail.api.MailDeliveryResult.Status.INVALID_REQUEST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Another plugin's view: the MailDeliveryService from the services manager, or the console deliver line. */
class MailDeliveryServiceTest {
    /**
     * StandInConsole.join uses the same offlineId(name) call for a joining player, so requests
     * addressed to this id reach the Alice who joins.
     */
    private static final UUID ALICE = StandInServer.offlineId("Alice");
    /**
     * A plugin sender whose name, Shop, shows in the recipient's notice. It is the sender type the
     * service accepts here, unlike a player sender.
     */
    private static final SenderIdentity SHOP = SenderIdentity.plugin("Shop", "shop");

    @TempDir
    Path dir;

    @Test
    void deliversAnItemAndCurrencyOnceForTheSameKey() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice");
            MailDeliveryRequest order = request(SHOP, "order-1",
                    new ItemMailAttachmentRequest(new ItemStack(Material.DIAMOND, 3)),
                    new CurrencyMailAttachmentRequest("coins", 25));
            MailDeliveryResult first = service(server).deliver(order);
            // The same request object is sent twice. The second call must be a replay that returns
            // the first mail's id and creates no new mail.
            MailDeliveryResult again = service(server).deliver(order);
            assertEquals(ACCEPTED, first.status(), first.toString());
            assertEquals(IDEMPOTENT_REPLAY, again.status(), again.toString());
            assertEquals(first.mailId(), again.mailId());
            String out = server.run("Alice /mail claimall", "inv Alice", "money Alice");
            // Exactly one notice proves the replay did not notify Alice a second time.
            long notices = server.output().lines()
                    .filter(line -> line.equals("[Alice] New mail from Shop: Order {click: /mail}")).count();
            assertEquals(1, notices, server.output());
            // "2 claimed" counts both attachments, the item and the currency. The 25 coins appear
            // as a balance of 25.0.
            assertTrue(out.contains("Claim All: 2 claimed") && out.contains("DIAMOND x3"), out);
            assertTrue(out.contains("Alice's balance: 25.0"), out);
        }
    }

    @Test
    void refusesPlayerSendersBlockedItemsShulkerBoxesAndOtherCurrencies() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            server.run("join Alice");
            MailDeliveryService service = service(server);
            // A player sender is refused even with no attachments and no key. The reason is
            // matched as a substring of the result message.
            assertRefused(service.deliver(request(SenderIdentity.player(ALICE, "Alice"), null)), "PLAYER senders");
            assertRefused(service.deliver(request(SHOP, null, item(Material.BEDROCK))), "blocked: BEDROCK");
            assertRefused(service.deliver(request(SHOP, null, item(Material.SHULKER_BOX))), "shulker box");
            assertRefused(service.deliver(request(SHOP, null, item(Material.RED_SHULKER_BOX))), "shulker box");
            assertRefused(service.deliver(request(SHOP, null, new CurrencyMailAttachmentRequest("gems", 5))),
                    "unsupported currency ID: gems");
            // "0 total" confirms that no refused request stored a mail.
            String out = server.run("/mailadmin status");
            assertTrue(out.contains("Messages: 0 total"), out);
            assertFalse(server.output().contains("New mail"), server.output());
        }
    }

    @Test
    void refusesAFullProtectedMailboxAndAKeyReusedForAnotherDelivery() throws IOException {
        // The default config is read from the source tree, so the test must run from the project
        // root. If the text "protected-capacity: 50" changes, replace does nothing and the status
        // list below will not match.
        String config = Files.readString(Path.of("src/main/resources/config.yml"));
        Files.createDirectories(dir.resolve("plugins/DratariaMail"));
        Files.writeString(dir.resolve("plugins/DratariaMail/config.yml"),
                config.replace("protected-capacity: 50", "protected-capacity: 1"));
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            // Trace with capacity 1: "First key k1" is ACCEPTED. "Changed" with the same key is
            // IDEMPOTENCY_CONFLICT. "Second" without a key is CAPACITY_REJECTED because First
            // fills the box. Repeating "First key k1" is IDEMPOTENT_REPLAY even though the box is
            // full.
            String out = server.run("join Alice", "deliver Alice First key k1", "deliver Alice Changed key k1",
                    "deliver Alice Second", "deliver Alice First key k1");
            // StandInConsole prints each result as "deliver: " plus its toString, and the regex
            // keeps only the word after "status=".
            List<String> statuses = out.lines().filter(line -> line.contains("deliver: "))
                    .map(line -> line.replaceAll(".*status=(\\w+).*", "$1")).toList();
            assertEquals(List.of("ACCEPTED", "IDEMPOTENCY_CONFLICT", "CAPACITY_REJECTED", "IDEMPOTENT_REPLAY"),
                    statuses, out);
        }
    }

    @Test
    void keepsAMailWhoseMetadataKeyHoldsADotAcrossARestart() {
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            MailDeliveryResult result = service(server).deliver(new MailDeliveryRequest(ALICE, SHOP, "Order", "Thanks",
                    List.of(item(Material.DIAMOND)), null, Map.of("shop.order-id", "42"), null));
            assertEquals(ACCEPTED, result.status(), result.toString());
        }
        // Opening a second fixture on the same folder after the first has closed acts as a server
        // restart that loads the saved state.
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            String out = server.run("/mailadmin status", "join Alice", "Alice /mail claimall", "inv Alice");
            // Quarantined records must be 0, so the mail with the dotted metadata key reloads as
            // an ordinary message.
            assertTrue(out.contains("Messages: 1 total") && out.contains("Quarantined records: 0"), out);
            assertTrue(out.contains("Claim All: 1 claimed") && out.contains("DIAMOND x1"), out);
        }
    }

    private static MailDeliveryService service(ConsoleFixture server) {
        // The provider is looked up on each call rather than cached, as an outside plugin would
        // do.
        return server.server().getServicesManager().getRegistration(MailDeliveryService.class).getProvider();
    }

    private static MailDeliveryRequest request(SenderIdentity sender, String key, MailAttachmentRequest... attached) {
        // The arguments follow the order that StandInConsole.deliver also uses: recipient, sender,
        // subject, body, attachments, a null Instant, metadata and key.
        return new MailDeliveryRequest(ALICE, sender, "Order", "Thanks", List.of(attached), null, Map.of(), key);
    }

    private static ItemMailAttachmentRequest item(Material material) {
        return new ItemMailAttachmentRequest(new ItemStack(material, 1));
    }

    private static void assertRefused(MailDeliveryResult result, String reason) {
        assertEquals(INVALID_REQUEST, result.status(), result.toString());
        assertTrue(result.message().contains(reason), result.toString());
    }
}
