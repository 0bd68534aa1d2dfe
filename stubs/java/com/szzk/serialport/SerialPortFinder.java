/*
 * Stand-in for the serial port finder of the printer's serial port library (not served): lists
 * the serial device nodes under /dev.
 */
package com.szzk.serialport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialPortFinder {
    private static final String[] PREFIXES = { "ttyS", "ttyUSB", "ttyACM", "ttyAMA", "ttyGS" };

    /** Device names, e.g. "ttyS2". */
    public String[] getAllDevices() {
        List<String> names = new ArrayList<String>();
        for (String path : getAllDevicesPath()) {
            names.add(new File(path).getName());
        }
        return names.toArray(new String[0]);
    }

    /** Device paths, e.g. "/dev/ttyS2", sorted. */
    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<String>();
        String[] names = new File("/dev").list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                for (String prefix : PREFIXES) {
                    if (name.startsWith(prefix)) {
                        paths.add("/dev/" + name);
                        break;
                    }
                }
            }
        }
        return paths.toArray(new String[0]);
    }
}
