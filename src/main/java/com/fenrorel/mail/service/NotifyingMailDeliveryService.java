/*
 * Wraps another delivery service and, after an accepted delivery, tells the recipient in chat if
 * they are online. The delegate always runs first, so validation, persistence and idempotency stay
 * its job. This class only adds the notice and returns the delegate's result unchanged.
 */
package com.fenrorel.mail.service;

import com.fenrorel.mail.api.MailDeliveryRequest;
import com.fenrorel.mail.api.MailDeliveryResult;
import com.fenrorel.mail.api.MailDeliveryService;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class NotifyingMailDeliveryService implements MailDeliveryService {
    private final MailDeliveryService delegate;
    private final Server server;
    private final BiConsumer<Player, Component> notifier;

    public NotifyingMailDeliveryService(MailDeliveryService delegate, Server server) {
        // The default notifier sends the component through CommandSender.sendMessage; the
        // package-private constructor accepts another consumer.
        this(delegate, server, CommandSender::sendMessage);
    }

    NotifyingMailDeliveryService(
            MailDeliveryService delegate,
            Server server,
            BiConsumer<Player, Component> notifier
    ) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.server = Objects.requireNonNull(server, "server");
        this.notifier = Objects.requireNonNull(notifier, "notifier");
    }

    @Override
    public MailDeliveryResult deliver(MailDeliveryRequest request) {
        final MailDeliveryResult result = delegate.deliver(request);
        // Null requests and every status other than ACCEPTED skip the notice; the null check comes
        // after the delegate call because the delegate still answers a null request.
        if (request == null || result.status() != MailDeliveryResult.Status.ACCEPTED) {
            return result;
        }
        // getPlayer returns null for players who are not online, so offline recipients get no
        // notice, though their mail is already delivered.
        final Player recipient = server.getPlayer(request.recipientId());
        if (recipient != null && recipient.isOnline()) {
            notifier.accept(
                    recipient,
                    Component.text(
                            "New mail from " + request.sender().displayName()
                                    + ": " + request.subject(),
                            NamedTextColor.GOLD
                    ).clickEvent(ClickEvent.runCommand("/mail"))
            );
        }
        return result;
    }
}
