package com.rd.automat.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.rd.automat.R;
import com.rd.automat.StandInServer;
import com.rd.automat.global.Constans;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.utils.PreferencesUtils;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Set-up shared by the shop flow tests: the back-end stand-in, MainActivity started with what the
 * splash screen stores, and waiting on the main looper for OkHttp's background callbacks.
 */
abstract class ShopFlowTest {
    protected StandInServer server;
    protected ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        server.stop();
        // The process-wide state the flows leave is put back as a fresh start has it.
        Constans.MachineType = 4;
        Constans.SHOPPING_TYPE = Constans.SHOPPING_NORMAL;
        ShoppingCart.getInstance().setDoctorId(-1);
        ShoppingCart.getInstance().getGoodsForDoctor().clear();
        ShoppingCart.getInstance().getPreOrderList().clear();
        ShoppingCart.getInstance().clear();
    }

    /** MainActivity as the splash screen leaves it: machine type and shopping type stored. */
    protected MainActivity startMain(int machineType, int shoppingType) {
        PreferencesUtils.putInt(RuntimeEnvironment.getApplication(), "MachineType", machineType);
        PreferencesUtils.putInt(RuntimeEnvironment.getApplication(), "SHOPPING_TYPE", shoppingType);
        Constans.MachineType = machineType;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    /** MainActivity on its goods page, the goods loaded from the server. */
    protected HomeFragmentNew openGoodsPage(int machineType, int shoppingType) throws InterruptedException {
        startMain(machineType, shoppingType);
        tapAdPage();
        until("goods pages", () -> page() instanceof HomeFragmentNew
                && ((ViewGroup) page().getView().findViewById(R.id.viewpager)).getChildCount() > 0);
        return (HomeFragmentNew) page();
    }

    /** A tap on the ad page, if shown (with ads stored it stays until tapped), leads to the goods. */
    protected void tapAdPage() {
        if (page() instanceof ADFragment) {
            click(page().getView(), R.id.layout_ad);
        }
    }

    /** Taps the goods at these places of the first goods page. */
    protected void select(int... positions) {
        GridView grid = (GridView) ((ViewGroup) page().getView().findViewById(R.id.viewpager)).getChildAt(0);
        for (int position : positions) {
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        }
    }

    /** Types code on the keypad of the code dialog shown and confirms it. */
    protected static void typeCode(String code) {
        View keypad = dialog().getWindow().getDecorView();
        for (char c : code.toCharArray()) {
            click(keypad, keypad.getResources().getIdentifier("btn_" + c, "id", keypad.getContext().getPackageName()));
        }
        click(keypad, R.id.btn_confirm);
    }

    /** Runs the main looper until cond holds, at most about 5 s of wall-clock time. */
    protected static void until(String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances Robolectric's clock, running what falls due. */
    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected Fragment page() {
        return main.get().getFragmentManager().findFragmentById(R.id.frameLayout_container);
    }

    protected static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Every text shown under root, joined by "|". */
    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        if (root.getVisibility() != View.VISIBLE) {
            return "";
        } else if (root instanceof TextView) {
            sb.append(((TextView) root).getText()).append('|');
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    protected static void click(View root, int id) {
        View v = root.findViewById(id);
        assertTrue(v.isShown());
        v.performClick();
    }
}
