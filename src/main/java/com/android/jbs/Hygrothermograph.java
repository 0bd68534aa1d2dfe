/*
 * Polls a device on /dev/ttyS3 with one fixed request and passes the hex-encoded reply to
 * registered observers. init() opens the port once, computes the request's CRC text, and starts a
 * worker thread unless one is still running. The thread sends the request, waits 100 ms and reads;
 * on the first non-null reply it stores the reply's hex form in m_askma, notifies observers and
 * ends its loop by clearing m_state. Calling init() again restarts polling with a new thread once
 * the old one has finished.
 */
package com.android.jbs;

import android.util.Log;

import com.rd.automat.model.GoodsInfo;
import com.rd.automat.utils.Tool;

import java.util.ArrayList;
import java.util.List;

public class Hygrothermograph implements HygrothermographObserverable{

	private static final String TAG = "Hygrothermograph";

	private tmc m_tmc = null;
	private boolean m_state = true;
	private int openInt = -1;
	private static Hygrothermograph mInstance;
	private ThreadComm threadComm = null;

	private Hygrothermograph(){
	}

	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static Hygrothermograph getInstance(){
		if( mInstance == null ){
			mInstance = new Hygrothermograph();
		}
		return mInstance;
	}

	public void init() {

		if( m_tmc == null){
			m_tmc = new tmc();
			openInt = m_tmc.open("/dev/ttyS3",9600 );
		}
			// Must run before the thread starts, because run() reads crcCode to finish the request
			// bytes.
			temp_command_start(null);
			m_state = true;
			if( threadComm == null || !threadComm.isAlive() ){
				threadComm = new ThreadComm();
				threadComm.start();
			}
	}

	private void handleScanResult() {
		notifyObserver();
	}

	private String m_askma;
	class ThreadComm extends Thread{
		public void run(){

			byte[] send_start = new byte[8];
			send_start[0] = (byte)1;
			send_start[1] = (byte)4;
			send_start[2] = 0;
			send_start[3] = 0;
			send_start[4] = 0;
			send_start[5] = 2;
			// crcCode must hold at least four hex digits; its first and second pairs become the
			// last two request bytes.
			send_start[6] = (byte)Integer.parseInt(crcCode.substring(0,2), 16);
			send_start[7] = (byte)Integer.parseInt(crcCode.substring(2,4), 16);
			while( true == m_state ){
				// A -1 handle makes the worker sleep 10 seconds per pass instead of sending.
				if( -1 == openInt ){
					try {
						Thread.sleep(10000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					continue;
				}
				m_tmc.send(openInt, send_start);
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reads with a length argument of 1000; a null result sends the loop round to send
				// the request again.
				byte[] strByte1 = m_tmc.receiver( openInt, 1000 );
				if(strByte1!=null){
					try {
						m_askma=Tool.bytesToHexString(strByte1);
						Log.d(TAG, "strByte:"+m_askma);
					} catch (Exception e) {
					}
					notifyObserver();
					m_state = false;
				}
			}
		}
	}

	/**
	 * Turns each pair of hex digits into one byte and decodes the bytes as ASCII, so "4142" gives
	 * "AB". A trailing odd digit is dropped, and a pair that fails to parse leaves a zero byte.
	 */
	public static String toStringHex1(String s) {
		byte[] baKeyword = new byte[s.length() / 2];
		for (int i = 0; i < baKeyword.length; i++) {
			int start=i * 2;
			int end=i * 2 + 2;
			try {
				baKeyword[i] = (byte) (0xff & Integer.parseInt(
						s.substring(start, end), 16));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			s = new String(baKeyword, "ASCII");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}



	static{
		System.loadLibrary("tmc");
	}

	private List<HygrothermographObserver> list = new ArrayList<HygrothermographObserver>();
	@Override
	public void registerObserver(HygrothermographObserver o) {
		list.add(o);
	}

	@Override
	public void removeObserver(HygrothermographObserver o) {
		if(!list.isEmpty()){
			list.remove(o);
		}
	}

	@Override
	public void notifyObserver() {
		for(int i=0; i<list.size(); i++){
			HygrothermographObserver oserver = list.get(i);
			// The same reply text is passed as both arguments.
			oserver.onReceived(m_askma,m_askma);
		}
	}
	private String crcCode;
	private void temp_command_start(GoodsInfo goodsInfo){
		byte[] rf = new byte[6];
		rf[0] = (byte)1;
		rf[1] = (byte)4;
		rf[2] = (byte)0;
		rf[3] = (byte)0;
		rf[4] = (byte)0;
		rf[5] = (byte)2;
		crcCode=Tool.Make_CRC(rf);

		Log.d("temp_command_start", "code=" + Tool.bytesToHexString(rf) +crcCode);
	}
}
