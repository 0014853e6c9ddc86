/*
 * Claims every attachment a recipient can currently claim by reading one snapshot, choosing that
 * recipient's AVAILABLE attachments in a fixed order, and calling the single-claim service for
 * each in turn. A missing recipient or unreadable state becomes a FAILED result rather than an
 * exception. The per-attachment results are folded into COMPLETE or PARTIAL.
 */
package com.fenrorel.mail.claim;

import com.fenrorel.mail.domain.attachment.AttachmentClaimState;
import com.fenrorel.mail.domain.attachment.MailAttachment;
import com.fenrorel.mail.persistence.MailPersistenceException;
import com.fenrorel.mail.persistence.MailRepository;
import com.fenrorel.mail.persistence.MailSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class DefaultAttachmentClaimAllService implements AttachmentClaimAllService {

    private final MailRepository repository;
    private final AttachmentClaimService claimService;

    public DefaultAttachmentClaimAllService(MailRepository repository,
                                            AttachmentClaimService claimService) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.claimService = Objects.requireNonNull(claimService, "claimService");
    }

    @Override
    public AttachmentClaimAllResult claimAll(UUID recipientId) {
        if (recipientId == null) {
            return AttachmentClaimAllResult.failed("recipientId is required");
        }
        // The candidate list is fixed from this one read; anything that changes afterwards is left
        // for claimService.claim to report per attachment.
        MailSnapshot snapshot;
        try {
            snapshot = repository.snapshot();
        } catch (MailPersistenceException exception) {
            return AttachmentClaimAllResult.failed("mail state is unavailable for claim-all");
        }

        // Oldest createdAt comes first, with ties broken by the string form of the attachment ID,
        // so two attachments created at the same instant always come out in the same order.
        List<UUID> attachmentIds = snapshot.attachments().values().stream()
                .filter(attachment -> attachment.recipientId().equals(recipientId))
                .filter(attachment -> attachment.claimState() == AttachmentClaimState.AVAILABLE)
                .sorted(Comparator.comparing(MailAttachment::createdAt)
                        .thenComparing(attachment -> attachment.attachmentId().toString()))
                .map(MailAttachment::attachmentId)
                .toList();
        if (attachmentIds.isEmpty()) {
            return AttachmentClaimAllResult.noAvailable();
        }

        List<AttachmentClaimResult> results = new ArrayList<>(attachmentIds.size());
        // Claims run one at a time, and the results keep the sorted order.
        for (UUID attachmentId : attachmentIds) {
            results.add(claimService.claim(recipientId, attachmentId));
        }
        return AttachmentClaimAllResult.completed(results);
    }
}
