package com.rd.automat.ui.pickup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.jbs.tmc;
import com.rd.automat.AppTestRunner;
import com.rd.automat.R;
import com.rd.automat.devices.StandInDevices;
import com.rd.automat.global.Constans;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.model.GoodsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/** Job 9: PickupIIActivity drives the tmc motor board stand-in over a pseudo-terminal. */
@RunWith(AppTestRunner.class)
public class PickupIIActivityTest {
    static {
        System.loadLibrary("tmc");
    }

    @Test
    public void dispensesInCartOrderAndRecordsTheFaultOfAFailingSlot() throws Exception {
        try (StandInDevices devices = new StandInDevices("--printer", "", "--scanner", "", "--fail", "1:5:0C")) {
            Constans.MachineType = 2;
            Constans.SWITCH_PRINTER = 0;
            ArrayList<GoodsInfo> cart = ShoppingCart.getInstance().getGoodsInfoList();
            cart.clear();
            cart.add(slot(2));
            cart.add(slot(5));
            ActivityController<PickupIIActivity> controller = Robolectric.buildActivity(PickupIIActivity.class,
                    new Intent().putExtra("orderNo", "T200")).create();
            PickupIIActivity activity = controller.get();
            // The screen opens the fixed /dev/ttyS3; the board stand-in is linked in a temp folder.
            tmc serial = new tmc();
            StandInDevices.set(activity, "m_tmc", serial);
            StandInDevices.set(activity, "openTHJ", serial.open(devices.path("ttyS3"), 9600));

            View fail = activity.findViewById(R.id.layout_fail);
            for (int i = 0; i < 100 && fail.getVisibility() != View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(100);
            }
            assertNotNull(devices.waitFor("start cupboard 1 motor 2", 0));
            assertNotNull(devices.waitFor("poll cupboard 1 motor 5 -> done 0C", 0));
            assertEquals(View.VISIBLE, fail.getVisibility());
            // Slot 2 dispensed, slot 5 not; the fault entry carries 990 + 0xC and the failed position.
            assertArrayEquals(new int[] {1, 0, 2}, (int[]) get(activity, "pStatus"));
            assertEquals(1002, cart.get(2).getMotorNo());
            controller.pause().stop().destroy();
            cart.clear();
        }
    }

    private static GoodsInfo slot(int motor) {
        GoodsInfo info = new GoodsInfo(motor, "goods" + motor);
        info.setCupboardNo(1);
        info.setMotorNo(motor);
        info.setMotorType(1);
        return info;
    }

    private static Object get(Object target, String name) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
