/*
 * Exercises the state file that YamlMailRepository reads and writes: loading a file that does not
 * exist, reloading after repeated replace calls, and a replace whose final move cannot finish.
 * Each test works in a fresh JUnit temporary folder and builds its repository with 0 as the second
 * constructor argument. The writing tests call load before replace. Each test then checks the
 * reloaded snapshot, the folder listing, or both, so a temporary file left beside the state file
 * fails the test.
 */
package com.fenrorel.mail.persistence;

import com.fenrorel.mail.domain.MailMessage;
import com.fenrorel.mail.domain.SenderIdentity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AtomicFileStore as YamlMailRepository uses it.
 */
class AtomicFileStoreTest {
    /**
     * JUnit makes a new empty directory for each test and removes it afterwards, so list(folder)
     * sees only what the repository wrote during that test.
     */
    @TempDir
    Path folder;

    @Test
    void aMissingFileLoadsAsAnEmptyMailboxWithoutCreatingIt() {
        // The data parent folder is not created here, and the test checks only that load leaves
        // the state file itself absent.
        Path stateFile = folder.resolve("data").resolve("mail.yml");
        YamlMailRepository repository = new YamlMailRepository(stateFile, 0);

        assertTrue(repository.load().messages().isEmpty());
        // A missing file counts as a clean load rather than as a failure.
        assertEquals(YamlMailRepository.LoadState.LOADED_CLEAN, repository.loadState());
        assertFalse(Files.exists(stateFile));
    }

    @Test
    void savedStateReloadsAndEachSaveReplacesTheFile() throws Exception {
        Path stateFile = folder.resolve("mail.yml");
        YamlMailRepository repository = new YamlMailRepository(stateFile, 0);
        repository.load();
        MailMessage first = mail("First");
        MailMessage second = mail("Second");

        repository.replace(snapshot(first));
        // reload reads through a new repository, so the comparison is against what is on disk, not
        // against state held by the repository that wrote it.
        assertEquals(Map.of(first.mailId(), first), reload(stateFile).messages());

        // The second snapshot names both messages, and the reload must equal exactly these two
        // entries, so the file holds the whole snapshot after each replace.
        repository.replace(snapshot(first, second));
        assertEquals(Map.of(first.mailId(), first, second.mailId(), second), reload(stateFile).messages());
        // The temporary file was moved into place, not left beside it.
        assertEquals(List.of(stateFile), list(folder));
    }

    @Test
    void aFailedWriteIsAPersistenceExceptionAndLeavesNoTemporaryFile() throws Exception {
        Path stateFile = folder.resolve("mail.yml");
        YamlMailRepository repository = new YamlMailRepository(stateFile, 0);
        repository.load();
        // A non-empty directory at the target makes the final move fail.
        Files.createDirectories(stateFile.resolve("blocker"));

        // The replace fails with MailPersistenceException. The folder still lists only the
        // directory at stateFile, which shows no temporary file was left, and the blocker inside
        // it survives.
        assertThrows(MailPersistenceException.class, () -> repository.replace(snapshot(mail("Lost"))));
        assertEquals(List.of(stateFile), list(folder));
        assertTrue(Files.exists(stateFile.resolve("blocker")));
    }

    private static MailSnapshot reload(Path stateFile) {
        return new YamlMailRepository(stateFile, 0).load();
    }

    private static MailMessage mail(String subject) {
        // Random ids keep the messages distinct as map keys, and the fixed instant lets a reloaded
        // message equal the one that was saved.
        return MailMessage.create(UUID.randomUUID(), UUID.randomUUID(), SenderIdentity.system("Server"), subject,
                "Body", Instant.parse("2025-01-01T12:00:00Z"), null, List.of(), Map.of());
    }

    private static MailSnapshot snapshot(MailMessage... messages) {
        // LinkedHashMap keeps the argument order. Messages are keyed by mailId, so two messages
        // with the same id would leave only the later one.
        Map<UUID, MailMessage> byId = new LinkedHashMap<>();
        for (MailMessage message : messages) {
            byId.put(message.mailId(), message);
        }
        return new MailSnapshot(byId, Map.of(), List.of());
    }

    private static List<Path> list(Path directory) throws Exception {
        // The stream from Files.list holds the directory open until it is closed, hence the
        // try-with-resources. It lists only direct children.
        try (Stream<Path> files = Files.list(directory)) {
            return files.toList();
        }
    }
}
