package com.rd.automat.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.jbs.tmc;
import com.rd.automat.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** libtmc over a pseudo-terminal: the native calls the drive, scanner and printer code rests on. */
@RunWith(AppTestRunner.class)
public class TmcTest {
    static {
        // The native library is loaded once for the class, before any tmc method runs.
        System.loadLibrary("tmc");
    }

    @Test
    public void receiverWaitsTheGivenMillisecondsThenReadsAWholeReply() throws Exception {
        try (StandInDevices devices = new StandInDevices("--scanner", "", "--printer", "")) {
            tmc t = new tmc();
            assertEquals(-1, t.open(devices.path("missing"), 9600));
            int fd = t.open(devices.path("ttyS3"), 9600);
            assertNotEquals(-1, fd);

            long start = System.currentTimeMillis();
            assertNull(t.receiver(fd, 300));
            long waited = System.currentTimeMillis() - start;
            // The lower bound leaves 20 ms of timer slack below the 300 ms timeout, and the upper
            // bound catches a wait that ignores the timeout.
            assertTrue("waited " + waited, waited >= 280 && waited < 1000);

            // A poll frame of cupboard 1 motor 2 as hex text (CRC-16/MODBUS, low byte first).
            byte[] poll = t.chartohex("01 03 02 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 51 89".getBytes());
            assertEquals(20, t.send(fd, poll));
            // The reply is checked only for its length and its first four bytes.
            byte[] reply = t.receiver(fd, 1000);
            assertEquals(20, reply.length);
            assertArrayEquals(new byte[] {1, 3, 0, 2}, java.util.Arrays.copyOf(reply, 4));
            t.close(fd);
        }
    }
}
