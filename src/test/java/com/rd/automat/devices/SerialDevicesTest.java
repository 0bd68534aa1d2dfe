package com.rd.automat.devices;

import static org.junit.Assert.assertEquals;

import com.android.jbs.Scanner;
import com.android.jbs.ScannerObserver;
import com.android.jbs.tmc;
import com.rd.automat.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The code scanner over its stand-in (its /dev path is fixed in the code). */
@RunWith(AppTestRunner.class)
public class SerialDevicesTest {

    @Test
    public void scannedCodeReachesTheObserver() throws Exception {
        try (StandInDevices devices = new StandInDevices("--board", "", "--printer", "")) {
            Scanner scanner = Scanner.getInstance();
            tmc serial = new tmc();
            int fd = serial.open(devices.path("ttyS4"), 9600);
            ReflectionHelpers.setField(scanner, "m_tmc", serial);
            ReflectionHelpers.setField(scanner, "openInt", fd);
            LinkedBlockingQueue<String> codes = new LinkedBlockingQueue<>();
            ScannerObserver observer = codes::add;
            scanner.registerObserver(observer);
            try {
                scanner.init();
                devices.type("scan http://m.example/q?c=D42");
                assertEquals("D42", codes.poll(5, TimeUnit.SECONDS));
                devices.type("scan 6901234567892");
                assertEquals("6901234567892", codes.poll(5, TimeUnit.SECONDS));
            } finally {
                scanner.removeObserver(observer);
                ReflectionHelpers.setField(scanner, "openInt", -1);
                serial.close(fd);
            }
        }
    }
}
