package com.fenrorel.mail.admin;

import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.MailStatus;
import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;

import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** Atomically applies due expiry to mail records. */
public final class MailExpiryMaintenanceService {
    private final MailRepository repository;
    private final Clock clock;

    /**
     * Creates maintenance using the system clock.
     *
     * @param repository local mail repository
     */
    public MailExpiryMaintenanceService(MailRepository repository) {
        this(repository, Clock.systemUTC());
    }

    MailExpiryMaintenanceService(MailRepository repository, Clock clock) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Expires every active mail whose retention has elapsed.
     *
     * @return deterministic maintenance counts
     */
    public MaintenanceSummary expireDueMail() {
        // The mutate callback cannot return a second value, so the summary is handed out through
        // this reference.
        AtomicReference<MaintenanceSummary> summaryRef = new AtomicReference<>();
        // Read once outside the mutation so every message is judged against the same instant, even
        // if the callback is retried.
        Instant now = clock.instant();
        repository.mutate(current -> {
            // Copying keeps the original map untouched; iteration below reads the original so puts
            // into the copy cannot disturb it.
            Map<UUID, MailMessage> messages = new LinkedHashMap<>(current.messages());
            int expired = 0;
            int unchanged = 0;
            for (MailMessage message : current.messages().values()) {
                // Only active mail is expired; already-terminal mail is counted as unchanged and
                // never re-expired.
                if (message.status() == MailStatus.ACTIVE && message.isExpiredAt(now)) {
                    messages.put(message.mailId(), message.expire(now));
                    expired++;
                } else {
                    unchanged++;
                }
            }
            // Set on every invocation, so if mutate reruns the callback the last run's counts win.
            summaryRef.set(new MaintenanceSummary(expired, unchanged));
            // Returning the same snapshot when nothing expired avoids writing an unchanged state.
            if (expired == 0) return current;
            return new MailSnapshot(messages, current.attachments(), current.recovery(),
                current.itemSendJournals(), current.currencySendJournals(),
                current.attachmentClaimJournals());
        });
        MaintenanceSummary summary = summaryRef.get();
        // Reached only if mutate returned without invoking the callback.
        if (summary == null) {
            throw new IllegalStateException("expiry maintenance produced no summary");
        }
        return summary;
    }

    /**
     * Deterministic expiry summary.
     *
     * @param expired records changed from active to terminal expired
     * @param unchanged all active-not-yet-eligible and already-terminal records observed
     */
    public record MaintenanceSummary(int expired, int unchanged) {
        /** Validates the counts. */
        public MaintenanceSummary {
            if (expired < 0 || unchanged < 0) {
                throw new IllegalArgumentException("maintenance counts cannot be negative");
            }
        }
        /** @return total records inspected */
        public int total() { return expired + unchanged; }
    }
}
