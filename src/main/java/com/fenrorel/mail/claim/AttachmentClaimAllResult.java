/*
 * Summarizes one claim-all run as an overall status, the per-attachment results and a message,
 * with counters that sort those results by outcome. The factories choose the status: noAvailable
 * and failed carry no results, while completed picks COMPLETE or PARTIAL from the results
 * themselves.
 */
package com.fenrorel.mail.claim;

import java.util.List;
import java.util.Objects;

public record AttachmentClaimAllResult(Status status,
                                       List<AttachmentClaimResult> results,
                                       String message) {

    public enum Status {
        COMPLETE,
        PARTIAL,
        NO_AVAILABLE_ATTACHMENTS,
        FAILED
    }

    /**
     * A null status or null results throws. Results are copied with List.copyOf, so later edits to
     * the caller's list are not seen, and a null message becomes an empty string.
     */
    public AttachmentClaimAllResult {
        status = Objects.requireNonNull(status, "status");
        results = List.copyOf(Objects.requireNonNull(results, "results"));
        message = message == null ? "" : message;
    }

    /**
     * Counts every result whatever its status, so it equals the claimed, deferred, rejected and
     * recovery-required counts added together.
     */
    public int attemptedCount() {
        return results.size();
    }

    public long claimedCount() {
        return results.stream().filter(AttachmentClaimResult::claimed).count();
    }

    public long deferredCount() {
        return results.stream()
                .filter(result -> result.outcome() == AttachmentClaimResult.Outcome.DEFERRED)
                .count();
    }

    public long rejectedCount() {
        return results.stream()
                .filter(result -> result.outcome() == AttachmentClaimResult.Outcome.REJECTED)
                .count();
    }

    public long recoveryRequiredCount() {
        return results.stream()
                .filter(result -> result.outcome() == AttachmentClaimResult.Outcome.RECOVERY_REQUIRED)
                .count();
    }

    public static AttachmentClaimAllResult noAvailable() {
        return new AttachmentClaimAllResult(
                Status.NO_AVAILABLE_ATTACHMENTS, List.of(), "no available attachments to claim");
    }

    public static AttachmentClaimAllResult failed(String message) {
        return new AttachmentClaimAllResult(Status.FAILED, List.of(), message);
    }

    public static AttachmentClaimAllResult completed(List<AttachmentClaimResult> results) {
        // allMatch is true on an empty list, so completed(List.of()) reports COMPLETE. A single
        // result other than CLAIMED, for example one NO_CAPACITY among three, makes it PARTIAL.
        boolean allClaimed = results.stream().allMatch(AttachmentClaimResult::claimed);
        return new AttachmentClaimAllResult(
                allClaimed ? Status.COMPLETE : Status.PARTIAL,
                results,
                allClaimed ? "all available attachments claimed" : "claim-all completed with partial results");
    }
}
