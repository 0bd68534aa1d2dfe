package com.rd.automat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: runs one stand-in program of stubs/ under python3, keeps its output lines, types
 * lines to it and waits for its lines on wall-clock time; close() stops it.
 */
public class StandInProcess implements AutoCloseable {
    private final Process process;
    private final Writer stdin;
    private final List<String> lines = new ArrayList<>();

    /** Starts python3 -u with args; each output line is also printed after echo unless it is null. */
    protected StandInProcess(String echo, List<String> args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "-u"));
        cmd.addAll(args);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("PYTHONIOENCODING", "utf-8");
        process = pb.start();
        stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) {
                    if (echo != null) {
                        System.out.println(echo + l);
                    }
                    synchronized (lines) {
                        lines.add(l);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        }, "stand-in-output");
        reader.setDaemon(true);
        reader.start();
    }

    /** The line containing ready, waiting up to 10 s; else closes and throws with what was said. */
    protected String started(String ready) throws IOException, InterruptedException {
        String line = waitFor(ready, 10000);
        if (line == null) {
            close();
            throw new IOException(getClass().getSimpleName() + " did not start: " + log());
        }
        return line;
    }

    /** All output lines so far, each ended by a newline. */
    public String log() {
        StringBuilder sb = new StringBuilder();
        synchronized (lines) {
            for (String l : lines) {
                sb.append(l).append('\n');
            }
        }
        return sb.toString();
    }

    /** Types one line to the stand-in. */
    public void type(String command) throws IOException {
        stdin.write(command + "\n");
        stdin.flush();
    }

    /** The first output line containing text, waiting up to millis; null if none came. */
    public String waitFor(String text, long millis) throws InterruptedException {
        long end = Clock.systemUTC().millis() + millis;
        synchronized (lines) {
            while (true) {
                for (String l : lines) {
                    if (l.contains(text)) {
                        return l;
                    }
                }
                long left = end - Clock.systemUTC().millis();
                if (left <= 0 || !process.isAlive()) {
                    return null;
                }
                lines.wait(left);
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
