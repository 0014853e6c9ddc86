/*
 * Answers read-only questions about currency-send journals by reading the repository's snapshot
 * and never calling anything else on it. Each public method takes its own fresh snapshot, so two
 * separate calls may see different data. summary() counts journals per state bucket,
 * recoveryRequired() and active() filter and then sort with the shared order(), and journal()
 * looks up one ID. isActive is the single place that decides which states count as still in
 * flight.
 */
package com.fenrorel.mail.send.currency;

import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class CurrencySendInspectionService {
    private final MailRepository repository;

    public CurrencySendInspectionService(MailRepository repository) {
        this.repository = Objects.requireNonNull(repository, "repository");
    }

    /**
     * All four counts come from one snapshot, so they stay consistent with each other and with
     * total. The InspectionSummary check holds because the four buckets split all seven states
     * with no overlap: isActive covers four states and the other three are counted one each.
     */
    public InspectionSummary summary() {
        MailSnapshot snapshot = repository.snapshot();
        long active = snapshot.currencySendJournals().values().stream()
                .filter(CurrencySendInspectionService::isActive)
                .count();
        long recoveryRequired = snapshot.currencySendJournals().values().stream()
                .filter(journal -> journal.state() == CurrencySendJournal.State.RECOVERY_REQUIRED)
                .count();
        long completed = snapshot.currencySendJournals().values().stream()
                .filter(journal -> journal.state() == CurrencySendJournal.State.COMPLETED)
                .count();
        long aborted = snapshot.currencySendJournals().values().stream()
                .filter(journal -> journal.state() == CurrencySendJournal.State.ABORTED)
                .count();
        return new InspectionSummary(snapshot.currencySendJournals().size(), active, recoveryRequired, completed, aborted);
    }

    public List<CurrencySendJournal> recoveryRequired() {
        return repository.snapshot().currencySendJournals().values().stream()
                .filter(journal -> journal.state() == CurrencySendJournal.State.RECOVERY_REQUIRED)
                .sorted(order())
                .toList();
    }

    public List<CurrencySendJournal> active() {
        return repository.snapshot().currencySendJournals().values().stream()
                .filter(CurrencySendInspectionService::isActive)
                .sorted(order())
                .toList();
    }

    public Optional<CurrencySendJournal> journal(UUID journalId) {
        if (journalId == null) {
            return Optional.empty();
        }
        // An unknown ID makes get return null, which becomes an empty Optional. A null ID is
        // answered early, before any snapshot is taken.
        return Optional.ofNullable(repository.snapshot().currencySendJournals().get(journalId));
    }

    /**
     * Orders journals with the most recently updated first. Ties on updatedAt are broken by the
     * journal ID's string form, so the listing order is repeatable across calls.
     */
    private static Comparator<CurrencySendJournal> order() {
        return Comparator.comparing(CurrencySendJournal::updatedAt).reversed()
                .thenComparing(journal -> journal.journalId().toString());
    }

    /**
     * The switch has no default branch, so adding a State fails to compile until the new state is
     * placed in one group. This keeps summary's sum check from silently breaking.
     */
    private static boolean isActive(CurrencySendJournal journal) {
        CurrencySendJournal.State state = journal.state();
        return switch (state) {
            case PREPARED,
                    WITHDRAW_IN_PROGRESS,
                    WITHDRAW_APPLIED,
                    MAIL_COMMITTED -> true;
            case COMPLETED,
                    RECOVERY_REQUIRED,
                    ABORTED -> false;
        };
    }

    public record InspectionSummary(
            long total,
            long active,
            long recoveryRequired,
            long completed,
            long aborted
    ) {
        /**
         * Rejects negative counts and any set of counts whose sum differs from total. For example,
         * total 5 with counts 2, 1, 1, 0 sums to 4 and throws.
         */
        public InspectionSummary {
            if (total < 0 || active < 0 || recoveryRequired < 0 || completed < 0 || aborted < 0) {
                throw new IllegalArgumentException("currency-send inspection counts cannot be negative");
            }
            if (active + recoveryRequired + completed + aborted != total) {
                throw new IllegalArgumentException("currency-send inspection counts must equal total");
            }
        }
    }
}
