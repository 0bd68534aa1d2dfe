package com.rd.automat.ui.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.csnprintersdk.csnio.csnbase.CSNCOMIO;
import com.rd.automat.AppTestRunner;
import com.rd.automat.R;
import com.rd.automat.devices.StandInBoards;
import com.rd.automat.devices.StandInDevices;
import com.rd.automat.global.Constans;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.model.GoodsInfo;
import com.rd.automat.ui.MainActivity;
import com.rd.db.entity.Goods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** PickupIVActivity dispenses a paid cart on the two drive boards and prints the receipt. */
@RunWith(AppTestRunner.class)
public class PickupIVActivityTest {

    @Test
    public void dispensesInCartOrderOnBothBoardsAndPrintsTheReceipt() throws Exception {
        // The :fail=2.3 suffix applies only to the ttyS4 board; StandInBoards takes one path per
        // board.
        try (StandInDevices devices = new StandInDevices("--machine-type", "4", "--board", "", "--scanner", "");
             StandInBoards boards = new StandInBoards(devices.path("ttyS4") + ":fail=2.3", devices.path("ttyS1"))) {
            // Both are static; only SWITCH_PRINTER is reset in finally.
            Constans.MachineType = 4;
            Constans.SWITCH_PRINTER = 1;
            // The cart as OnlineActivity leaves it: goods for the receipt, one unit each to dispense.
            ArrayList<Goods> goods = new ArrayList<>();
            ArrayList<GoodsInfo> units = ShoppingCart.getInstance().getGoodsInfoList();
            units.clear();
            // Three units in cart order: cupboard 1 motors 11 and 23, then cupboard 2 motor 12,
            // which the log check below reads as 01.01, 02.03 and 01.02, so motor 23 is row 2
            // column 3.
            add(goods, units, 1, 11, 3, "Bandage roll");
            add(goods, units, 1, 23, 3, "Medical tape");
            add(goods, units, 2, 12, 0, "Saline 10ml");
            ShoppingCart.getInstance().setGoodsArrayList(goods);
            // setup() runs create, start and resume, so dispensing begins without further
            // lifecycle calls.
            ActivityController<PickupIVActivity> controller = Robolectric.buildActivity(PickupIVActivity.class,
                    new Intent().putExtra("orderNo", "T400").putExtra("payType", 3)
                            .putExtra("createTime", "2026-12-17 16:00:00").putExtra("url", "http://q.example/i")).setup();
            PickupIVActivity activity = controller.get();
            // The screen opens fixed /dev paths; its boards and printer are linked in a temp folder.
            ThreadPoolExecutor es = ReflectionHelpers.getField(activity, "es");
            // Waits up to 100 × 20 ms of real time for the executor's first task to complete
            // before the ports are replaced.
            for (int i = 0; i < 100 && es.getCompletedTaskCount() < 1; i++) {
                Thread.sleep(20);
            }
            ((CSNCOMIO) ReflectionHelpers.getField(activity, "mCom")).Open(devices.path("ttyS3"), 9600, 1, 8, 0, 0, 0);
            StandInBoards.repoint(activity, devices.path("ttyS4"), devices.path("ttyS1"));

            View finished = activity.findViewById(R.id.layout_ok_double);
            // The looper's clock runs slowly, well inside the boards' reply timeouts.
            for (int i = 0; i < 600 && finished.getVisibility() != View.VISIBLE; i++) {
                // The first 20 passes only drain the looper without moving its clock; after that
                // each pass moves it 50 ms per 20 ms of sleep, for up to 600 passes.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i < 20 ? 0 : 50));
                Thread.sleep(20);
            }
            assertEquals(View.VISIBLE, finished.getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.layout_fail).getVisibility());
            // Slot 2.3 fails on the main board; the items still go out one by one in cart order.
            Matcher m = Pattern.compile("(ttyS\\d) <- FF AA 03 01 (\\w\\w) (\\w\\w)").matcher(boards.log());
            StringBuilder order = new StringBuilder();
            while (m.find()) {
                order.append(m.group(1)).append(' ').append(m.group(2)).append('.').append(m.group(3)).append(';');
            }
            // Cupboard 2's unit goes to ttyS1 and the others to ttyS4, and 02.03 appears once, so
            // the failed slot is not sent again.
            assertEquals("ttyS4 01.01;ttyS4 02.03;ttyS1 01.02;", order.toString());
            assertTrue(boards.log().contains("ttyS4 -> FF 55 02 04 01"));
            assertNotNull(devices.waitFor("订单编号：T400", 5000));
            assertNotNull(devices.waitFor("支付方式：支付宝", 5000));
            // The prices add gives, 350, 400 and 450 at one unit each, sum to 1200, printed as
            // 12.00.
            assertNotNull(devices.waitFor("总金额：12.00元", 5000));

            // The back button's started intent is read from the shadow; Robolectric does not
            // launch it.
            activity.findViewById(R.id.button_back).performClick();
            assertEquals(MainActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            controller.pause().stop().destroy();
        } finally {
            ShoppingCart.getInstance().clear();
            Constans.SWITCH_PRINTER = 0;
        }
    }

    @Test
    public void noBoardFoundShowsTheFaultScreen() throws Exception {
        Constans.MachineType = 4;
        ArrayList<Goods> goods = new ArrayList<>();
        ArrayList<GoodsInfo> units = ShoppingCart.getInstance().getGoodsInfoList();
        units.clear();
        add(goods, units, 1, 11, 3, "Bandage roll");
        ShoppingCart.getInstance().setGoodsArrayList(goods);
        try {
            ActivityController<PickupIVActivity> controller = Robolectric.buildActivity(PickupIVActivity.class,
                    new Intent().putExtra("orderNo", "T401").putExtra("payType", 3)).setup();
            View fail = controller.get().findViewById(R.id.layout_fail);
            // Up to 300 passes of 50 ms looper time and 10 ms sleep for the fault screen to show.
            for (int i = 0; i < 300 && fail.getVisibility() != View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
            assertEquals(View.VISIBLE, fail.getVisibility());
            // The success layout stays hidden while the fault screen shows.
            assertEquals(View.GONE, controller.get().findViewById(R.id.layout_ok_down).getVisibility());
            controller.pause().stop().destroy();
        } finally {
            // This test sets no printer switch, so only the cart is reset.
            ShoppingCart.getInstance().clear();
        }
    }

    /**
     * Adds one goods row and its matching dispense unit; the price grows by 50 per row already in
     * the list, so three calls give 350, 400 and 450, and bNum 1 makes each row a single unit.
     */
    private static void add(ArrayList<Goods> goods, ArrayList<GoodsInfo> units, int cupboard, int motor, int type, String name) {
        goods.add(new Goods((long) motor, (long) motor, name, "N" + motor, "", 1, 350 + 50 * goods.size(), 300, 1, 9, cupboard, 0));
        goods.get(goods.size() - 1).setbNum(1);
        GoodsInfo info = new GoodsInfo(motor, name);
        info.setCupboardNo(cupboard);
        info.setMotorNo(motor);
        info.setMotorType(type);
        units.add(info);
    }

}
