package com.rd.automat.ui.pickup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dp.dp_serialportlist.Serialport_Factory;
import com.rd.automat.AppTestRunner;
import com.rd.automat.R;
import com.rd.automat.StandInServer;
import com.rd.automat.devices.StandInDevices;
import com.rd.automat.global.Constans;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.model.GoodsInfo;
import com.rd.automat.serialport.printer.Printer;
import com.rd.db.entity.Goods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

/**
 * PickupIIActivity drives the tmc motor board stand-in over a pseudo-terminal, prints the
 * receipt and reports the failed item to the server.
 */
@RunWith(AppTestRunner.class)
public class PickupIIActivityTest {
    static {
        // Runs once, when the class is initialised, before either test method.
        System.loadLibrary("tmc");
    }

    @Test
    public void dispensesInCartOrderAndRecordsTheFaultOfAFailingSlot() throws Exception {
        // The --fail argument makes cupboard 1 motor 5 answer with code 0C, as the poll line
        // asserted below shows; both resources close in reverse order when the block ends.
        try (StandInServer server = StandInServer.start();
             StandInDevices devices = new StandInDevices("--scanner", "", "--fail", "1:5:0C")) {
            // Both fields are static and outlive this test; only SWITCH_PRINTER is put back in
            // finally.
            Constans.MachineType = 2;
            Constans.SWITCH_PRINTER = 1;
            ArrayList<GoodsInfo> cart = ShoppingCart.getInstance().getGoodsInfoList();
            // The cart is a singleton shared across tests, so it is emptied first; slot 2 then
            // slot 5 is the order the start and poll lines must follow.
            cart.clear();
            cart.add(slot(2));
            cart.add(slot(5));
            ArrayList<Goods> goods = new ArrayList<>();
            // This goods row feeds the receipt: its 150 is printed as 1.50, and with bNum 2 the
            // line totals 3.00.
            goods.add(new Goods(2L, 2L, "goods2", "N2", "", 1, 150, 120, 1, 9, 1, 0));
            goods.get(0).setbNum(2);
            ShoppingCart.getInstance().setGoodsArrayList(goods);
            // The printer opens the fixed /dev/ttyS2 unless its port is already set.
            Serialport_Factory sf = Serialport_Factory.getSerialport_Factory(RuntimeEnvironment.getApplication());
            // Asserting the open here makes a missing port fail at this line rather than later as
            // a missing receipt.
            assertTrue(sf.OpenPort(".." + devices.path("ttyS2"), "9600"));
            // Set before the activity is created, so the print finds its port already set; finally
            // puts it back to null.
            ReflectionHelpers.setStaticField(Printer.class, "sf", sf);
            // Only create() is called, yet the loop below shows dispensing runs to the fault from
            // this state.
            ActivityController<PickupIIActivity> controller = Robolectric.buildActivity(PickupIIActivity.class,
                    new Intent().putExtra("orderNo", "T200")).create();
            PickupIIActivity activity = devices.onBoard(controller.get());

            View fail = activity.findViewById(R.id.layout_fail);
            // Up to 100 passes, each moving the looper clock 500 ms and sleeping 100 ms so the
            // serial threads can reply; the assertion below reports it if the fail layout never
            // shows.
            for (int i = 0; i < 100 && fail.getVisibility() != View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(100);
            }
            // A timeout of 0 is enough, since the fail layout showing means both lines were
            // already logged.
            assertNotNull(devices.waitFor("start cupboard 1 motor 2", 0));
            assertNotNull(devices.waitFor("poll cupboard 1 motor 5 -> done 0C", 0));
            assertEquals(View.VISIBLE, fail.getVisibility());
            // Two items were ordered; the appended fault entry is not counted.
            assertEquals("订单编号：T200 # 2/2", ((TextView) fail.findViewById(R.id.tv_tips)).getText().toString());
            // Slot 2 dispensed, slot 5 not; the fault entry carries 990 + 0xC and the failed position.
            assertArrayEquals(new int[] {1, 0, 2}, (int[]) ReflectionHelpers.getField(activity, "pStatus"));
            // 0x0C is 12, so 990 + 12 gives motor number 1002.
            assertEquals(1002, cart.get(2).getMotorNo());
            assertNotNull(devices.waitFor("订单编号：T200", 5000));
            assertNotNull(devices.waitFor("1.50    2    3.00", 5000));

            // The failure screen closes after 60 s and reports the items' status to the server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            String log = server.waitFor("outGoodsLog: {\"orderNo\": \"T200\"", 5000);
            assertNotNull(log);
            // Passing log as the message prints the whole report when the fragment is missing; the
            // fragment pins slot 2 reported as 1, directly followed by slot 5 as 0.
            assertTrue(log, log.contains("\"motorNo\": 2, \"pStatus\": 1}, {\"cupboardNo\": 1, \"motorNo\": 5, \"pStatus\": 0}"));
            controller.pause().stop().destroy();
            sf.ClosePort();
        } finally {
            // Runs even when an assertion fails, so the injected printer port, the printer switch
            // and both cart lists do not carry into other tests.
            ReflectionHelpers.setStaticField(Printer.class, "sf", null);
            Constans.SWITCH_PRINTER = 0;
            ShoppingCart.getInstance().getGoodsInfoList().clear();
            ShoppingCart.getInstance().clear();
        }
    }

    @Test
    public void aScreenCoveredWhileDispensingGoesOnToTheEnd() throws Exception {
        try (StandInDevices devices = new StandInDevices("--scanner", "", "--printer", "", "--busy", "2")) {
            Constans.MachineType = 2;
            ShoppingCart.getInstance().getGoodsInfoList().add(slot(3));
            ActivityController<PickupIIActivity> controller = Robolectric.buildActivity(PickupIIActivity.class,
                    new Intent().putExtra("orderNo", "T300")).create();
            PickupIIActivity activity = devices.onBoard(controller.get());
            // Unlike the first test, the activity is started and resumed, so the pause, stop and
            // restart below land on a dispense already running.
            controller.start().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Waits for the motor start, so the screen is covered only after dispensing has begun.
            assertNotNull(devices.waitFor("start cupboard 1 motor 3", 5000));
            // Another screen covers this one, then it comes back.
            controller.pause().stop();
            // Coming back from stopped takes restart() before start(), as in the Android
            // lifecycle.
            controller.restart().start().resume();
            View picking = activity.findViewById(R.id.layout_picking);
            // Loops while the picking layout is still visible, up to 100 passes of 500 ms looper
            // time and 100 ms sleep; GONE means the dispense reached its end.
            for (int i = 0; i < 100 && picking.getVisibility() == View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(100);
            }
            assertEquals(View.GONE, picking.getVisibility());
            controller.pause().stop().destroy();
        } finally {
            // No static was replaced in this test, so only the cart lists are reset.
            ShoppingCart.getInstance().getGoodsInfoList().clear();
            ShoppingCart.getInstance().clear();
        }
    }

    /**
     * Builds one cart unit in cupboard 1 whose constructor id and motor number are both the slot
     * number, with motor type 1.
     */
    private static GoodsInfo slot(int motor) {
        GoodsInfo info = new GoodsInfo(motor, "goods" + motor);
        info.setCupboardNo(1);
        info.setMotorNo(motor);
        info.setMotorType(1);
        return info;
    }

}
