package com.rd.automat.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.jbs.Hygrothermograph;
import com.android.jbs.HygrothermographObserver;
import com.android.jbs.Scanner;
import com.android.jbs.ScannerObserver;
import com.android.jbs.tmc;
import com.dp.dp_serialportlist.Serialport_Factory;
import com.rd.automat.AppTestRunner;
import com.solrovik.pmod.cash.CashDevicesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The code scanner, the receipt printer's commands and replies, and the hygrothermograph (their /dev
 * paths are fixed in the code).
 */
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
                // The observer is expected to receive only the c parameter of a scanned URL, D42,
                // while a bare numeric code passes through unchanged.
                devices.type("scan http://m.example/q?c=D42");
                assertEquals("D42", codes.poll(5, TimeUnit.SECONDS));
                devices.type("scan 6901234567892");
                assertEquals("6901234567892", codes.poll(5, TimeUnit.SECONDS));
            } finally {
                scanner.removeObserver(observer);
                // Resetting openInt to -1 before closing the descriptor means the shared Scanner
                // keeps no descriptor that is already closed.
                ReflectionHelpers.setField(scanner, "openInt", -1);
                serial.close(fd);
            }
        }
    }

    @Test
    public void printerAlignmentCommandsCarryTheirJustification() {
        // The expected bytes 27 and 97 are ESC and 'a', followed by the justification value 1.
        assertArrayEquals(new byte[] {27, 97, 1}, Serialport_Factory.Align("1"));
    }

    @Test
    public void printerRepliesReachTheRegisteredCallback() throws Exception {
        try (CashDevicesTest.Pty pty = new CashDevicesTest.Pty()) {
            Serialport_Factory sf = Serialport_Factory.getSerialport_Factory(RuntimeEnvironment.getApplication());
            assertTrue(sf.OpenPort(".." + pty.path, "9600"));
            LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
            Serialport_Factory.setonComDataBack(replies::add);
            try {
                pty.write(0x12, 0x34);
                String reply = null;
                // Each round idles the main looper so that posted callbacks run, then polls for
                // 100 ms, for up to 50 rounds (about 5 s), and stops at the first reply.
                for (int i = 0; i < 50 && reply == null; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    reply = replies.poll(100, TimeUnit.MILLISECONDS);
                }
                // The raw bytes 0x12 0x34 are expected back as uppercase hex with spaces between
                // them.
                assertEquals("12 34", reply);
            } finally {
                // Clearing the static callback keeps later port data from reaching this test's
                // queue.
                Serialport_Factory.setonComDataBack(null);
                sf.ClosePort();
            }
        }
    }

    @Test
    public void hygrothermographHandsItsReplyToTheObservers() throws Exception {
        try (CashDevicesTest.Pty pty = new CashDevicesTest.Pty()) {
            Hygrothermograph meter = Hygrothermograph.getInstance();
            tmc serial = new tmc();
            int fd = serial.open(pty.path, 9600);
            ReflectionHelpers.setField(meter, "m_tmc", serial);
            ReflectionHelpers.setField(meter, "openInt", fd);
            LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
            // Only the text argument is queued; temp is ignored.
            HygrothermographObserver observer = (text, temp) -> replies.add(String.valueOf(text));
            meter.registerObserver(observer);
            try {
                meter.init();
                // init is expected to write an 8-byte request first, and reading it here takes it
                // off the pty before the reply is written.
                pty.read(8);
                pty.write(0x01, 0x04, 0x04, 0x00, 0xFA, 0x01, 0x2C, 0x1B, 0x5E);
                // The observer's text is expected to be the whole 9-byte reply as unspaced
                // uppercase hex, which is 18 characters.
                assertEquals("01040400FA012C1B5E", replies.poll(5, TimeUnit.SECONDS));
            } finally {
                meter.removeObserver(observer);
                serial.close(fd);
            }
        }
    }
}
