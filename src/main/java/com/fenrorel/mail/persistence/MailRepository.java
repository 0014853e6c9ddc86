package com.fenrorel.mail.persistence;

import java.util.function.UnaryOperator;

/**
 * Durable mail repository with an in-memory, fully validated snapshot.
 */
public interface MailRepository {

    /**
     * Loads and validates the durable source.
     */
    MailSnapshot load();

    /**
     * Returns a defensive copy of the currently loaded snapshot.
     */
    MailSnapshot snapshot();

    /**
     * Persists a fully validated complete snapshot.
     */
    void replace(MailSnapshot candidate);

    /**
     * Applies one serialized mutation, validates the complete workflow state, and
     * persists the result. If the mutation returns the current snapshot, no file
     * is written.
     */
    MailSnapshot mutate(UnaryOperator<MailSnapshot> mutation);
}
