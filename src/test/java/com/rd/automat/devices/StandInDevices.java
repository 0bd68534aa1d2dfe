/*
 * Starts stubs/devices.py as a child process through StandInProcess, gives it a fresh temporary
 * folder for its links and a log file inside that folder, and lets tests reach those links by name
 * through path. onBoard swaps a screen's serial handle for one opened on the folder's ttyS3 link.
 * close stops the process before it empties and removes the folder.
 */
package com.rd.automat.devices;

import android.app.Activity;

import com.android.jbs.tmc;
import com.rd.automat.StandInProcess;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs stubs/devices.py with its links in a temp folder; close() stops it and removes the folder. */
public final class StandInDevices extends StandInProcess {
    public final File dir;

    public StandInDevices(String... options) throws IOException, InterruptedException {
        this(Files.createTempDirectory("devices").toFile(), options);
    }

    private StandInDevices(File dir, String... options) throws IOException, InterruptedException {
        super(null, command(dir, options));
        this.dir = dir;
        started("devices| ready");
    }

    /**
     * Options follow the fixed arguments unchanged; for ("--scanner", "") the list is
     * stubs/devices.py, --dir D, --log D/log, --scanner and an empty string.
     */
    private static List<String> command(File dir, String... options) {
        List<String> cmd = new ArrayList<>(Arrays.asList("stubs/devices.py",
                "--dir", dir.getPath(), "--log", new File(dir, "log").getPath()));
        cmd.addAll(Arrays.asList(options));
        return cmd;
    }

    public String path(String name) {
        return new File(dir, name).getPath();
    }

    /** The tmc screens open the fixed /dev/ttyS3; this points the screen at the linked board instead. */
    public <A extends Activity> A onBoard(A screen) {
        tmc serial = new tmc();
        // Both fields are set by name through reflection on the given screen, with the handle
        // opened at 9600 baud on the folder's ttyS3 link.
        ReflectionHelpers.setField(screen, "m_tmc", serial);
        ReflectionHelpers.setField(screen, "openTHJ", serial.open(path("ttyS3"), 9600));
        return screen;
    }

    @Override
    public void close() throws InterruptedException {
        // The process is stopped first; then the folder's direct entries are deleted, and the
        // folder itself last.
        super.close();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }
}
