/*
 * Opens the item-selection step for an item draft, trying a native form first and the inventory
 * GUI second. The public constructor wires in the Bedrock form service and the Java GUI service as
 * the two selectors through method references. The package-private constructor lets any pair of
 * selectors be passed in.
 */
package com.fenrorel.mail.compose;

import com.fenrorel.mail.bedrock.MailBedrockItemSelectionFormService;

import java.util.Objects;

import org.bukkit.entity.Player;

public final class MailItemComposePresenter {
  private final NativeSelector nativeSelector;
  private final JavaSelector javaSelector;

  public MailItemComposePresenter(
      MailBedrockItemSelectionFormService bedrockForms, MailItemSelectionGuiService javaGui) {
    this(bedrockForms::open, javaGui::open);
  }

  MailItemComposePresenter(NativeSelector nativeSelector, JavaSelector javaSelector) {
    this.nativeSelector = Objects.requireNonNull(nativeSelector, "nativeSelector");
    this.javaSelector = Objects.requireNonNull(javaSelector, "javaSelector");
  }

  public void open(Player player, MailItemComposeDraft draft) {
    Objects.requireNonNull(player, "player");
    Objects.requireNonNull(draft, "draft");
    // Falls back to the inventory GUI when no native form could be shown.
    if (!nativeSelector.open(player, draft)) {
      javaSelector.open(player, draft);
    }
  }

  @FunctionalInterface
  interface NativeSelector {
    /**
     * Returns false when no form was shown, which makes open fall back to the Java selector.
     */
    boolean open(Player player, MailItemComposeDraft draft);
  }

  @FunctionalInterface
  interface JavaSelector {
    void open(Player player, MailItemComposeDraft draft);
  }
}
