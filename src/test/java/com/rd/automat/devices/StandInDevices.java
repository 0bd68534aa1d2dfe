package com.rd.automat.devices;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs stubs/devices.py with its links in a temp folder; close() stops it and removes the folder. */
public final class StandInDevices implements AutoCloseable {
    public final File dir;
    private final Process process;
    private final Writer stdin;
    private final List<String> lines = new ArrayList<>();

    public StandInDevices(String... options) throws IOException, InterruptedException {
        dir = Files.createTempDirectory("devices").toFile();
        List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/devices.py",
                "--dir", dir.getPath(), "--log", new File(dir, "log").getPath()));
        cmd.addAll(Arrays.asList(options));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("PYTHONIOENCODING", "utf-8");
        process = pb.start();
        stdin = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(l);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        if (waitFor("devices| ready", 10000) == null) {
            close();
            throw new IOException("stand-in devices did not start: " + lines);
        }
    }

    /** Sets a field the app's code opens a fixed /dev path into (static when target is a Class). */
    public static void set(Object target, String field, Object value) throws ReflectiveOperationException {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }

    public String path(String name) {
        return new File(dir, name).getPath();
    }

    public void type(String command) throws IOException {
        stdin.write(command + "\n");
        stdin.flush();
    }

    /** The first logged line containing text, waiting up to millis; null if none came. */
    public String waitFor(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (lines) {
            while (true) {
                for (String l : lines) {
                    if (l.contains(text)) {
                        return l;
                    }
                }
                long left = end - System.currentTimeMillis();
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
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }
}
