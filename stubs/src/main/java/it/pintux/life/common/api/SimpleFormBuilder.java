// Stand-in for the BedrockGUI plugin's simple form builder (the result of BedrockGUIApi.createSimpleForm), written from DratariaMail's reflective calls.
package it.pintux.life.common.api;

import com.fenrorel.standin.bedrock.BedrockGuiStandIn;
import it.pintux.life.common.utils.FormPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** A mutable form: content, buttons in call order, a close callback; send shows it to the player. */
public class SimpleFormBuilder {
    private final BedrockGuiStandIn plugin;
    private final String title;
    private final List<BedrockGuiStandIn.Button> buttons = new ArrayList<>();
    private String content = "";
    private Consumer<Object> onClose = ignored -> { };

    SimpleFormBuilder(BedrockGuiStandIn plugin, String title) {
        this.plugin = plugin;
        this.title = title;
    }

    public SimpleFormBuilder content(String content) {
        this.content = content;
        return this;
    }

    public SimpleFormBuilder button(String label, Consumer<Object> onClick) {
        buttons.add(new BedrockGuiStandIn.Button(label, onClick));
        return this;
    }

    public SimpleFormBuilder onClose(Consumer<Object> onClose) {
        this.onClose = onClose;
        return this;
    }

    public CompletableFuture<Void> send(FormPlayer player) {
        return plugin.show(player.getUniqueId(), new BedrockGuiStandIn.Form(title, content, List.copyOf(buttons), onClose));
    }
}
