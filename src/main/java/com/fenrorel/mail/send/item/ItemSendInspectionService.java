/*
 * Read-only queries over the item-send journals held in a repository snapshot, giving per-state
 * counts, filtered lists and lookup by ID. Each public method takes its own fresh snapshot, so two
 * calls may see different data if the repository changes in between. Within one call, every count
 * and list comes from a single snapshot.
 */
package com.fenrorel.mail.send.item;

import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Read-only view of persisted item-send journals.
 * This service only reads repository snapshots; it never changes inventory,
 * mail, attachments, or journal state.
 */
public final class ItemSendInspectionService {
    private final MailRepository repository;

    public ItemSendInspectionService(MailRepository repository) {
        this.repository = Objects.requireNonNull(repository, "repository");
    }

    /**
     * All four counts read the same snapshot, so the summary's consistency check holds. Each
     * journal falls into exactly one bucket, because isActive covers the four in-flight states and
     * the other three are counted by name. For example, 2 PREPARED, 1 COMPLETED and 1 ABORTED give
     * total 4, active 2, recoveryRequired 0, completed 1 and aborted 1.
     */
    public InspectionSummary summary() {
        MailSnapshot snapshot = repository.snapshot();
        long active = snapshot.itemSendJournals().values().stream()
                .filter(ItemSendInspectionService::isActive)
                .count();
        long recoveryRequired = snapshot.itemSendJournals().values().stream()
                .filter(journal -> journal.state() == ItemSendJournal.State.RECOVERY_REQUIRED)
                .count();
        long completed = snapshot.itemSendJournals().values().stream()
                .filter(journal -> journal.state() == ItemSendJournal.State.COMPLETED)
                .count();
        long aborted = snapshot.itemSendJournals().values().stream()
                .filter(journal -> journal.state() == ItemSendJournal.State.ABORTED)
                .count();
        return new InspectionSummary(snapshot.itemSendJournals().size(), active, recoveryRequired, completed, aborted);
    }

    /** Newest first, ties broken by journal ID. */
    public List<ItemSendJournal> recoveryRequired() {
        return repository.snapshot().itemSendJournals().values().stream()
                .filter(journal -> journal.state() == ItemSendJournal.State.RECOVERY_REQUIRED)
                .sorted(Comparator.comparing(ItemSendJournal::updatedAt).reversed()
                        .thenComparing(journal -> journal.journalId().toString()))
                .toList();
    }

    /**
     * Sorted the same way as recoveryRequired(): a journal updated at 10:05 comes before one
     * updated at 10:00. Two journals with equal updatedAt are ordered by the string form of their
     * IDs.
     */
    public List<ItemSendJournal> active() {
        return repository.snapshot().itemSendJournals().values().stream()
                .filter(ItemSendInspectionService::isActive)
                .sorted(Comparator.comparing(ItemSendJournal::updatedAt).reversed()
                        .thenComparing(journal -> journal.journalId().toString()))
                .toList();
    }

    public Optional<ItemSendJournal> journal(UUID journalId) {
        // A null ID returns empty without reading the repository.
        if (journalId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(repository.snapshot().itemSendJournals().get(journalId));
    }

    /**
     * The switch expression has no default branch, so adding a State constant will not compile
     * until it is placed here. Otherwise the summary's sum check could fail for journals in the
     * new state.
     */
    private static boolean isActive(ItemSendJournal journal) {
        return switch (journal.state()) {
            case PREPARED, REMOVAL_IN_PROGRESS, ITEM_REMOVED, MAIL_COMMITTED -> true;
            case COMPLETED, RECOVERY_REQUIRED, ABORTED -> false;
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
         * Enforces that every journal was counted exactly once. A new bucket or a filter that
         * drops a state makes construction throw.
         */
        public InspectionSummary {
            if (total < 0 || active < 0 || recoveryRequired < 0 || completed < 0 || aborted < 0) {
                throw new IllegalArgumentException("item-send inspection counts cannot be negative");
            }
            if (active + recoveryRequired + completed + aborted != total) {
                throw new IllegalArgumentException("item-send inspection counts must equal total");
            }
        }
    }
}
