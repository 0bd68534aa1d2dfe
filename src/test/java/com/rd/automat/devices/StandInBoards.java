package com.rd.automat.devices;

import com.rd.automat.StandInProcess;
import com.solrovik.serialportsdk.VendingMachineMananger;
import com.solrovik.serialportsdk.VendingMachineMultiMachineQueryListener;
import com.solrovik.serialportsdk.VendingMachineMultiResponseListener;
import com.solrovik.serialportsdk.VendingMachineMultiSerialManager;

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
    public static void repoint(Object screen, String main, String sub) throws ReflectiveOperationException {
        Class<?> c = screen.getClass();
        while (!hasField(c, "serialManager")) {
            c = c.getSuperclass();
        }
        java.lang.reflect.Field f = c.getDeclaredField("serialManager");
        f.setAccessible(true);
        VendingMachineMultiSerialManager old = (VendingMachineMultiSerialManager) f.get(screen);
        java.lang.reflect.Field listener = old.getClass().getDeclaredField("responseListener");
        listener.setAccessible(true);
        old.recycleVendingMachines();
        VendingMachineMultiSerialManager manager = new VendingMachineMultiSerialManager((android.content.Context) screen);
        manager.addSerialPort(main, 57600);
        manager.addSerialPort(sub, 57600);
        manager.addMultiMachineQueryListener((VendingMachineMultiMachineQueryListener) screen);
        manager.addMultiMachineResponseListener((VendingMachineMultiResponseListener) listener.get(old));
        f.set(screen, manager);
        setIn(c, screen, "strPathMain", main);
        setIn(c, screen, "strPathSub", sub);
        // Ids an earlier query may have kept (PickupIVActivity keeps them static) are asked again.
        setIn(c, screen, "mainMcuid", null);
        setIn(c, screen, "subMcuid", null);
        manager.initVendingMachines();
        allowSlowQueryReplies(manager);
        manager.sendQueryMachineInfo();
    }

    /**
     * The SDK gives a board 150 ms to answer the query (07); a stalled test JVM (GC pause, loaded
     * machine) can miss that and count an answering board as absent, so each port gets 3 s here.
     */
    public static void allowSlowQueryReplies(VendingMachineMultiSerialManager manager) throws ReflectiveOperationException {
        java.lang.reflect.Field field = VendingMachineMultiSerialManager.class.getDeclaredField("managers");
        field.setAccessible(true);
        for (Object port : ((java.util.Map<?, ?>) field.get(manager)).values()) {
            ((VendingMachineMananger) port).addOperationTimeout((byte) 0x07, 3000);
        }
    }

    private static boolean hasField(Class<?> c, String name) {
        return Arrays.stream(c.getDeclaredFields()).anyMatch(f -> f.getName().equals(name));
    }

    private static void setIn(Class<?> c, Object target, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
