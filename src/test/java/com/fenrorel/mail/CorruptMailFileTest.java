package com.fenrorel.mail;

import com.fenrorel.mail.persistence.MailPersistenceException;
import com.fenrorel.mail.persistence.MailSnapshot;
import com.fenrorel.mail.persistence.YamlMailRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CorruptMailFileTest {
    @TempDir
    Path dir;

    @Test
    void keepsAnUnreadableMailFileAndBlocksEveryReadAndWrite() throws IOException {
        Path file = dir.resolve("plugins/DratariaMail/mail.yml");
        Files.createDirectories(file.getParent());
        String broken = "schema-version: 4\nmessages: [unclosed\n";
        Files.writeString(file, broken);
        try (ConsoleFixture server = new ConsoleFixture(dir)) {
            assertFalse(server.plugin().isEnabled(), server.output());
            assertTrue(server.output().contains("DratariaMail could not start safely"), server.output());
            YamlMailRepository repository = server.plugin().repository();
            assertEquals(YamlMailRepository.LoadState.LOAD_FAILED_CORRUPT_SOURCE, repository.loadState());
            assertThrows(MailPersistenceException.class, repository::snapshot);
            assertThrows(MailPersistenceException.class, () -> repository.mutate(current -> MailSnapshot.empty()));
            String out = server.run("join Alice", "deliver Alice Hello");
            assertTrue(out.contains("DratariaMail is not enabled"), out);
        }
        assertEquals(broken, Files.readString(file));
        assertFalse(Files.exists(file.resolveSibling("backups")));
    }
}
