/*
 * Runs VendingMachineMultiSerialManager against StandInBoards, which serves board specs written as
 * a path followed by ":option" parts. Each test queries the boards, and some then send deliveries
 * and match each reply to its seq. The listeners write into queried and responses, and waitFor
 * runs the main looper until the expected data appears. tearDown recycles the manager before
 * closing the boards. The last two tests drive the parser classes directly, with no port.
 */
package com.solrovik.serialportsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.rd.automat.AppTestRunner;
import com.rd.automat.devices.StandInBoards;
import com.solrovik.serialportsdk.entity.LCMachineInfo;
import com.solrovik.serialportsdk.entity.LCMotorPacket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives VendingMachineMultiSerialManager over pseudo-terminals served by stubs/driveboard.py.
 */
@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class VendingMachineMultiSerialManagerTest {

    /**
     * Board ids written as 24 hex digits.
     */
    private static final String MCUID_A = "0102030405060708090A0B0C";
    private static final String MCUID_B = "1112131415161718191A1B1C";
    private static final byte PORT = (byte) 0xCB;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInBoards boards;
    private VendingMachineMultiSerialManager manager;
    /**
     * Filled by the query listener with each port path's list of boards; it is null until the
     * answer comes.
     */
    private HashMap<String, List<LCMachineInfo>> queried;
    /**
     * One entry per delivery reply, in the order deliver's comment gives.
     */
    private final List<Object[]> responses = new ArrayList<>();

    /** Starts the stand-in with the given board specs, then opens and queries their paths. */
    private void queryBoards(String... specs) throws Exception {
        boards = new StandInBoards(specs);
        // The path is the part of each spec before its first ':', which is what the manager opens.
        query(Arrays.stream(specs).map(spec -> spec.split(":")[0]).toArray(String[]::new));
    }

    private void query(String... paths) throws Exception {
        manager = new VendingMachineMultiSerialManager(RuntimeEnvironment.getApplication());
        for (String path : paths) {
            manager.addSerialPort(path, 57600);
        }
        manager.addMultiMachineQueryListener(data -> queried = data);
        manager.initVendingMachines();
        StandInBoards.allowSlowQueryReplies(manager);
        manager.sendQueryMachineInfo();
        manager.addMultiMachineResponseListener((path, machine, operation, state, seq, vals) ->
                responses.add(new Object[]{path, machine, operation, state, seq, vals}));
        waitFor(() -> queried != null);
    }

    private String path(String name) {
        // Paths under the temporary folder, so each test gets its own.
        return new File(tmp.getRoot(), name).getPath();
    }

    /** Runs the main looper while the serial threads work, until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle runs the tasks pending on the main looper without moving its clock.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On timeout the message carries the boards' log.
        assertTrue("timed out; boards said:\n" + (boards == null ? "" : boards.log()), condition.getAsBoolean());
    }

    /** Sends a delivery and waits for its reply: {path, machine, operation, state, seq, vals}. */
    private Object[] deliver(String mcuid, int row, int column, int type) throws InterruptedException {
        // The seq returned here is what the reply carries at index 4, and it is how the reply is
        // found.
        String seq = manager.sendDeliveryPacketMsg(mcuid, row, column, type);
        assertNotNull(seq);
        waitFor(() -> responses.stream().anyMatch(r -> seq.equals(r[4])));
        return responses.stream().filter(r -> seq.equals(r[4])).findFirst().get();
    }

    @After
    public void tearDown() throws Exception {
        if (manager != null) {
            manager.recycleVendingMachines();
        }
        if (boards != null) {
            boards.close();
        }
    }

    @Test
    public void queryReportsTheBoardOnEachPort() throws Exception {
        queryBoards(path("ttyS4") + ":mcuid=" + MCUID_A, path("ttyS1") + ":mcuid=" + MCUID_B);

        assertEquals(2, queried.size());
        LCMachineInfo a = queried.get(path("ttyS4")).get(0);
        assertEquals(MCUID_A, a.getMcuid());
        assertEquals(224, a.getMachineType());
        assertEquals(PORT, a.getPort());
        assertEquals(MCUID_B, queried.get(path("ttyS1")).get(0).getMcuid());
        assertEquals(MCUID_A, manager.getMachineNumberByPort(path("ttyS4"), PORT));
        assertEquals(MCUID_B, manager.getMachineNumberByPort(path("ttyS1"), PORT));
    }

    @Test
    public void deliveryReportsSuccessOrFailureOfTheSlotOnItsPort() throws Exception {
        // The fail=2.3 option makes the delivery to row 2, column 3 on ttyS4 fail.
        queryBoards(path("ttyS4") + ":mcuid=" + MCUID_A + ":fail=2.3", path("ttyS1") + ":mcuid=" + MCUID_B);

        Object[] ok = deliver(MCUID_B, 1, 1, 1);
        assertEquals(path("ttyS1"), ok[0]);
        assertEquals(MCUID_B, ok[1]);
        // Operation 2 is a delivery and state 1001 a success. The last two vals are the row and
        // column, and the second is a result code: 0 here, 1 for the failed slot.
        assertEquals(2, ok[2]);
        assertEquals(1001, ok[3]);
        assertArrayEquals(new int[]{1, 0, 1, 1}, (int[]) ok[5]);

        Object[] failed = deliver(MCUID_A, 2, 3, 2);
        assertEquals(path("ttyS4"), failed[0]);
        assertEquals(1002, failed[3]);
        assertArrayEquals(new int[]{2, 1, 2, 3}, (int[]) failed[5]);
        // Each delivery gets its own seq.
        assertNotEquals(ok[4], failed[4]);

        // No board holds an unknown id: a seq still comes back, with a failure
        Object[] unknown = deliver("FFFFFFFFFFFFFFFFFFFFFFFF", 1, 1, 1);
        assertEquals(1002, unknown[3]);
        assertArrayEquals(new int[]{1, 3003, 1, 1}, (int[]) unknown[5]);
        assertTrue(boards.log().contains("ttyS4 -> FF 55 02 04 01"));
    }

    @Test
    public void portWithNoBoardTimesOutAsEmptyList() throws Exception {
        // ttyS1 is linked but nobody answers; ttyS3 does not exist, so it fails to open
        boards = new StandInBoards(path("ttyS4") + ":mcuid=" + MCUID_A, path("ttyS1") + ":mute");
        query(path("ttyS4"), path("ttyS1"), path("ttyS3"));

        assertEquals(MCUID_A, queried.get(path("ttyS4")).get(0).getMcuid());
        assertTrue(queried.get(path("ttyS1")).isEmpty());
        assertTrue(queried.get(path("ttyS3")).isEmpty());
        // A port with no board gives an empty string, not null.
        assertEquals("", manager.getMachineNumberByPort(path("ttyS1"), PORT));
    }

    @Test
    public void framesWithBadChecksumAreSkipped() throws Exception {
        // Each reply comes after a copy with inverted values and a wrong checksum
        queryBoards(path("ttyS4") + ":mcuid=" + MCUID_A + ":badcrc");

        // Only one board is listed although each reply came with a corrupted copy.
        assertEquals(1, queried.get(path("ttyS4")).size());
        assertEquals(MCUID_A, queried.get(path("ttyS4")).get(0).getMcuid());
        // The bad report copy says result FF (failure); only the good one counts
        assertEquals(1001, deliver(MCUID_A, 1, 2, 1)[3]);
    }

    @Test
    public void departmentStoreDeliveryNoticeIsLabelledAsItsDelivery() {
        // 55 34 notice of seq 17 on the middle port: labelled as the delivery sent with seq 17.
        byte[] notice = {(byte) 0xFF, 0x55, 0x02, 0x34, 0x00, 0x11, 0x00, 0x00};
        VendingMachineMananger machine = new VendingMachineMananger(RuntimeEnvironment.getApplication());
        // The department-store parser must give the same label that the general utility reads at
        // offset 0.
        assertEquals(VendingMachineUtils.getSeqLabelOfDeliver(notice, 0),
                new VendingMachineParseDeliverDepartmentStore(machine).getSeqLabel(notice));
    }

    @Test
    public void timeoutsFailUnderTheCodeOfTheirCommand() {
        List<VendingMachineReturn> finished = new ArrayList<>();
        // A dynamic proxy as the listener. It records sendFinishMsg calls, returns an empty packet
        // for getPacketBySeqLabel, and returns 0 for int methods and null for all others.
        BaseVendingMachineParse.IVendingMachineParseListener machine = (BaseVendingMachineParse.IVendingMachineParseListener)
                Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{BaseVendingMachineParse.IVendingMachineParseListener.class}, (proxy, method, args) -> {
                            if (method.getName().equals("sendFinishMsg")) finished.add((VendingMachineReturn) args[0]);
                            if (method.getName().equals("getPacketBySeqLabel")) return new LCMotorPacket(new byte[0]);
                            return method.getReturnType() == int.class ? 0 : null;
                        });
        // AA 21: a grid delivery of row 1 column 2 in the alternate mode fails as a delivery (2).
        new VendingMachineParseDeliverGeneral(machine).parsePacketOfTimeout(
                new byte[]{(byte) 0xFF, (byte) 0xAA, 0x03, 0x21, 0x01, 0x02, 0x05, 0x00, 0x00});
        // AA 2E: the lift's auto-query of the column count, whose reply comes back as code 46.
        new VendingMachineParseDeliverLift(machine).parsePacketOfTimeout(
                new byte[]{(byte) 0xFF, (byte) 0xAA, 0x02, 0x2E, 0x01, 0x05, 0x00, 0x00});
        // One finish message for each timed-out command.
        assertEquals(2, finished.size());
        assertEquals(2, finished.get(0).msgType);
        assertArrayEquals(new int[]{0, 3005, 1, 2}, finished.get(0).result.commandVals);
        assertEquals(46, finished.get(1).msgType);
        assertEquals(1002, finished.get(1).result.state);
    }
}
