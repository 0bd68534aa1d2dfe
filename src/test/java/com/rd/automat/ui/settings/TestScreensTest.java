package com.rd.automat.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.jbs.tmc;
import com.rd.automat.AppTestRunner;
import com.rd.automat.R;
import com.rd.automat.devices.StandInBoards;
import com.rd.automat.devices.StandInDevices;
import com.rd.automat.global.Constans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The admin test screens drive their stand-in devices through their own buttons. */
@RunWith(AppTestRunner.class)
public class TestScreensTest {

    @Test
    public void c40ButtonsDriveTheTmcBoardAndShowItsAnswer() throws Exception {
        // --fail 1:3 makes cupboard 1 motor 3 answer with a fault.
        try (StandInDevices devices = new StandInDevices("--printer", "", "--scanner", "", "--fail", "1:3", "--busy", "0.05")) {
            ActivityController<C40Activity> c = Robolectric.buildActivity(C40Activity.class).setup();
            Activity a = devices.onBoard(c.get());
            // The fields are filled before the button click reads them.
            type(a, R.id.edt_address, "1");
            type(a, R.id.edt_type, "1");
            // Motors 0 to 5; the fault of motor 3 mid-block is passed over, the block ends quietly.
            a.findViewById(R.id.btn_s00).performClick();
            // The progress dialog closing marks the end of the block.
            waitFor(100, () -> !ShadowDialog.getLatestDialog().isShowing());
            // Timeout 0: once the block has ended, the poll of its last motor must already be
            // logged.
            assertNotNull(devices.waitFor("poll cupboard 1 motor 5 -> done 00", 0));
            // Null means no toast was shown at all while the block ran.
            assertNull(ShadowToast.getLatestToast());
            type(a, R.id.edt_motor, "3");
            a.findViewById(R.id.btn_do).performClick();
            // Run alone, motor 3's fault does surface as the motor-feedback-error toast.
            waitFor(100, () -> "电机反馈异常".equals(ShadowToast.getTextOfLatestToast()));
            c.pause().stop().destroy();
        }
    }

    @Test
    public void t37AndA15DriveTheirTmcBoard() throws Exception {
        // Cupboard 1 motor 12 is the failing slot in this test.
        try (StandInDevices devices = new StandInDevices("--printer", "", "--scanner", "", "--fail", "1:12", "--busy", "0.05")) {
            ActivityController<T37Activity> t37 = Robolectric.buildActivity(T37Activity.class).setup();
            Activity a = devices.onBoard(t37.get());
            type(a, R.id.edt_address, "1");
            type(a, R.id.edt_type, "1");
            type(a, R.id.edt_motor, "12");
            a.findViewById(R.id.btn_do).performClick();
            // The single-motor run reports the fault as a toast, as C40 does.
            waitFor(100, () -> "电机反馈异常".equals(ShadowToast.getTextOfLatestToast()));
            t37.pause().stop().destroy();

            // A15's second row is motors 10 to 14, one after another.
            ActivityController<A15Activity> a15 = Robolectric.buildActivity(A15Activity.class).setup();
            // The same devices serve the second screen once T37 is destroyed.
            a = devices.onBoard(a15.get());
            type(a, R.id.edt_type, "1");
            // btn_row1 is the second row, so rows count from 0; the log shows motor 13 started and
            // motor 14 done.
            a.findViewById(R.id.btn_row1).performClick();
            waitFor(100, () -> !ShadowDialog.getLatestDialog().isShowing());
            assertNotNull(devices.waitFor("start cupboard 1 motor 13", 0));
            assertNotNull(devices.waitFor("poll cupboard 1 motor 14 -> done 00", 0));
            a15.pause().stop().destroy();
        }
    }

    @Test
    public void scanTestShowsTheScannedCode() throws Exception {
        try (StandInDevices devices = new StandInDevices("--printer", "", "--board", "", "--machine-type", "4")) {
            ActivityController<ScanTestActivity> c = Robolectric.buildActivity(ScanTestActivity.class).setup();
            // The screen opens the fixed /dev/ttyS2; the scanner stand-in is linked in a temp folder.
            tmc serial = new tmc();
            // A tmc opened on the scanner's path replaces both the serialPort field and the
            // openInt result, so the screen reads from it.
            ReflectionHelpers.setField(c.get(), "serialPort", serial);
            ReflectionHelpers.setField(c.get(), "openInt", serial.open(devices.path("ttyS2"), 9600));
            devices.type("scan 6901234567892");
            TextView result = c.get().findViewById(R.id.edt_scan_result);
            // Step 0 drains the looper without moving its clock.
            waitFor(0, () -> "6901234567892".equals(result.getText().toString()));
            c.pause().stop().destroy();
        }
    }

    @Test
    public void yyf1AndYyf2DeliverOnTheirDriveBoards() throws Exception {
        File dir = Files.createTempDirectory("boards").toFile();
        // The two boards sit at the names ttyS4 and ttyS1 inside a fresh temp folder.
        String main = new File(dir, "ttyS4").getPath();
        String sub = new File(dir, "ttyS1").getPath();
        // Set before the screens are built and left at 4 afterwards.
        Constans.MachineType = 4;
        try (StandInBoards boards = new StandInBoards(main + ":fail=2.3", sub)) {
            ActivityController<YYF1Activity> yyf1 = Robolectric.buildActivity(YYF1Activity.class).setup();
            Activity a = yyf1.get();
            TextView result = a.findViewById(R.id.tv_result);
            StandInBoards.repoint(a, main, sub);
            // The result text starting with the main-board label shows the screen has reported its
            // boards after repoint.
            waitFor(0, () -> result.getText().toString().startsWith("主板："));
            type(a, R.id.edt_row, "2");
            type(a, R.id.edt_col, "3");
            a.findViewById(R.id.btn_do).performClick();
            // Row 2 column 3 is the slot set to fail, so the result ends with the failure text,
            // and the command went to ttyS4.
            waitFor(0, () -> result.getText().toString().endsWith("操作失败"));
            assertTrue(boards.log().contains("ttyS4 <- FF AA 03 01 02 03"));
            yyf1.pause().stop().destroy();

            // YYF2 sends cupboard 2 to the second board.
            ActivityController<YYF2Activity> yyf2 = Robolectric.buildActivity(YYF2Activity.class).setup();
            a = yyf2.get();
            TextView result2 = a.findViewById(R.id.tv_result);
            StandInBoards.repoint(a, main, sub);
            waitFor(0, () -> result2.getText().toString().startsWith("主板："));
            type(a, R.id.edt_cupboard, "2");
            type(a, R.id.edt_row, "1");
            type(a, R.id.edt_col, "2");
            a.findViewById(R.id.btn_do).performClick();
            waitFor(0, () -> result2.getText().toString().endsWith("操作成功"));
            // Cupboard 2 row 1 column 2 goes to ttyS1 only; the assertFalse checks that ttyS4 did
            // not also get it.
            assertTrue(boards.log().contains("ttyS1 <- FF AA 03 01 01 02"));
            assertFalse(boards.log().contains("ttyS4 <- FF AA 03 01 01 02"));
            yyf2.pause().stop().destroy();
        } finally {
            dir.delete();
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Runs the main looper, its clock stepped by stepMs, while the serial threads work. */
    private static void waitFor(long stepMs, BooleanSupplier condition) throws InterruptedException {
        // Up to 500 passes, each moving the looper stepMs and sleeping 20 ms, about 10 s of real
        // time in all.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(20);
        }
        // Checked once more, so a condition that never held fails the test instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }
}
