package com.rd.automat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs the back-end stand-in stubs/server.py on a free port and points the JVM's
 * HTTP proxy settings at it, so the app's requests to its server reach the stand-in only.
 * Type a line to it (type) e.g. "paid" or "cancel 2026..."; waitFor reads its output.
 */
public final class StandInServer extends StandInProcess {
    private final int port;

    private StandInServer(String... args) throws IOException, InterruptedException {
        super("[server] ", command(args));
        Runtime.getRuntime().addShutdownHook(new Thread(this::destroyQuietly));
        String first = started("listening on ");
        port = Integer.parseInt(first.substring(first.indexOf("listening on ") + "listening on ".length()).trim());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static List<String> command(String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList(new File("stubs/server.py").getAbsolutePath(), "--port", "0"));
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    /** Starts the stand-in with extra options, e.g. "--pay-after", "2" or "--data", file. */
    public static StandInServer start(String... args) throws IOException, InterruptedException {
        return new StandInServer(args);
    }

    public int port() {
        return port;
    }

    /** The proxy stays on the now closed port, so a later call fails on this machine. */
    public void stop() {
        destroyQuietly();
    }

    private void destroyQuietly() {
        try {
            super.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        stop();
    }
}
