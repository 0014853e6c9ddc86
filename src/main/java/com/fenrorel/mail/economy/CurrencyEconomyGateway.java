/*
 * Defines a currency contract with three calls: read a balance, withdraw, and deposit. Each call
 * returns an immutable result record rather than throwing. A balance result is either available
 * with a finite balance or unavailable with a message. A mutation result is a success, a
 * rejection, or an ambiguous outcome in which the balance may or may not have changed. Both
 * records require a status and turn a null message into an empty string.
 */
package com.fenrorel.mail.economy;

import java.util.Objects;
import java.util.UUID;

/**
 * Database-agnostic currency ownership adapter.
 */
public interface CurrencyEconomyGateway {

    BalanceResult balance(UUID playerId);

    MutationResult withdraw(UUID playerId, double amount);

    MutationResult deposit(UUID playerId, double amount);

    record BalanceResult(BalanceResult.Status status, double balance, String message) {

        public BalanceResult {
            status = Objects.requireNonNull(status, "status");
            message = message == null ? "" : message;
            // Only an available result must hold a finite balance, so an unavailable result can
            // carry a placeholder such as the 0 used by unavailable(...).
            if (status == Status.AVAILABLE && !Double.isFinite(balance)) {
                throw new IllegalArgumentException("available balance must be finite");
            }
        }

        public boolean available() {
            return status == Status.AVAILABLE;
        }

        public static BalanceResult available(double balance) {
            return new BalanceResult(Status.AVAILABLE, balance, "");
        }

        public static BalanceResult unavailable(String message) {
            return new BalanceResult(Status.UNAVAILABLE, 0D, message);
        }

        public enum Status {
            AVAILABLE,
            UNAVAILABLE
        }
    }

    record MutationResult(
            MutationResult.Status status,
            double balance,
            String message
    ) {

        public MutationResult {
            status = Objects.requireNonNull(status, "status");
            message = message == null ? "" : message;
            // Infinities are refused but NaN is allowed, because ambiguous outcomes and some
            // rejections use NaN to mean that no balance is known.
            if (Double.isInfinite(balance)) {
                throw new IllegalArgumentException("balance cannot be infinite");
            }
        }

        public boolean successful() {
            return status == Status.SUCCESS;
        }

        public static MutationResult success(double balance, String message) {
            return new MutationResult(Status.SUCCESS, balance, message);
        }

        public static MutationResult rejected(double balance, String message) {
            return new MutationResult(Status.REJECTED, balance, message);
        }

        public static MutationResult ambiguous(String message) {
            // An ambiguous result never reports a balance, so callers must not read the balance
            // field as a real value.
            return new MutationResult(Status.AMBIGUOUS, Double.NaN, message);
        }

        public enum Status {
            SUCCESS,
            REJECTED,
            AMBIGUOUS
        }
    }
}
