package se.peldelin.vickar.dt007g.chatclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** A program's main run as its own process from the test class path, in target/. */
public final class Program {
    final Process process;
    private final BufferedReader out;

    public Program(final Class<?> main) throws IOException {
        // The child runs the same java binary and class path as the test, so the main class and
        // its dependencies resolve. Files it writes land under target/.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), main.getName())
                .directory(new File("target")).redirectErrorStream(true).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /** Reads the output until a line holds text. */
    public void awaitOutput(final String text) throws IOException {
        String line;
        do {
            line = out.readLine();
            // readLine gives null once the program has ended.
            assertNotNull("Ended before: " + text, line);
        } while (!line.contains(text));
    }

    /** Writes to the program's standard input. */
    public void type(final String text) throws IOException {
        process.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().flush();
    }

    /** Waits at most 5 s for the program to end, and returns its exit code. */
    public int awaitEnd() throws InterruptedException {
        final boolean ended = process.waitFor(5, TimeUnit.SECONDS);
        // A program that hangs is killed rather than left running after the test. The assertion
        // comes before exitValue, which throws for a process that has not ended.
        process.destroyForcibly();
        assertTrue("Still running", ended);
        return process.exitValue();
    }
}
