/*
 * Singleton front end for a serial-port printer; its state lives in static fields that
 * FactoryHandler and SerialDataReceiver also read and write. OpenPort builds a SerialDataReceiver
 * on /dev/<name>, sets the baud rate and attaches the receiver to PrinterSession. From then on,
 * received text travels through the receiver to FactoryHandler. Print and label methods encode
 * content with PrinterCommands or CommandBuilder, then either write it straight to the port or
 * pass it to PrinterSession.send or sendQueued. Connection and paper checks post messages that
 * make FactoryHandler write to the port and judge the reply, so OpenPort must succeed before any
 * of these run.
 */
package com.dp.dp_serialportlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.dp.escpos.PrinterCommands;
import com.dp.printer.util.MessageUtil;
import com.szzk.serialport.SerialPortFinder;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Random;

public class Serialport_Factory
{

  /**
   * One finder shared by every instance, used only to list serial devices.
   */
  private static SerialPortFinder deviceList = new SerialPortFinder();
  /**
   * Created once, under the class lock, by getSerialport_Factory.
   */
  private static volatile Serialport_Factory instance;
  private Context context;
  /**
   * Replaced by each OpenPort call and null before the first one; every method that writes through
   * it needs OpenPort to have run.
   */
  static SerialDataReceiver port;
  /**
   * Static but assigned in the constructor, so it exists only after an instance is built;
   * SerialDataReceiver posts received text here.
   */
  static Handler handler;
  /**
   * Optional receiver of PAPER_STATE result messages, set by the two-argument
   * getSerialport_Factory.
   */
  static Handler paperHandler = null;
  static OnComDataBack callback = null;
  /**
   * CONNECT_STATE carries received text to FactoryHandler, and CHECKCONNECT_STATE makes it write
   * to the port. PAPER_STATE both triggers a paper check and labels the result messages sent to
   * paperHandler.
   */
  public static final int CONNECT_STATE = 9;
  public static final int CHECKCONNECT_STATE = 8;
  public static  final int PAPER_STATE = 10;
  /**
   * paperChecking arms the one-shot paper check in FactoryHandler, and paperState holds its latest
   * result. Both are written from the handler thread and read from caller threads.
   */
  static boolean paperChecking = false;
  static boolean paperState = false;

  public Serialport_Factory(Context ctx)
  {
    this.context = ctx;
    this.handler = new FactoryHandler(this);
    // nextInt(50) yields 0 to 49, so the session id falls between 1 and 50 inclusive.
    com.dp.dp_serialportlist.protocol.PrinterSession.sessionId = new Random().nextInt(50) + 1;
  }

  /**
   * Picks one of the locally built arrays: null gives left, "3" gives right, "2" gives NB, and any
   * other string gives center. The arrays are new on each call, so changing the result affects no
   * later call.
   */
  public static byte[] Align(String styel)
  {
    byte[] left = new byte[] { 27, 97, 0 };
    byte[] center = new byte[] { 27, 97, 1 };
    byte[] right = new byte[] {};
    byte[] NB = new byte[] {};
    byte[] send = new byte[] {};
    if (styel != null) {
      if (styel.equals("3"))
      {
        send = right;
      }
      else if (styel.equals("2")) {
        send = NB;
      }
      else
        send = center;
    }
    else {
      send = left;
    }
    return send;
  }

  /**
   * Makes the same choice as Align, but writes the chosen array to port instead of returning it,
   * so it needs an opened port.
   */
  public static void Align_Type(String styel)
  {
    byte[] left = new byte[] { 27, 97, 0 };
    byte[] center = new byte[] { 27, 97, 1 };
    byte[] right = new byte[] {};
    byte[] NB = new byte[] {};
    byte[] send = new byte[] {};
    if (styel != null) {
      if (styel.equals("3"))
      {
        send = right;
      }
      else if (styel.equals("2")) {
        send = NB;
      }
      else
        send = center;
    }
    else {
      send = left;
    }
    port.write(send);
  }

  /**
   * Lazy singleton: only the first caller's Context is kept, and later Context arguments are
   * ignored.
   */
  public static Serialport_Factory getSerialport_Factory(Context ctx)
  {
    synchronized (Serialport_Factory.class) {
      if (instance == null) {
        instance = new Serialport_Factory(ctx);
      }
    }
    return instance;
  }

  /**
   * Works like the one-argument form, but also replaces paperHandler on every call, even when the
   * instance already exists.
   */
  public static Serialport_Factory getSerialport_Factory(Context ctx, Handler hander) {
    synchronized (Serialport_Factory.class) {
      if (instance == null) {
        instance = new Serialport_Factory(ctx);
      }
    }
    paperHandler = hander;
    return instance;
  }

  public static void setonComDataBack(OnComDataBack backCallback)
  {
    callback = backCallback;
  }

  /**
   * Opens /dev/portpath at the parsed baud rate, resets PrinterSession.lastResult to -1 and
   * attaches the port, then returns port.isOpen(). Each caught failure shows a message and returns
   * false. A non-numeric baudrate throws NumberFormatException, which none of these catch clauses
   * handles.
   */
  public boolean OpenPort(String portpath, String baudrate)
  {
    boolean conn = false;
    try
    {
      // port is replaced before open is tried, so after a failed call isConnection reports the
      // state of this new receiver.
      port = new SerialDataReceiver(this);
      port.open("/dev/" + portpath);
      port.setBaudRate(Integer.parseInt(baudrate));
      port.initialize();
      conn = port.isOpen();
      com.dp.dp_serialportlist.protocol.PrinterSession.lastResult = -1;
      com.dp.dp_serialportlist.protocol.PrinterSession.attach(port);
    }
    catch (SecurityException e)
    {
      MessageUtil.show(this.context, "打开串口失败:没有串口读/写权限!");
    } catch (IOException e) {
      MessageUtil.show(this.context, "");
    } catch (InvalidParameterException e) {
      MessageUtil.show(this.context, "");
    }
    catch (UnsatisfiedLinkError e) {
      MessageUtil.show(this.context, "请导入libszzkserialport.so文件");
    }
    return conn;
  }

  /**
   * Returns false when OpenPort has never been called.
   */
  public boolean isConnection()
  {
    return port == null ? false : port.isOpen();
  }

  public void PrintTestPage()
  {
    byte[] temp = new byte[0]; port.write(temp);
  }

  public void PrintText( String text, int textsize, int style, int marginleft)
  {
    // Text, barcode, QR and bitmap output goes through PrinterSession.send instead of a direct
    // write.
    com.dp.dp_serialportlist.protocol.PrinterSession.send(PrinterCommands.encodeText(text, textsize, style, marginleft), port);
  }

  public void PrintTextImage(String text, int textsize, int style, int marginleft)
  {
    com.dp.dp_serialportlist.protocol.PrinterSession.send(PrinterCommands.encodeFile(text, textsize, style, marginleft), port);
  }

  public void PrintBarcode(String text, int bcstyle, int height, int weight, int hrpstyle, int align)
  {
    com.dp.dp_serialportlist.protocol.PrinterSession.send(PrinterCommands.encodeBarcode(text, bcstyle, height, weight, hrpstyle, align), port);
  }

  public void PrintQR(String text, int align)
  {
    // This overload passes 2 as the third encodeQrCode argument; the three-argument form takes
    // that value from dun.
    com.dp.dp_serialportlist.protocol.PrinterSession.send(PrinterCommands.encodeQrCode(text, align, 2), port);
  }

  public void PrintQR(String text, int align, int dun)
  {
    com.dp.dp_serialportlist.protocol.PrinterSession.send(PrinterCommands.encodeQrCode(text, align, dun), port);
  }

  public void PrintImage(Bitmap image, int allign) {
    com.dp.dp_serialportlist.protocol.PrinterSession.send(PrinterCommands.encodeBitmap(image, allign, 0), port);
  }

  public void PrintPicture(Bitmap image, int allign, int imgstyle) {
    com.dp.dp_serialportlist.protocol.PrinterSession.send(PrinterCommands.encodeBitmapMode(image, allign, 0, imgstyle), port);
  }

  public void PrintViewImage(View view, int allign, int imgstyle) {
    com.dp.dp_serialportlist.protocol.PrinterSession.send(PrinterCommands.encodeView(view, allign, imgstyle), port);
  }

  public void PrintImage(Bitmap image, int allign, int width, int height) {
    com.dp.dp_serialportlist.protocol.PrinterSession.send(PrinterCommands.encodeBitmapAligned(image, allign, width, height), port);
  }

  public void PrintBlankLine()
  {
    // Unlike the print methods above, blank lines are written straight to the port.
    byte[] temp = PrinterCommands.lineFeed(); port.write(temp);
  }

  public void PaperCut()
  {
    byte[] temp = new byte[0]; port.write(temp);
  }

  public void PaperAllCut()
  {
    byte[] temp = new byte[0]; port.write(temp);
  }

  public void Printcolumncontent(String title, int titlesize, String title2, int title2size, String title3, int title3size, String title4, int title4size)
  {
    // Column rows are also written straight to the port rather than through PrinterSession.
    byte[] temp = PrinterCommands.encodeFields(title, titlesize, title2, title2size, title3, title3size, title4, title4size); port.write(temp);
  }

  public void Printcolumncontent(String title, int titlesize, String title2, int title2size, String title3, int title3size, String title4, int title4size, int style)
  {
    byte[] temp = PrinterCommands.encodeFieldsPadded(title, titlesize, title2, title2size, title3, title3size, title4, title4size, style); port.write(temp);
  }

  public void Disconnect()
  {
    if (port != null) port.close();
  }

  public void Connection_status() {
    // Removing pending messages first collapses repeated calls made within 500 ms into one write,
    // which happens 500 ms after the last call.
    this.handler.removeMessages(CHECKCONNECT_STATE);
    this.handler.sendEmptyMessageDelayed(CHECKCONNECT_STATE, 500L);
  }

  public void Check_Paper() {
    // Returns at once; the result arrives later in paperState and, when paperHandler is set, as a
    // PAPER_STATE message.
    this.handler.sendEmptyMessage(PAPER_STATE);
  }
  /**
   * Blocking check: it waits 300 ms, arms the check, writes to the port, waits another 300 ms and
   * returns paperState. It returns true only if FactoryHandler judged a reply within that window.
   * If called on the thread whose looper runs handler, the reply cannot be handled during the
   * sleeps, so the result stays false.
   */
  public boolean Check_Paper2() {
    try {
      new Thread();
      Thread.sleep(300);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    paperState = false;
    paperChecking = true;
    byte[] temp = new byte[0]; port.write(temp);
    try {
      new Thread();
      Thread.sleep(300);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return paperState;
  }

  public void Sendbyte(byte[] sendbyte) {
    // Writes nothing while no port is open.
    if ((isConnection()) && (port != null)) {
      port.write(sendbyte);
    }
  }

  public void LableViewImage(int x, int y, int size, View view)
  {
    // Label elements go through PrinterSession.sendQueued, while LabelBegin and Labelend write
    // straight to the port.
    com.dp.dp_serialportlist.protocol.PrinterSession.sendQueued(com.dp.dp_serialportlist.protocol.CommandBuilder.labelViewImage(x, y, size, view), port);
  }

  public void LabelBegin(int paperwidth, int paperheight)
  {
    // The first two arguments and the last one are fixed at 0; only the width and height come from
    // the caller.
    byte[] begin = com.dp.dp_serialportlist.protocol.CommandBuilder.labelBegin(0, 0, paperwidth, paperheight, 0);
    port.write(begin);
  }

  public void LabelQRCode(int x, int y, int errorlevel, int scale, String data)
  {
    com.dp.dp_serialportlist.protocol.PrinterSession.sendQueued(com.dp.dp_serialportlist.protocol.CommandBuilder.labelQrCode(x, y, errorlevel, scale, 0, data), port);
  }

  public void LabelQRCode(int x, int y, int size, String data)
  {
    // This overload fixes errorlevel at 5 and passes size as the scale.
    com.dp.dp_serialportlist.protocol.PrinterSession.sendQueued(com.dp.dp_serialportlist.protocol.CommandBuilder.labelQrCode(x, y, 5, size, 0, data), port);
  }

  public void Labelend()
  {
    byte[] start = com.dp.dp_serialportlist.protocol.CommandBuilder.labelEnd();
    port.write(start);
  }

  public void LableBarcode(int start_x, int start_y, int barcolor, int size_h, int size_w, int zoom, String data)
  {
    com.dp.dp_serialportlist.protocol.PrinterSession.sendQueued(com.dp.dp_serialportlist.protocol.CommandBuilder.labelBarcode(start_x, start_y, barcolor, size_h, size_w, zoom, data), port);
  }

  public void LableBarcode(int start_x, int start_y, int size_h, int size_w, int zoom, String data)
  {
    // This overload fixes barcolor at 12.
    com.dp.dp_serialportlist.protocol.PrinterSession.sendQueued(com.dp.dp_serialportlist.protocol.CommandBuilder.labelBarcode(start_x, start_y, 12, size_h, size_w, zoom, data), port);
  }

  public void LableText(int start_x, int start_y, int font, int multi_h, int multi_w, String textcontent)
  {
    com.dp.dp_serialportlist.protocol.PrinterSession.sendQueued(com.dp.dp_serialportlist.protocol.CommandBuilder.labelText(start_x, start_y, font, multi_h, multi_w, textcontent), port);
  }

  public void LableText(int start_x, int start_y, int font_w, int font_h, String textcontent)
  {
    com.dp.dp_serialportlist.protocol.PrinterSession.sendQueued(com.dp.dp_serialportlist.protocol.CommandBuilder.labelTextLine(start_x, start_y, font_w, font_h, textcontent), port);
  }

  public void LableTextImage(int start_x, int start_y, int font_w, int font_h, String textcontent)
  {
    com.dp.dp_serialportlist.protocol.PrinterSession.sendQueued(com.dp.dp_serialportlist.protocol.CommandBuilder.labelTextImage(start_x, start_y, font_w, font_h, textcontent), port);
  }

  public void LableImage(int start_x, int start_y, int size, Bitmap bm)
  {
    com.dp.dp_serialportlist.protocol.PrinterSession.sendQueued(com.dp.dp_serialportlist.protocol.CommandBuilder.labelImage(start_x, start_y, size, bm), port);
  }

  /**
   * Has the same effect as Disconnect; port keeps its reference, so isConnection afterwards
   * depends on port.isOpen().
   */
  public void ClosePort()
  {
    if (port != null)
      port.close();
  }

  /**
   * OpenPort prefixes its argument with /dev/, so the name it receives must be relative to /dev.
   */
  public String[] getAllDevices()
  {
    return deviceList.getAllDevices();
  }

  public String[] getAllDevicesPath()
  {
    return deviceList.getAllDevicesPath();
  }
}
