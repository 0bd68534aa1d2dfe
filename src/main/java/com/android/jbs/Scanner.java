/*
 * Reads a serial scanner line by line and hands each decoded line to observers. init() opens the
 * port once, choosing the device from Constans.MachineType, and starts a reader thread the first
 * time. The thread buffers received bytes as hex text, splits it at each "0A", decodes every
 * complete line to ASCII, and strips CR and LF to get code. It then calls handleScanResult, which
 * may cut code down to the text after the last "c=" before notifying each observer.
 */
package com.android.jbs;

import android.util.Log;

import com.rd.automat.global.Constans;
import com.rd.automat.utils.Tool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scanner implements ScannerObserverable{

	private static final String TAG = "Scanner";

	private boolean m_state = true;
	private tmc m_tmc = null;
	private int openInt = -1;
	private static Scanner mInstance;
	private ThreadDianya threadDianya = null;

	private Scanner(){

	}

	public static Scanner getInstance(){
		if( mInstance == null ){
			mInstance = new Scanner();
		}
		return mInstance;
	}

	public void init() {

		if( null == m_tmc ){
			m_tmc = new tmc();
			openS1();
		}
		startThread();
	}

	private void openS1(){
		// Types 4 and 1 use /dev/ttyS2 and every other type uses /dev/ttyS4, all at 9600 baud; a
		// -1 result makes the reader thread sleep one second per pass.
		if (Constans.MachineType == 4) {
			openInt = m_tmc.open("/dev/ttyS2", 9600);
		} else if (Constans.MachineType == 1){
			openInt = m_tmc.open("/dev/ttyS2", 9600);
		}else {
			openInt = m_tmc.open("/dev/ttyS4", 9600);
		}
	}

	private void startThread(){
		m_state = true;
		// The thread is created only once; later init() calls set m_state but do not start another
		// thread.
		if( threadDianya == null ){
			threadDianya = new ThreadDianya();
			threadDianya.start();
		}
	}

	/**
	 * Holds the last decoded line with its line ending, while code holds the same text without CR
	 * or LF.
	 */
	public String m_askma = "";
	class ThreadDianya extends Thread{
		@Override
		public void run(){

			String allProtocol="";
            String sendStr=null;
			int end=0;
			while( true == m_state ){
				if( -1 == openInt ){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					continue;
				}
				byte[] strByte1 = m_tmc.receiver( openInt, 1000 );
				if(strByte1!=null){
					String temp=null;
					try {
						temp=Tool.bytesToHexString(strByte1);
						Log.d(TAG, "strByte:"+temp);
					} catch (Exception e) {
					}

					try {
						// Chunks are buffered as hex text until one contains "0A". The line is
						// then cut just after the first "0A", and the rest of the buffer is kept
						// for the next line. For example, "3132" then "330A" gives "3132330A".
						if(temp.contains("0A")){
							allProtocol+=temp;
							sendStr=allProtocol.substring(0, allProtocol.indexOf("0A")+2);
							end=1;
							allProtocol=allProtocol.substring(allProtocol.indexOf("0A")+2);
						}else{
							allProtocol+=temp;
						}
						Log.d(TAG, "allProtocol:"+allProtocol);
					} catch (Exception e) {
					}
					// Drains every complete line left in the buffer before reading again, so a
					// buffer of "310A320A" notifies "1" and then "2".
					while(end==1){
						try {
							m_askma = toStringHex1(sendStr);
							code = m_askma.replaceAll("\n","").replaceAll("\r","");
							Log.d(TAG, "m_askma:"+m_askma);
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						handleScanResult();
						end=0;
						if(allProtocol.contains("0A")){
							sendStr=allProtocol.substring(0, allProtocol.indexOf("0A")+2);
							allProtocol=allProtocol.substring(allProtocol.indexOf("0A")+2);
							end=1;
						}
					}
				}
			}
		}
	}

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

	private String code;

	private void handleScanResult() {
		if (code.contains("http://") && code.contains("c=")) { // 判断是否是指定二维码串内容
			try {
				code = code.substring(code.lastIndexOf("c=") + 2);
				Log.d("code", "temp:" + code);
			} catch (Exception e) {
			}
		}
		notifyObserver();
	}



	static{
		System.loadLibrary("tmc");
	}

	/**
	 * A copy-on-write list lets observers register or remove themselves while the reader thread
	 * iterates, since each loop walks a snapshot.
	 */
	private List<ScannerObserver> list = new CopyOnWriteArrayList<ScannerObserver>();
	@Override
	public void registerObserver(ScannerObserver o) {
		list.add(o);
	}

	@Override
	public void removeObserver(ScannerObserver o) {
		if(!list.isEmpty()){
			list.remove(o);
		}
	}

	@Override
	public void notifyObserver() {
		for(ScannerObserver oserver : list){
			oserver.onReceived(code);
		}
	}
}
