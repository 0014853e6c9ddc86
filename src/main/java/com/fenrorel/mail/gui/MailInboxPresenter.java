/*
 * Opens a player's inbox at a page by first offering it to the native opener and falling back to
 * the Java GUI only when that opener returns false. The public constructor binds the Bedrock form
 * service and Java GUI service as method references. The package-private constructor accepts the
 * two functional interfaces directly.
 */
package com.fenrorel.mail.gui;

import com.fenrorel.mail.bedrock.MailBedrockMailboxFormService;

import java.util.Objects;

import org.bukkit.entity.Player;

/**
 * Route a normalized inbox page to the native Bedrock form or Java GUI from one decision point.
 */
public final class MailInboxPresenter {

    private final NativeInbox nativeInbox;
    private final JavaInbox javaInbox;

    public MailInboxPresenter(
            MailBedrockMailboxFormService bedrockForms,
            MailJavaGuiService javaGui
    ) {
        this(bedrockForms::openInbox, javaGui::openInbox);
    }

    MailInboxPresenter(NativeInbox nativeInbox, JavaInbox javaInbox) {
        this.nativeInbox = Objects.requireNonNull(nativeInbox, "nativeInbox");
        this.javaInbox = Objects.requireNonNull(javaInbox, "javaInbox");
    }

    public void open(Player player, int page) {
        Objects.requireNonNull(player, "player");
        // Pages below 1 are clamped, so 0 or -3 becomes 1. The same clamped page goes to whichever
        // opener runs.
        int safePage = Math.max(1, page);
        if (!this.nativeInbox.open(player, safePage)) {
            this.javaInbox.open(player, safePage);
        }
    }

    @FunctionalInterface
    interface NativeInbox {
        /**
         * A false return hands the player to the Java inbox.
         */
        boolean open(Player player, int page);
    }

    @FunctionalInterface
    interface JavaInbox {
        void open(Player player, int page);
    }
}
