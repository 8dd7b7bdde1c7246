package example.fabric;

import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays lines of input through the host example as its README start command does: a JVM of its own on
 * a copy of a game folder, the lines on standard input, every output line kept.
 */
record Game(Path folder, List<String> output, int exitCode) {
    static Game play(Path gameFolder, String... lines) throws Exception {
        Path folder = GameTest.copy(gameFolder);
        // Surefire names the test class path there; the JVM's own is its booter jar.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, Main.class.getName(), folder.toString()).redirectErrorStream(true).start();
        // Closing the writer ends standard input, so the host's loop finishes and the process
        // exits.
        try (Writer in = process.outputWriter()) {
            for (String line : lines) in.write(line + "\n");
        }
        // Read to the end before waiting, so a full output pipe cannot stall the process; this
        // returns once the process closes its output.
        List<String> output = process.inputReader().lines().toList();
        if (!process.waitFor(2, TimeUnit.MINUTES)) process.destroyForcibly();
        return new Game(folder, output, process.exitValue());
    }

    /** What the n-th input line printed, up to the next input line's echo. */
    List<String> after(int n) {
        List<String> out = new ArrayList<>();
        // Starts at -1, so lines before the first echo belong to no input. n counts from 0.
        int seen = -1;
        for (String line : output) {
            // Every echo starting "> /" opens the next input's block, including the echoes of
            // later lines.
            if (line.startsWith("> /")) seen++;
            else if (seen == n) out.add(line);
        }
        return out;
    }
}
