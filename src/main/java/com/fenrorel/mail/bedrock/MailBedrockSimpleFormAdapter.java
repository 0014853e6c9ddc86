/*
 * Builds and sends one BedrockGUI simple form entirely through reflection: the probe result
 * supplies the API instance, the form-player class and the form factory, and content, button,
 * onClose and send are looked up by name on the builder's runtime class. Each button's runnable
 * and the close runnable are wrapped in Consumers that ignore their argument. Only a send call
 * that returns a CompletableFuture counts as SENT, and reflective or runtime failures map to
 * INCOMPATIBLE.
 */
package com.fenrorel.mail.bedrock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/** One-shot SimpleForm adapter. */
final class MailBedrockSimpleFormAdapter {
    private static final Logger LOGGER = Logger.getLogger(MailBedrockSimpleFormAdapter.class.getName());

    SendResult send(MailBedrockGuiCompatibilityProbe.Result compatibility, Player player, String title,
                    String body, List<Button> buttons, Runnable onClose) {
        Objects.requireNonNull(compatibility, "compatibility");
        Objects.requireNonNull(player, "player");
        title = requireText(title, "title");
        body = Objects.requireNonNull(body, "body");
        // Inputs are validated before the availability check, so bad arguments throw even when
        // BedrockGUI is absent; List.copyOf keeps a fixed snapshot and rejects null buttons.
        buttons = List.copyOf(Objects.requireNonNull(buttons, "buttons"));
        Objects.requireNonNull(onClose, "onClose");
        if (!compatibility.available()) return SendResult.NOT_AVAILABLE;
        var surface = compatibility.surface().orElseThrow();
        Object api = compatibility.apiInstance().orElseThrow();
        Object formPlayer = MailBedrockFormPlayerProxy.create(surface.formPlayerClass(), player);
        try {
            Object builder = surface.createSimpleForm().invoke(api, title);
            // A null builder from the factory means the API does not match.
            if (builder == null) return SendResult.INCOMPATIBLE;
            Class<?> builderClass = builder.getClass();
            Method content = builderClass.getMethod("content", String.class);
            Method button = builderClass.getMethod("button", String.class, Consumer.class);
            Method close = builderClass.getMethod("onClose", Consumer.class);
            Method send = builderClass.getMethod("send", surface.formPlayerClass());
            content.invoke(builder, body);
            for (Button configured : buttons) {
                Consumer<Object> callback = ignored -> configured.onClick().run();
                button.invoke(builder, configured.label(), callback);
            }
            Consumer<Object> closeCallback = ignored -> onClose.run();
            close.invoke(builder, closeCallback);
            Object result = send.invoke(builder, formPlayer);
            // A failed future logs a warning and runs onClose; a normal completion does nothing
            // here. Any other return type from send counts as INCOMPATIBLE.
            if (result instanceof CompletableFuture<?> future) {
                String playerId = player.getUniqueId().toString();
                // Copied into a new local because the reassigned title parameter cannot be
                // captured by the lambda.
                String formTitle = title;
                future.whenComplete((ignored, throwable) -> {
                    if (throwable != null) {
                        // A failed asynchronous send is logged and treated as a close so the session is released.
                        LOGGER.log(Level.WARNING,
                                "[DratariaMail] BedrockGUI form send failed for " + playerId
                                        + " (title='" + formTitle + "').", throwable);
                        onClose.run();
                    }
                });
                return SendResult.SENT;
            }
            return SendResult.INCOMPATIBLE;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            // InvocationTargetException covers exceptions thrown inside the builder methods
            // themselves.
            return SendResult.INCOMPATIBLE;
        }
    }

    enum SendResult { SENT, NOT_AVAILABLE, INCOMPATIBLE }
    /**
     * Rejects a blank label and a null click action when a button is built.
     */
    record Button(String label, Runnable onClick) { Button { label = requireText(label, "button label"); Objects.requireNonNull(onClick, "onClick"); } }
    /**
     * Throws IllegalArgumentException for null or blank text, and otherwise returns the value
     * unchanged.
     */
    private static String requireText(String value, String label) { if (value == null || value.isBlank()) throw new IllegalArgumentException(label + " cannot be blank"); return value; }
}
