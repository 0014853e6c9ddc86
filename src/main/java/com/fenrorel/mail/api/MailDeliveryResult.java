package com.fenrorel.mail.api;

import java.util.Objects;
import java.util.UUID;

/// Immutable result describing whether a delivery request became durable mail.
///
/// @param status delivery outcome
/// @param mailId persisted message identifier for successful outcomes
/// @param message diagnostic message
public record MailDeliveryResult(
        MailDeliveryResult.Status status,
        UUID mailId,
        String message) {

    /// Delivery outcomes returned by [MailDeliveryService].
    public enum Status {

        /// Mail was accepted durably.
        ACCEPTED,

        /// A retry matched an existing idempotent delivery.
        IDEMPOTENT_REPLAY,

        /// A capacity limit rejected delivery.
        CAPACITY_REJECTED,

        /// The idempotency key conflicts with an existing delivery.
        IDEMPOTENCY_CONFLICT,

        /// The request was invalid.
        INVALID_REQUEST,

        /// Persisting the mail failed.
        PERSISTENCE_FAILURE
    }

    /// Validates result state.
    ///
    /// @param status delivery outcome
    /// @param mailId nullable for failures and present for accepted outcomes
    /// @param message diagnostic message
    /// @throws IllegalArgumentException when an accepted outcome lacks a message identifier
    public MailDeliveryResult {
        status = Objects.requireNonNull(status, "status");
        // A null message is stored as an empty string, so message() never returns null.
        message = message == null ? "" : message;

        // Both success statuses must carry a mail id, so a replay can still point the caller at
        // the stored mail.
        if ((status == Status.ACCEPTED || status == Status.IDEMPOTENT_REPLAY) && mailId == null) {
            throw new IllegalArgumentException("successful delivery result requires mailId");
        }
    }

    ///
    /// Returns whether the result represents durable mail.
    ///
    /// @return accepted or idempotent replay
    ///
    public boolean accepted() {
        // Returns true for both success statuses, so an idempotent replay counts as durable mail
        // in the same way as a fresh acceptance.
        return status == Status.ACCEPTED || status == Status.IDEMPOTENT_REPLAY;
    }

    ///
    /// Creates an accepted result.
    ///
    /// @param mailId persisted identifier
    /// @return accepted result
    ///
    public static MailDeliveryResult accepted(UUID mailId) {
        return new MailDeliveryResult(Status.ACCEPTED, mailId, "mail accepted durably");
    }

    ///
    /// Creates an idempotent replay result.
    ///
    /// @param mailId existing identifier
    /// @return replay result
    ///
    public static MailDeliveryResult replay(UUID mailId) {
        return new MailDeliveryResult(Status.IDEMPOTENT_REPLAY, mailId, "matching idempotent delivery already exists");
    }

    ///
    /// Creates a non-persistent failure result.
    ///
    /// @param status failure status
    /// @param message diagnostic message
    /// @return failure result
    ///
    public static MailDeliveryResult failure(Status status, String message) {
        // Success statuses must go through accepted() or replay() so they always carry an id; this
        // guard fails early instead of in the constructor.
        if (status == Status.ACCEPTED || status == Status.IDEMPOTENT_REPLAY) {
            throw new IllegalArgumentException("failure status cannot be successful");
        }
        return new MailDeliveryResult(status, null, message);
    }
}
