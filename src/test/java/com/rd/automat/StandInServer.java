package com.rd.automat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs the back-end stand-in stubs/server.py on a free port and points the JVM's
 * HTTP proxy settings at it, so the app's requests to its server reach the stand-in only.
 */
public final class StandInServer implements AutoCloseable {
    private final Process process;
    private final int port;
    private final List<String> lines = new ArrayList<>();

    private StandInServer(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "-u",
                new File("stubs/server.py").getAbsolutePath(), "--port", "0"));
        cmd.addAll(Arrays.asList(args));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        if (first == null || !first.startsWith("listening on ")) {
            process.destroy();
            throw new IOException("stand-in server did not start: " + first);
        }
        port = Integer.parseInt(first.substring("listening on ".length()).trim());
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println("[server] " + line);
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        }, "stand-in-server-output");
        reader.setDaemon(true);
        reader.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Starts the stand-in with extra options, e.g. "--pay-after", "2" or "--data", file. */
    public static StandInServer start(String... args) throws IOException {
        return new StandInServer(args);
    }

    public int port() {
        return port;
    }

    /** Types one line to the stand-in, e.g. "paid" or "cancel 2026...". */
    public void command(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    /**
     * The first output line containing text, waiting up to timeoutMs of wall-clock time (not
     * Robolectric's clock); null if none came.
     */
    public String awaitLine(String text, long timeoutMs) throws InterruptedException {
        long end = Clock.systemUTC().millis() + timeoutMs;
        synchronized (lines) {
            while (true) {
                for (String line : lines) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
                long left = end - Clock.systemUTC().millis();
                if (left <= 0) {
                    return null;
                }
                lines.wait(left);
            }
        }
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        stop();
    }
}
