/*
 * Tests the bill validator and the coin acceptor against a pseudo-terminal whose far end the test
 * plays. A Python relay opens the terminal. Validator answers the validator's request frames on
 * its own thread, while the coin test writes raw bytes itself. Till stands in for the caller: it
 * records each listener callback in a field and hands incoming notes to a
 * StrictReceivedSellingStrategy, which calls back Till's accounting methods. Between condition
 * checks, await runs Robolectric's main looper so that work posted there can proceed.
 */
package com.solrovik.pmod.cash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.rd.automat.AppTestRunner;
import com.solrovik.payandchangesdk.insertcoinsdk.CL168AFReceiveDevices;
import com.solrovik.pmod.DevicesInitListener;
import com.solrovik.pmod.IDevices;
import com.solrovik.pmod.cash.paymentstrategy.StrictReceivedSellingStrategy;
import com.solrovik.pmod.itcbillvalidator.BR2300Devices;
import com.solrovik.pmod.itcbillvalidator.BVKey;
import com.solrovik.pmod.itcbillvalidator.BVPacketUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The bill validator and the coin acceptor take money over a pseudo-terminal whose other end the
 * test plays, with the frames the devices' own code builds and parses, and tell a caller through
 * the listeners. The caller keeps its accounts in a CashDevicesManager and lets a strategy decide.
 */
@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class CashDevicesTest {

    /** Face values of the validator's 16 channels; channel 9 is a 20 note. */
    private static final int[] CHANNEL_VALUES = {1, 2, 5, 10, 50, 100, 200, 500, 20, 0, 0, 0, 0, 0, 0, 0};

    /** A caller: its own accounts, the strict strategy, and the device listeners. */
    static class Till extends CashDevicesManager implements ReceiveEvenListener, RefundEvenListener, DevicesInitListener {
        /**
         * Bound to this Till in the constructor, so the strategy's decisions read price and amount
         * and ask about change through the overrides below.
         */
        final StrictReceivedSellingStrategy strategy = new StrictReceivedSellingStrategy();
        BR2300Devices validator;
        double price, amount;
        boolean inited, finished;
        /**
         * -1 means no refund has been reported yet. refundSuccess stores the paid sum and
         * refundError the negated code, so either ends the wait for a refund.
         */
        int refunded = -1;
        /**
         * Each entry is "type money" as rejectionMoney reports it; the test compares the list's
         * toString.
         */
        final List<String> rejected = new ArrayList<>();

        Till() { strategy.setAccountant(this); }

        @Override public double getPrice() { return price; }
        @Override public double getUserAmount() { return amount; }
        @Override public void receivedMoneyFinish() { finished = true; }
        /**
         * Change counts as possible only when the validator's calcRefundAmount returns exactly the
         * requested sum, not just part of it.
         */
        @Override public boolean isCanRefundFinish(double money) { return validator.calcRefundAmount(money) == money; }
        /**
         * Pays back what was paid beyond the price: with 30 paid against 25, the validator is
         * asked for 5.
         */
        @Override public void refundMoney() { validator.refundMoney(amount - price); }
        @Override public void executeRefundFail() { }
        @Override public void clearAmount() { amount = 0; }

        /**
         * Whether an escrowed note is taken or turned back is left to the strategy.
         */
        @Override public void receivingMoney(IReceiverDevice receiver, double money) { strategy.receivingMoney(receiver, money); }
        @Override public void receivedMoneySuccess(IReceiverDevice receiver, int currencyType, double money) {
            // The running total is updated before the strategy sees it, because the strategy
            // compares that total, not the single note, with the price.
            amount += money;
            strategy.receivedMoney(amount);
        }
        @Override public void rejectionMoney(IReceiverDevice receiver, int type, double money) { rejected.add(type + " " + money); }
        @Override public void refundSuccess(IRefunderDevice refunder, int money) { refunded = money; }
        /**
         * The negated code ends the refund wait just as a success would, so a failure shows up in
         * the assertion on the amount rather than as a timeout.
         */
        @Override public void refundError(IRefunderDevice refunder, int code, double needRefund, double refundedMoney) { refunded = -code; }
        @Override public void initSuccess(IDevices devices) { inited = true; }
        @Override public void initFail(IDevices devices) { }
        @Override public void initFinish(IDevices devices) { }
    }

    /** The far end of a pseudo-terminal, through stubs/pty_relay.py. */
    public static class Pty implements AutoCloseable {
        final Process process;
        public final String path;
        final InputStream in;
        final OutputStream out;

        public Pty() throws Exception {
            // The relay's first output line is taken as the terminal path that the device code
            // opens; every later byte on its stdout and stdin is line traffic.
            process = new ProcessBuilder("python3", "stubs/pty_relay.py").start();
            in = process.getInputStream();
            out = process.getOutputStream();
            StringBuilder line = new StringBuilder();
            // Reads one byte at a time so that nothing after the newline is pulled into a buffer;
            // end of stream also stops the loop, leaving whatever part of the path came.
            for (int c = in.read(); c != '\n' && c != -1; c = in.read()) line.append((char) c);
            path = line.toString();
        }

        /** Blocks until n bytes came or the line closed. */
        public byte[] read(int n) throws Exception {
            // readNBytes comes back short only at end of stream, so a short array means the relay
            // has closed.
            byte[] b = in.readNBytes(n);
            if (b.length < n) throw new IllegalStateException("line closed");
            return b;
        }

        /** The n bytes that come within 10 s, or fewer. */
        byte[] expect(int n) throws Exception {
            // Polls available() every 5 ms until n bytes are buffered or 10 s have passed.
            for (long end = System.currentTimeMillis() + 10000; in.available() < n && System.currentTimeMillis() < end; ) {
                Thread.sleep(5);
            }
            // Takes only what is already buffered, so this never blocks; after a timeout the
            // caller gets fewer bytes and its array comparison fails.
            return in.readNBytes(Math.min(n, in.available()));
        }

        public void write(int... bytes) throws Exception {
            byte[] b = new byte[bytes.length];
            // Each int is cut to its low 8 bits, so both chars like 'C' and values 0 to 255 can be
            // passed.
            for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
            out.write(b);
            out.flush();
        }

        /**
         * Closing stdin and then destroying the process ends the stream, so the Validator thread's
         * blocking read throws and the thread exits. waitFor keeps the process from outliving the
         * test.
         */
        @Override public void close() throws Exception {
            out.close();
            process.destroy();
            process.waitFor();
        }
    }

    /**
     * Plays the validator: answers each request frame (03 len 01 seq cmd data fcc) with a reply
     * frame (01 len 03 seq status data fcc). Poll replies carry a rolling counter and the new
     * type/value events; the recycler keeps the notes of the channel set by command 0x17.
     */
    static class Validator implements Runnable {
        final Pty pty;
        /**
         * Pending poll events, each an event code and a channel. insert, escrow decisions and
         * dispenses add to it, and POLL_STATUS drains it; every access is under this object's
         * lock.
         */
        final LinkedList<byte[]> events = new LinkedList<>();
        /**
         * A synchronized list, since the device thread adds masks while the test thread checks
         * them.
         */
        final List<String> enableMasks = Collections.synchronizedList(new ArrayList<>());
        int pollCounter, dispenseCounter, recyclingChannel;
        /**
         * Volatile because the test thread reads these in await conditions while the device thread
         * writes them; escrowChannel 0 means no note is held.
         */
        volatile int escrowChannel, recycled;
        /**
         * Set when a poll delivers an 0x04 event and cleared by the next DISPENSE_MONITOR_STATUS
         * reply.
         */
        boolean dispensed;

        Validator(Pty pty) { this.pty = pty; }

        /**
         * Holds the note in escrow and queues an 0x00 event, which the next poll reports.
         */
        synchronized void insert(int channel) {
            escrowChannel = channel;
            events.add(new byte[]{0x00, (byte) channel});
        }

        synchronized void reply(byte[] request) throws Exception {
            // Byte 4 is the command, and the data runs from byte 5 up to, but not including, the
            // check byte.
            byte cmd = request[4];
            byte[] data = Arrays.copyOfRange(request, 5, request.length - 1);
            byte[] answer = new byte[0];
            // Every command code from the first of these constants to the second, inclusive, gets
            // the same text answer.
            if (cmd >= BVKey.REQUEST_MANUFACTURER_CODE && cmd <= BVKey.REQUEST_MODIFICATION_DATE) {
                answer = "TEST".getBytes("ISO-8859-1");
            } else if (cmd == BVKey.GET_DECIMAL_PLACES) {
                answer = new byte[]{0};
            } else if (cmd == BVKey.GET_BILL_TYPE_CREDIT) {
                // Channels are numbered from 1, and the credit is sent high byte first: channel 9
                // reads CHANNEL_VALUES[8] = 20 and answers {0x00, 0x14}.
                int value = CHANNEL_VALUES[data[0] - 1];
                answer = new byte[]{(byte) (value >> 8), (byte) value};
            } else if (cmd == BVKey.GET_BILL_TYPE_ENABLE_PARAMETER) {
                // Reports all 16 channels as enabled.
                answer = new byte[]{(byte) 0xFF, (byte) 0xFF};
            } else if (cmd == BVKey.SET_BILL_TYPE_ENABLE_PARAMETER) {
                // Stored as four hex digits, so setReceiverMoneyType(0x01, 0xFF) arrives as
                // "01FF".
                enableMasks.add(String.format("%02X%02X", data[0], data[1]));
            } else if (cmd == BVKey.GET_RECYCLING_MODULE_CAPACITY) {
                answer = new byte[]{30};
            } else if (cmd == BVKey.GET_THE_NUMBER_OF_RECYCLING_BILL) {
                answer = new byte[]{(byte) recycled};
            } else if (cmd == BVKey.SET_RECYCLING_BILL_TYPE) {
                recyclingChannel = data[0];
            } else if (cmd == BVKey.DECISION_OF_ESCROW_ACTION && escrowChannel != 0) {
                if (data[0] == 0x11) {
                    boolean recycle = escrowChannel == recyclingChannel;
                    recycled += recycle ? 1 : 0;
                    events.add(new byte[]{(byte) (recycle ? 0x02 : 0x01), (byte) escrowChannel});
                }
                escrowChannel = 0;
            } else if (cmd == BVKey.DISPENSE_THE_NUMBER_OF_BILLS) {
                // One note leaves the recycler, and two events for channel 0 are queued, 0x03
                // followed by 0x04.
                recycled--;
                events.add(new byte[]{0x03, 0});
                events.add(new byte[]{0x04, 0});
            } else if (cmd == BVKey.POLL_STATUS) {
                ByteArrayOutputStream poll = new ByteArrayOutputStream();
                // Placeholder for the counter byte, overwritten once the events are written.
                poll.write(0);
                while (!events.isEmpty()) {
                    byte[] event = events.removeFirst();
                    poll.write(event);
                    // Counts events sent, so the reply's first byte changes whenever new events
                    // come; a poll with none repeats the last counter. The byte cast wraps it at
                    // 256.
                    pollCounter++;
                    dispensed |= event[0] == 0x04;
                }
                answer = poll.toByteArray();
                answer[0] = (byte) pollCounter;
            } else if (cmd == BVKey.DISPENSE_MONITOR_STATUS) {
                // After a poll has reported a dispense, the next reply raises the counter and adds
                // status 0x22; otherwise it repeats the unchanged counter.
                answer = dispensed ? new byte[]{(byte) ++dispenseCounter, 0x22} : new byte[]{(byte) dispenseCounter};
                dispensed = false;
            } else if (cmd == BVKey.TRANSFER_MONITOR_STATUS) {
                answer = new byte[]{0};
            }
            // Five header bytes, the answer and a check byte: the one-byte decimal-places answer
            // makes a 7-byte frame. The sequence byte, frame[3], stays 0.
            byte[] frame = new byte[6 + answer.length];
            frame[0] = 0x01;
            frame[1] = (byte) answer.length;
            frame[2] = 0x03;
            frame[4] = BVKey.ACK_MESSAGE;
            System.arraycopy(answer, 0, frame, 5, answer.length);
            // The check byte covers every byte before it, computed by the same helper that checks
            // requests in run.
            frame[frame.length - 1] = BVPacketUtils.getFCC(Arrays.copyOf(frame, frame.length - 1));
            pty.out.write(frame);
            pty.out.flush();
        }

        @Override public void run() {
            try {
                while (true) {
                    // The header comes first because head[1] gives the data length; the whole
                    // request is 6 + length bytes.
                    byte[] head = pty.read(2);
                    byte[] request = new byte[6 + head[1]];
                    System.arraycopy(head, 0, request, 0, 2);
                    System.arraycopy(pty.read(request.length - 2), 0, request, 2, request.length - 2);
                    // A wrong start byte or check byte throws, the catch below ends the thread,
                    // and later awaits then time out.
                    if (head[0] != 0x03 || BVPacketUtils.getFCC(Arrays.copyOf(request, request.length - 1)) != request[request.length - 1]) {
                        throw new IllegalStateException("bad request " + Arrays.toString(request));
                    }
                    reply(request);
                }
            } catch (Exception e) {
                // the line closed at the end of the test
            }
        }
    }

    /**
     * Checks the condition up to 1000 times. Each miss moves the main looper's clock on 20 ms and
     * sleeps 10 ms of real time for the serial threads, and the final assert fails the test on
     * timeout.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            // idleFor also moves Robolectric's clock forward, so delayed messages on the main
            // looper run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    @Test
    public void billValidatorTakesNotesForTheStrategyAndPaysChangeFromItsRecycler() throws Exception {
        try (Pty pty = new Pty()) {
            Validator device = new Validator(pty);
            // The device runs on its own thread because pty.read blocks while the test drives the
            // validator.
            new Thread(device).start();
            Till till = new Till();
            BR2300Devices validator = new BR2300Devices(RuntimeEnvironment.getApplication());
            till.validator = validator;
            validator.setDevicesInitListener(till);
            validator.setReceiveEvenListener(till);
            validator.setRefundEvenListener(till);
            validator.setInitParse(pty.path, 9600);
            try {
                validator.initDevice();
                // Set by initSuccess; nothing is sent to the validator until it holds.
                await(() -> till.inited);

                // Recycle 5 notes (channel 3); accept channels 1 to 8 and, of 9 to 16, only 9.
                validator.setCurrentReceiverMoneyType(3);
                validator.setReceiverMoneyType((byte) 0x01, (byte) 0xFF);
                till.price = 25;
                validator.startReceive();
                // Waits until the enable mask has reached the device, so the notes that follow go
                // to enabled channels.
                await(() -> device.enableMasks.contains("01FF"));

                device.insert(3);
                // Each channel 3 note is worth 5 and goes to the recycler, which is why two of
                // them leave the module count at 2.
                await(() -> till.amount == 5);
                device.insert(3);
                await(() -> till.amount == 10);
                assertEquals(2, validator.getNumberOfReceivingModule());

                // 10 + 50 would need 35 back from two 5 notes: the strategy turns the note back.
                device.insert(5);
                // Channel 5 is a 50: 10 + 50 = 60 overshoots 25 by 35, change is refused, and the
                // rejection arrives as type 2. escrowChannel 0 shows the device got the decision.
                await(() -> !till.rejected.isEmpty() && device.escrowChannel == 0);
                assertEquals("[2 50.0]", till.rejected.toString());

                // Channel 10 is not enabled: the note is turned back at once and the lock freed.
                device.insert(10);
                // Channel 10 has a value of 0 in CHANNEL_VALUES, so its rejection reads "1 0.0".
                await(() -> till.rejected.size() == 2 && device.escrowChannel == 0 && !validator.isLockActionStatus());
                assertEquals("[2 50.0, 1 0.0]", till.rejected.toString());

                // 10 + 20 (channel 9) overshoots 25 by 5, which the recycler can give back.
                device.insert(9);
                // 10 + 20 = 30 reaches 25, so the strategy calls receivedMoneyFinish; channel 9 is
                // not the recycling channel, so this note is not recycled.
                await(() -> till.finished && !validator.isLockActionStatus());
                assertEquals(30, till.amount, 0);

                // The 5 excess leads to a dispense command, which takes one note out of the
                // device's recycler, so its count drops from 2 to 1.
                till.strategy.executionOfRefund(till.amount - till.price);
                await(() -> till.refunded != -1);
                assertEquals(5, till.refunded);
                assertEquals(1, validator.getNumberOfReceivingModule());
                assertEquals(1, device.recycled);
                assertEquals(20, validator.getCashTheAmount(), 0);

                // Deposit takes only the recycled channel 3: a channel 5 note goes back, freeing the lock.
                await(() -> !validator.isLockActionStatus());
                // In deposit mode only channel 3 is taken; the channel 5 note that follows is
                // handed back, so the recycler count stays at 1.
                assertTrue(validator.openDepositMoney());
                device.insert(5);
                await(() -> device.escrowChannel == 0 && !validator.isLockActionStatus());
                assertEquals(1, device.recycled);
            } finally {
                validator.releaseDevice();
            }
        }
    }

    @Test
    public void coinAcceptorReportsTheAmountOfEachFrame() throws Exception {
        try (Pty pty = new Pty()) {
            Till till = new Till();
            // A shared instance from getInstance rather than a new object.
            CL168AFReceiveDevices acceptor = CL168AFReceiveDevices.getInstance();
            acceptor.setReceiveEvenListener(till);
            acceptor.init(pty.path, 9600);
            try {
                acceptor.startReceive();
                // Starting to receive writes a six-byte command to the line, and expect waits up
                // to 10 s for it.
                assertArrayEquals(new byte[]{0x59, 0x44, 0x4D, 0x01, 0x0D, 0x0A}, pty.expect(6));

                // Noise before the 'C' 'L' header is dropped; the digits 0,1,2 make 12.
                pty.write(0x00, 0x43, 0x7F, 'C', 'L', 0, 1, 2);
                await(() -> till.amount == 12);

                // With a money unit the count is scaled; a frame split across reads still parses.
                acceptor.setMoneyUnit(0.5);
                // The pause makes the header and first digit arrive apart from the rest; digits
                // 0,0,5 make 5, which times 0.5 is 2.5, for 12 + 2.5 = 14.5.
                pty.write('C', 'L', 0);
                Thread.sleep(50);
                pty.write(0, 5);
                await(() -> till.amount == 14.5);

                // Ringgit without a unit: the digits 0,1,2 are 1.2, the tens digit counting one.
                acceptor.setMoneyUnit(0);
                acceptor.setCoinType("MYR");
                pty.write('C', 'L', 0, 1, 2);
                // Compared with a tolerance because the sums are doubles: 14.5 + 1.2 = 15.7.
                await(() -> Math.abs(till.amount - 15.7) < 1e-9);

                // Euro without a unit: each digit counts half a euro per step, 0,1,2 making 6.
                acceptor.setCoinType("EUR");
                pty.write('C', 'L', 0, 1, 2);
                // 15.7 + 6 = 21.7.
                await(() -> Math.abs(till.amount - 21.7) < 1e-9);

                acceptor.stopReceive();
                // Stopping writes a second six-byte command, which differs from the start command
                // only in its fourth byte.
                assertArrayEquals(new byte[]{0x59, 0x44, 0x4D, 0x02, 0x0D, 0x0A}, pty.expect(6));
            } finally {
                acceptor.releaseDevice();
            }
        }
    }
}
