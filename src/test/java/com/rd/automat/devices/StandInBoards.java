package com.rd.automat.devices;

import com.rd.automat.StandInProcess;
import com.solrovik.serialportsdk.VendingMachineMananger;
import com.solrovik.serialportsdk.VendingMachineMultiMachineQueryListener;
import com.solrovik.serialportsdk.VendingMachineMultiResponseListener;
import com.solrovik.serialportsdk.VendingMachineMultiSerialManager;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Runs stubs/driveboard.py with the given board specs; close() stops it (it removes its links). */
public final class StandInBoards extends StandInProcess {

    public StandInBoards(String... specs) throws IOException, InterruptedException {
        super(null, command(specs));
        started("ready");
    }

    private static List<String> command(String... specs) {
        List<String> cmd = new ArrayList<>(Collections.singletonList("stubs/driveboard.py"));
        cmd.addAll(Arrays.asList(specs));
        return cmd;
    }

    /**
     * Moves a screen's VendingMachineMultiSerialManager (field serialManager, opened in onCreate on
     * fixed /dev paths) to the given paths, keeping the screen's listeners, and queries the boards.
     */
    public static void repoint(Object screen, String main, String sub) {
        VendingMachineMultiSerialManager old = ReflectionHelpers.getField(screen, "serialManager");
        old.recycleVendingMachines();
        VendingMachineMultiSerialManager manager = new VendingMachineMultiSerialManager((android.content.Context) screen);
        manager.addSerialPort(main, 57600);
        manager.addSerialPort(sub, 57600);
        manager.addMultiMachineQueryListener((VendingMachineMultiMachineQueryListener) screen);
        manager.addMultiMachineResponseListener(ReflectionHelpers.<VendingMachineMultiResponseListener>getField(old, "responseListener"));
        ReflectionHelpers.setField(screen, "serialManager", manager);
        ReflectionHelpers.setField(screen, "strPathMain", main);
        ReflectionHelpers.setField(screen, "strPathSub", sub);
        // Ids an earlier query may have kept (PickupIVActivity keeps them static) are asked again.
        ReflectionHelpers.setField(screen, "mainMcuid", null);
        ReflectionHelpers.setField(screen, "subMcuid", null);
        manager.initVendingMachines();
        allowSlowQueryReplies(manager);
        manager.sendQueryMachineInfo();
    }

    /**
     * The SDK gives a board 150 ms to answer the query (07); a stalled test JVM (GC pause, loaded
     * machine) can miss that and count an answering board as absent, so each port gets 3 s here.
     */
    public static void allowSlowQueryReplies(VendingMachineMultiSerialManager manager) {
        for (Object port : ReflectionHelpers.<java.util.Map<?, ?>>getField(manager, "managers").values()) {
            ((VendingMachineMananger) port).addOperationTimeout((byte) 0x07, 3000);
        }
    }
}
