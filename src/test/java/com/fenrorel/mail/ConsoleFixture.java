package com.fenrorel.mail;

import com.fenrorel.standin.console.StandInConsole;
import com.fenrorel.standin.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads DratariaMail from the build's classes into the stand-in server, as the console does with
 * the jar, and drives it with console lines. Each line runs one tick, as typed at the console.
 */
public final class ConsoleFixture implements AutoCloseable {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final StandInConsole console;

    public ConsoleFixture(Path workDir) {
        this(workDir, true);
    }

    public ConsoleFixture(Path workDir, boolean economy) {
        console = new StandInConsole(workDir, new PrintStream(buffer, true, StandardCharsets.UTF_8), economy);
        console.load(Path.of("target", "classes"));
        console.start();
    }

    /** Runs the lines and returns what they printed. */
    public String run(String... lines) {
        int from = buffer.size();
        for (String line : lines) {
            console.execute(line);
        }
        return new String(buffer.toByteArray(), from, buffer.size() - from, StandardCharsets.UTF_8);
    }

    /** Everything printed since the server started. */
    public String output() {
        return buffer.toString(StandardCharsets.UTF_8);
    }

    public StandInServer server() {
        return console.server();
    }

    public DratariaMailPlugin plugin() {
        return (DratariaMailPlugin) server().getPluginManager().getPlugin("DratariaMail");
    }

    /** The first id in the output that follows the given command text, e.g. "/mail read ". */
    public static String idAfter(String output, String command) {
        Matcher matcher = Pattern.compile(Pattern.quote(command) + "([0-9a-f-]{36})").matcher(output);
        if (!matcher.find()) {
            throw new AssertionError("no id after '" + command + "' in:\n" + output);
        }
        return matcher.group(1);
    }

    @Override
    public void close() {
        if (!console.stopped()) {
            console.execute("stop");
        }
    }
}
