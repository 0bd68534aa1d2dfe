package com.rd.automat.ui.settings;

import static com.rd.automat.ui.StartUpTest.exitStatus;
import static com.rd.automat.ui.StartUpTest.run;
import static com.rd.automat.ui.StartUpTest.selfCheck;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.rd.automat.AppTestRunner;
import com.rd.automat.R;
import com.rd.automat.StandInServer;
import com.rd.automat.global.Constans;
import com.rd.automat.global.SecurityService;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.ui.HomeFragmentNew;
import com.rd.automat.ui.MainActivity;
import com.rd.automat.utils.PreferencesUtils;
import com.rd.automat.widget.NumberDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The admin button of the goods page, sign-in with the code the server sends, and the
 * settings SettingActivity stores and the app then uses.
 */
@RunWith(AppTestRunner.class)
public class AdminTest {
    /**
     * Replaced in each test by startServer, so no test sees another's requests.
     */
    private StandInServer server;
    /**
     * The context PreferencesUtils reads the stored settings from.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Fails at once if the previous screen started a different activity than expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static boolean toast(String text) throws InterruptedException {
        // Only the latest toast counts, so an earlier toast with the same text no longer matches
        // once another has appeared.
        return run(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Touches these keys of the code dialog on top. */
    private static void enter(int... keys) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is a NumberDialog still showing, so keys never go to a
        // closed or unrelated dialog.
        assertTrue(dialog instanceof NumberDialog && dialog.isShowing());
        for (int id : keys) {
            dialog.findViewById(id).performClick();
        }
    }

    @Test
    public void adminSignsInWithTheSentCodeAndSettingsAreStored() throws Exception {
        MainActivity main = open(MainActivity.class, selfCheck());
        main.findViewById(R.id.iv_ad).performClick();
        // Commits the fragment change at once, so the check below sees the goods page.
        main.getFragmentManager().executePendingTransactions();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frameLayout_container) instanceof HomeFragmentNew);
        main.findViewById(R.id.ib_admin).performClick();
        LoginActivity login = open(LoginActivity.class, shadowOf(main).getNextStartedActivity());

        login.findViewById(R.id.btn_send_code).performClick();
        // The server logs the code it sends; the last word of this line is typed as the right code
        // further down.
        String line = server.waitFor("check code for", 5000);
        assertNotNull(line);
        assertTrue(toast("验证码已发送"));
        EditText code = login.findViewById(R.id.edt_check_code);
        // A wrong code is tried first, so its error toast is checked before the real code is
        // typed.
        code.setText("x");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(toast("验证码错误"));
        // lastIndexOf(' ') + 1 takes the text after the last space, the code itself.
        code.setText(line.substring(line.lastIndexOf(' ') + 1));
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(run(login::isFinishing));
        SettingActivity settings = open(SettingActivity.class, shadowOf(login).getNextStartedActivity());

        // Six radio buttons, each selected by a click; the checks below show five preferences
        // stored as 1 and the machine type set to 3.
        for (int id : new int[] {R.id.radio_wepay, R.id.radio_receipts_on, R.id.radio_no_jump, R.id.radio3,
                R.id.radioCoin1, R.id.radioDiscount}) {
            settings.findViewById(id).performClick();
        }
        SeekBar volume = settings.findViewById(R.id.sb_homeWork_lucency);
        volume.setProgress(80);
        // The listener is called directly with onStopTrackingTouch, as at the end of a drag, which
        // stores the volume of 80 checked below.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(1, PreferencesUtils.getInt(app, "PAYMENT", 0));
        assertEquals(1, PreferencesUtils.getInt(app, "SWITCH_PRINTER", 0));
        assertEquals(1, PreferencesUtils.getInt(app, "PageJump", 0));
        assertEquals(1, PreferencesUtils.getInt(app, "SWITCH_INVOICE", 0));
        assertEquals(1, PreferencesUtils.getInt(app, "SHOPPING_TYPE", 0));
        assertEquals(80, PreferencesUtils.getInt(app, "volume", 0));
        assertEquals(3, Constans.MachineType);
        // The machine type reaches the server as soon as it is chosen, with mid sent as unknown.
        assertNotNull(server.waitFor("updateOrQueryHardwareType.do?mid=unknown&hardwareType=3", 5000));

        // The server offers no newer version, so tapping the device id shows the no-new-version
        // toast.
        settings.findViewById(R.id.deviceId).performClick();
        assertTrue(toast("未检测到新版本"));
    }

    @Test
    public void storedSettingsAreUsedAfterRestartAndExitEndsTheApp() throws Exception {
        // Built without an intent; the choices made here are stored before MainActivity opens.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.radioDiscount).performClick();
        settings.findViewById(R.id.radio_alipay).performClick();
        settings.findViewById(R.id.radio2).performClick();
        // Waiting for this request shows the radio2 choice was handled before the statics are
        // overwritten.
        assertNotNull(server.waitFor("hardwareType=2", 5000));
        // The statics are set to other values, so the checks after MainActivity opens prove it
        // reloads them from preferences.
        Constans.SHOPPING_TYPE = Constans.SHOPPING_NORMAL;
        Constans.PAYMENT = Constans.PAYMENT_ALL;

        MainActivity main = open(MainActivity.class, selfCheck());
        assertEquals(Constans.SHOPPING_DISCOUNT, Constans.SHOPPING_TYPE);
        assertEquals(Constans.PAYMENT_ALIPAY, Constans.PAYMENT);
        assertEquals(2, Constans.MachineType);
        // forced mode: a tap on the ad asks for a code; an unknown one is refused, a doctor's
        // number opens the goods page
        main.findViewById(R.id.iv_ad).performClick();
        // A lone 9 is refused with the invalid-code toast.
        enter(R.id.btn_9, R.id.btn_confirm);
        assertTrue(toast("无效或错误的编码"));
        main.findViewById(R.id.iv_ad).performClick();
        // Keys 5, b, 0, 0, 0, 7, then confirm.
        enter(R.id.btn_5, R.id.btn_b, R.id.btn_0, R.id.btn_0, R.id.btn_0, R.id.btn_7, R.id.btn_confirm);
        assertTrue(run(() -> main.getFragmentManager().findFragmentById(R.id.frameLayout_container) instanceof HomeFragmentNew));
        // The doctor id stored in the cart is 7, matching the code's trailing digits.
        assertEquals(7, ShoppingCart.getInstance().getDoctorId());

        // The back button exits with status 0, finishes both screens and stops SecurityService.
        assertEquals(Integer.valueOf(0), exitStatus(() -> settings.findViewById(R.id.backEsc).performClick()));
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals(SecurityService.class.getName(),
                shadowOf(settings).getNextStoppedService().getComponent().getClassName());
    }
}
