package com.rd.automat.ui;

import static com.rd.automat.ui.settings.TestScreensTest.waitFor;
import static org.junit.Assert.assertEquals;

import com.android.jbs.Scanner;
import com.android.jbs.tmc;
import com.rd.automat.AppTestRunner;
import com.rd.automat.R;
import com.rd.automat.StandInServer;
import com.rd.automat.devices.StandInDevices;
import com.rd.automat.global.Constans;
import com.rd.automat.global.ShoppingCart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Job 2: a code sent by the scanner stand-in reaches MainActivity through Scanner and fills the cart. */
@RunWith(AppTestRunner.class)
public class MainActivityScanTest {

    @Test
    public void aScannedPreOrderCodeFillsTheCart() throws Exception {
        int fd = -1;
        tmc serial = new tmc();
        try (StandInServer server = StandInServer.start();
             StandInDevices devices = new StandInDevices("--machine-type", "4", "--board", "", "--printer", "")) {
            Constans.MachineType = 4;
            ShoppingCart.getInstance().clear();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // The scanner opens the fixed /dev/ttyS2; the stand-in scanner is linked in a temp folder.
            fd = serial.open(devices.path("ttyS2"), 9600);
            ReflectionHelpers.setField(Scanner.getInstance(), "m_tmc", serial);
            ReflectionHelpers.setField(Scanner.getInstance(), "openInt", fd);

            // The scanner's thread hands the code to MainActivity (routing itself: PreOrderTest).
            devices.type("scan D2001");
            waitFor(0, () -> current(activity) instanceof PreOrderFragment
                    && ShoppingCart.getInstance().getGoodsArrayList().size() == 2);
            assertEquals(1101L, (long) ShoppingCart.getInstance().getGoodsArrayList().get(0).getGoodsId());
            assertEquals(2, (int) ShoppingCart.getInstance().getGoodsArrayList().get(0).getbNum());
            controller.pause().stop().destroy();
        } finally {
            ReflectionHelpers.setField(Scanner.getInstance(), "openInt", -1);
            if (fd != -1) {
                serial.close(fd);
            }
            ShoppingCart.getInstance().clear();
            ShoppingCart.getInstance().setDoctorId(-1);
        }
    }

    private static Object current(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.frameLayout_container);
    }
}
