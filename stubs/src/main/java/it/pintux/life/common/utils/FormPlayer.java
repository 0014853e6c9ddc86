// Stand-in for the BedrockGUI plugin's player type (it.pintux.life.common.utils.FormPlayer), written from DratariaMail's reflective calls.
package it.pintux.life.common.utils;

import java.util.UUID;

/** A player forms go to; DratariaMail hands in a proxy of this interface. */
public interface FormPlayer {
    UUID getUniqueId();

    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);

    boolean executeAction(String action);
}
