/*
 * Loads the whole mail state from one YAML file into a MailSnapshot, serves copies of it, and
 * writes every change back as a complete file. All reads and writes are synchronized and gated by
 * LoadState. Nothing but load works until a load succeeds, and a failed load resets the state to
 * empty and keeps blocking until a later load succeeds. A write encodes the candidate, copies the
 * existing file into a sibling backups directory, writes through AtomicFileStore, swaps in a
 * revalidated copy as the current state, and then trims old backups to the retention count.
 */
package com.fenrorel.mail.persistence;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Durable YAML repository with an in-memory complete-state mutation gate.
 *
 * Every mutation encodes the complete candidate before a backup or source write.
 * If the durable source fails to load, the repository blocks every read and
 * mutation until the source loads successfully.
 */
public final class YamlMailRepository implements MailRepository {

    /**
     * NOT_LOADED and LOAD_FAILED_CORRUPT_SOURCE block snapshot, replace and mutate; the two LOADED
     * states differ only in whether the current snapshot holds recovery records.
     */
    public enum LoadState {
        NOT_LOADED,
        LOADED_CLEAN,
        LOADED_WITH_RECOVERY,
        LOAD_FAILED_CORRUPT_SOURCE
    }

    private static final Logger LOGGER = Logger.getLogger(YamlMailRepository.class.getName());
    /**
     * pruneBackups matches both this prefix and the suffix, so only files named this way are ever
     * deleted from the backup directory.
     */
    private static final String BACKUP_PREFIX = "mail-pre-save-";
    private static final String BACKUP_SUFFIX = ".yml";

    private final Path stateFile;
    private final Path backupDirectory;
    /**
     * Number of pre-save backups kept after each write; zero turns off both backup creation and
     * pruning.
     */
    private final int backupRetention;
    private final AtomicFileStore fileStore;
    private final MailSnapshotCodec codec;

    /**
     * Starts empty and is replaced only by load or a successful persistCandidate; every method
     * that reads or sets it is synchronized or is called from one that is.
     */
    private MailSnapshot current = MailSnapshot.empty();
    private LoadState loadState = LoadState.NOT_LOADED;

    public YamlMailRepository(Path stateFile, int backupRetention) {
        this(stateFile, backupRetention, new AtomicFileStore(), new MailSnapshotCodec());
    }

    YamlMailRepository(
            Path stateFile,
            int backupRetention,
            AtomicFileStore fileStore,
            MailSnapshotCodec codec
    ) {
        if (backupRetention < 0) {
            throw new IllegalArgumentException("backupRetention must be non-negative");
        }
        // The path is made absolute before its parent is taken, so a bare file name still resolves
        // to a parent directory; only a path with no parent, such as a file system root, is
        // rejected.
        this.stateFile = Objects.requireNonNull(stateFile, "stateFile").toAbsolutePath().normalize();
        final Path parent = this.stateFile.getParent();
        if (parent == null) {
            throw new IllegalArgumentException("stateFile must have a parent directory");
        }
        this.backupDirectory = parent.resolve("backups");
        this.backupRetention = backupRetention;
        this.fileStore = Objects.requireNonNull(fileStore, "fileStore");
        this.codec = Objects.requireNonNull(codec, "codec");
    }

    /**
     * A broken source is fatal: the in-memory state is reset to empty and every
     * later read or mutation is rejected until a successful load.
     */
    @Override
    public synchronized MailSnapshot load() {
        // Both outcomes replace current and loadState, so a successful load clears an earlier
        // failure and a failed load discards any previously loaded state.
        try {
            final Optional<String> source = fileStore.read(stateFile);
            // An empty result from the file store is taken as a clean, empty state rather than as
            // a failure.
            if (source.isEmpty()) {
                current = MailSnapshot.empty();
                loadState = LoadState.LOADED_CLEAN;
                return snapshotCopy();
            }

            current = codec.decode(source.orElseThrow());
            // Recovery records in the decoded snapshot mark the load as LOADED_WITH_RECOVERY,
            // which still permits reads and writes.
            loadState = current.recovery().isEmpty()
                    ? LoadState.LOADED_CLEAN
                    : LoadState.LOADED_WITH_RECOVERY;
            return snapshotCopy();
        } catch (RuntimeException exception) {
            current = MailSnapshot.empty();
            loadState = LoadState.LOAD_FAILED_CORRUPT_SOURCE;
            // A MailPersistenceException is rethrown as it is; any other runtime failure is
            // wrapped with the file path.
            if (exception instanceof MailPersistenceException persistenceException) {
                throw persistenceException;
            }
            throw new MailPersistenceException(
                    "Unable to load Drataria Mail state from " + stateFile,
                    exception
            );
        }
    }

    @Override
    public synchronized MailSnapshot snapshot() {
        ensureLoadedForRead();
        return snapshotCopy();
    }

    @Override
    public synchronized void replace(MailSnapshot candidate) {
        if (candidate == null) {
            throw new IllegalArgumentException("candidate snapshot cannot be null");
        }
        ensurePersistenceAllowed();
        persistCandidate(candidate);
    }

    @Override
    public synchronized MailSnapshot mutate(UnaryOperator<MailSnapshot> mutation) {
        Objects.requireNonNull(mutation, "mutation");
        ensurePersistenceAllowed();

        // The mutation works on a fresh copy; if it throws, nothing is written and current and
        // loadState stay as they were.
        final MailSnapshot base = snapshotCopy();
        final MailSnapshot candidate = Objects.requireNonNull(
                mutation.apply(base),
                "repository mutation returned null snapshot"
        );
        // Identity, not equality, decides the no-write case. Returning the given base skips the
        // write, while a new snapshot with identical content still writes a file and a backup.
        if (candidate == base) {
            return snapshotCopy();
        }

        persistCandidate(candidate);
        return snapshotCopy();
    }

    public synchronized LoadState loadState() {
        return loadState;
    }

    public Path stateFile() {
        return stateFile;
    }

    /**
     * The steps run in order: encode, back up the old file, write the new one, then update memory.
     * A failure at any step before the swap leaves current and loadState at their previous values.
     */
    private void persistCandidate(MailSnapshot candidate) {
        // Encoding happens before the backup or write, so a candidate that
        // cannot be encoded leaves the file and in-memory state untouched.
        final String encoded = codec.encode(candidate);
        createPreSaveBackup();
        fileStore.write(stateFile, encoded);
        // Rebuilding through the constructor revalidates and copies the candidate's maps, so
        // current holds no map the caller can still reach.
        current = new MailSnapshot(
                candidate.messages(),
                candidate.attachments(),
                candidate.recovery(),
                candidate.itemSendJournals(),
                candidate.currencySendJournals(),
                candidate.attachmentClaimJournals()
        );
        loadState = candidate.recovery().isEmpty() ? LoadState.LOADED_CLEAN : LoadState.LOADED_WITH_RECOVERY;
        // The file is already written at this point, so a pruning failure is only logged;
        // rethrowing would report a failed save while the new state is on disk.
        try {
            pruneBackups();
        } catch (RuntimeException exception) {
            LOGGER.warning(
                    "Drataria Mail state committed successfully, but backup pruning failed: "
                            + exception.getMessage()
            );
        }
    }

    private void ensureLoadedForRead() {
        if (loadState == LoadState.NOT_LOADED) {
            throw new MailPersistenceException("Drataria Mail repository has not been loaded");
        }
        if (loadState == LoadState.LOAD_FAILED_CORRUPT_SOURCE) {
            throw new MailPersistenceException(
                    "Drataria Mail source failed to load: " + stateFile
            );
        }
    }

    private void ensurePersistenceAllowed() {
        ensureLoadedForRead();
    }

    /**
     * Builds a new snapshot from the accessor copies of current, so callers never hold current
     * itself; each call costs a full copy and a revalidation.
     */
    private MailSnapshot snapshotCopy() {
        return new MailSnapshot(
                current.messages(),
                current.attachments(),
                current.recovery(),
                current.itemSendJournals(),
                current.currencySendJournals(),
                current.attachmentClaimJournals()
        );
    }

    private void createPreSaveBackup() {
        // No backup is taken when backups are disabled or when no state file exists yet, such as
        // on the first save.
        if (backupRetention == 0 || !Files.exists(stateFile)) {
            return;
        }
        if (!Files.isRegularFile(stateFile)) {
            throw new MailPersistenceException("Drataria Mail state path is not a regular file: " + stateFile);
        }
        try {
            Files.createDirectories(backupDirectory);
            final Path backup = uniqueBackupPath();
            // COPY_ATTRIBUTES carries over the state file's last-modified time where the file
            // system supports it. Pruning therefore orders backups by when each saved state was
            // written, not by when the backup was taken.
            Files.copy(stateFile, backup, StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException exception) {
            throw new MailPersistenceException("Unable to create Drataria Mail pre-save backup", exception);
        }
    }

    /**
     * Names a backup after the current millisecond and, if that name is taken, appends -1, -2 and
     * so on. For example, if mail-pre-save-T.yml exists, the next name tried is
     * mail-pre-save-T-1.yml.
     */
    private Path uniqueBackupPath() {
        final long timestamp = System.currentTimeMillis();
        Path candidate = backupDirectory.resolve(BACKUP_PREFIX + timestamp + BACKUP_SUFFIX);
        int suffix = 1;
        while (Files.exists(candidate)) {
            candidate = backupDirectory.resolve(
                    BACKUP_PREFIX + timestamp + "-" + suffix++ + BACKUP_SUFFIX
            );
        }
        return candidate;
    }

    private void pruneBackups() {
        if (backupRetention == 0 || !Files.exists(backupDirectory)) {
            return;
        }
        try {
            final List<Path> backups = new ArrayList<>();
            try (Stream<Path> stream = Files.list(backupDirectory)) {
                stream.filter(Files::isRegularFile)
                        .filter(path -> {
                            final String name = path.getFileName().toString();
                            return name.startsWith(BACKUP_PREFIX) && name.endsWith(BACKUP_SUFFIX);
                        })
                        .forEach(backups::add);
            }
            // Sorted newest first, so the loop keeps indexes 0 to retention minus one. For
            // example, with retention 3 and five backups, the two oldest, at indexes 3 and 4, are
            // deleted.
            backups.sort(Comparator.comparing(this::lastModified).reversed());
            for (int index = backupRetention; index < backups.size(); index++) {
                Files.deleteIfExists(backups.get(index));
            }
        } catch (IOException exception) {
            throw new MailPersistenceException("Unable to prune Drataria Mail backups", exception);
        }
    }

    /**
     * Wraps the checked IOException as unchecked so the method can serve as a Comparator key
     * extractor; a backup that vanishes during sorting fails the whole prune.
     */
    private FileTime lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path);
        } catch (IOException exception) {
            throw new MailPersistenceException("Unable to inspect Drataria Mail backup: " + path, exception);
        }
    }
}
