// Stand-in for the BedrockGUI plugin's custom form builder (the result of BedrockGUIApi.createCustomForm), written from DratariaMail's compatibility probe.
package it.pintux.life.common.api;

import it.pintux.life.common.utils.FormPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** Only the probe looks at it; the stand-in shows no custom forms, so send fails. */
public class CustomFormBuilder {
    private final String title;
    private final List<String> inputs = new ArrayList<>();
    private Consumer<Object> onSubmit = ignored -> { };
    private Consumer<Object> onClose = ignored -> { };

    CustomFormBuilder(String title) {
        this.title = title;
    }

    /** Four texts, as the probe looks the method up; the first is kept as the input's name. */
    public CustomFormBuilder namedInput(String name, String second, String third, String fourth) {
        inputs.add(name);
        return this;
    }

    public CustomFormBuilder onSubmit(Consumer<Object> onSubmit) {
        this.onSubmit = onSubmit;
        return this;
    }

    public CustomFormBuilder onClose(Consumer<Object> onClose) {
        this.onClose = onClose;
        return this;
    }

    public CompletableFuture<Void> send(FormPlayer player) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "the BedrockGUI stand-in shows no custom forms (" + title + ")"));
    }
}
