// Stand-in for the BedrockGUI plugin's API (it.pintux.life.common.api.BedrockGUIApi), written from DratariaMail's reflective calls.
package it.pintux.life.common.api;

import com.fenrorel.standin.bedrock.BedrockGuiStandIn;
import it.pintux.life.common.utils.FormPlayer;

/** The API of the enabled BedrockGUI stand-in; getInstance() is null while it is disabled. */
public class BedrockGUIApi {
    private static volatile BedrockGUIApi instance;

    private final BedrockGuiStandIn plugin;

    private BedrockGUIApi(BedrockGuiStandIn plugin) {
        this.plugin = plugin;
    }

    /** Hook for the stand-in plugin: set on enable, cleared (null) on disable. */
    public static void setInstance(BedrockGuiStandIn plugin) {
        instance = plugin == null ? null : new BedrockGUIApi(plugin);
    }

    public static BedrockGUIApi getInstance() {
        return instance;
    }

    public SimpleFormBuilder createSimpleForm(String title) {
        return new SimpleFormBuilder(plugin, title);
    }

    public CustomFormBuilder createCustomForm(String title) {
        return new CustomFormBuilder(title);
    }

    /** True for players who joined as Bedrock players; never throws. */
    public boolean canReceiveForms(FormPlayer player) {
        try {
            return player != null && plugin.isBedrock(player.getUniqueId());
        } catch (RuntimeException failure) {
            return false;
        }
    }
}
