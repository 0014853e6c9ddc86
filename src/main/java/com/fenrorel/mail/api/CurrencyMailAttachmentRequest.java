/*
 * Builds a currency attachment after validating it. The identifier is trimmed and lower-cased with
 * the root locale before the blank check, so " Gold " becomes "gold" and "  " is rejected.
 */
package com.fenrorel.mail.api;

import com.fenrorel.mail.domain.attachment.AttachmentType;

import java.util.Locale;
import java.util.Objects;

/// Caller-owned currency attachment.
///
/// @param currencyId currency identifier, trimmed and lower-cased
/// @param amount positive finite amount
public record CurrencyMailAttachmentRequest(String currencyId, double amount) implements MailAttachmentRequest {

    public CurrencyMailAttachmentRequest {
        currencyId = Objects.requireNonNull(currencyId, "currencyId").trim().toLowerCase(Locale.ROOT);
        if (currencyId.isEmpty()) {
            throw new IllegalArgumentException("currencyId cannot be blank");
        }
        // The isFinite test catches NaN, which amount <= 0 alone would let through because every
        // NaN comparison is false; infinities and non-positive amounts also throw.
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            throw new IllegalArgumentException("amount must be finite and greater than 0");
        }
    }

    @Override
    public AttachmentType type() {
        return AttachmentType.CURRENCY;
    }
}
