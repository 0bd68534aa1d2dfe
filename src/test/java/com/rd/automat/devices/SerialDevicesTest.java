package com.rd.automat.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.jbs.Scanner;
import com.android.jbs.ScannerObserver;
import com.android.jbs.tmc;
import com.dp.dp_serialportlist.Serialport_Factory;
import com.rd.automat.AppTestRunner;
import com.rd.automat.global.ShoppingCart;
import com.rd.automat.serialport.printer.Printer;
import com.rd.db.entity.Goods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The receipt printer and the code scanner over their stand-ins (their /dev paths are fixed in the code). */
@RunWith(AppTestRunner.class)
public class SerialDevicesTest {

    @Test
    public void printerPrintsTheCartTicket() throws Exception {
        try (StandInDevices devices = new StandInDevices("--board", "", "--scanner", "")) {
            Serialport_Factory sf = Serialport_Factory.getSerialport_Factory(RuntimeEnvironment.getApplication());
            assertTrue(sf.OpenPort(".." + devices.path("ttyS2"), "9600"));
            ReflectionHelpers.setStaticField(Printer.class, "sf", sf);
            Goods water = new Goods(1L, 11L, "矿泉水", "N1", "", 1, 150, 120, 1, 9, 1, 0);
            water.setbNum(2);
            ArrayList<Goods> goods = new ArrayList<>();
            goods.add(water);
            ShoppingCart.getInstance().setGoodsArrayList(goods);
            try {
                Printer.getInstance().init();
                Printer.getInstance().print("T100", "2026-12-17 16:00:00", "微信", null);
                assertNotNull(devices.waitFor("订单编号：T100", 5000));
                assertNotNull(devices.waitFor("1.50    2    3.00", 5000));
                assertNotNull(devices.waitFor("总金额：3.00元", 5000));
            } finally {
                sf.ClosePort();
                ReflectionHelpers.setStaticField(Printer.class, "sf", null);
                ShoppingCart.getInstance().clear();
            }
        }
    }

    @Test
    public void scannedCodeReachesTheObserver() throws Exception {
        try (StandInDevices devices = new StandInDevices("--board", "", "--printer", "")) {
            Scanner scanner = Scanner.getInstance();
            tmc serial = new tmc();
            int fd = serial.open(devices.path("ttyS4"), 9600);
            ReflectionHelpers.setField(scanner, "m_tmc", serial);
            ReflectionHelpers.setField(scanner, "openInt", fd);
            LinkedBlockingQueue<String> codes = new LinkedBlockingQueue<>();
            ScannerObserver observer = codes::add;
            scanner.registerObserver(observer);
            try {
                scanner.init();
                devices.type("scan http://m.example/q?c=D42");
                assertEquals("D42", codes.poll(5, TimeUnit.SECONDS));
                devices.type("scan 6901234567892");
                assertEquals("6901234567892", codes.poll(5, TimeUnit.SECONDS));
            } finally {
                scanner.removeObserver(observer);
                ReflectionHelpers.setField(scanner, "openInt", -1);
                serial.close(fd);
            }
        }
    }
}
