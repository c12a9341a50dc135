/*
 * Manages a classic Bluetooth RFCOMM link to one device. A connect thread opens the socket, and
 * pairing and unpairing run on threads of their own. startCom then starts three threads: one reads
 * bytes into SN_ReceiveLib, one runs SN_ReceiveLib's processing loop, and one drains
 * SN_ReportLib's ring buffer through sendCommand. The socket and isRunning fields are shared by
 * all these threads, so startCom needs a connected socket first, and disconnect tears the threads
 * down in the background. Connection and pairing outcomes reach the rest of the program as
 * SN_MainMsg messages.
 */
package com.dortano.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dortano.common.Consts;
import com.dortano.common.SN_Device;
import com.dortano.handler.SN_MainMsg;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.services.SN_ReceiveLib;
import com.dortano.services.SN_ReportLib;
import com.dortano.utils.ClsUtils;
import com.dortano.utils.EventHandler;
import com.dortano.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class SN_BluetoothConnection {
	private static final String TAG = "SN_BluetoothConnection";
	/**
	 * Static, so every instance shares one context, and each construction replaces it.
	 */
	private static Context mContext=null;
	private BluetoothAdapter mBtAdapter = null;
	
	private static final UUID CONNECT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private ConnectThread clientConnectThread = null;	//连接设备线程
	private BluetoothDevice btDevice = null;			//蓝牙设备

	private Thread pairDeviceThread = null;				//配对设备线程
	private Thread readBufferThread = null;				//读取数据线程
	private Thread procRevBufferThread = null;			//处理数据线程
	private Thread procSendBufferThread = null;			//发送数据线程

	private BluetoothSocket socket = null;				//定义蓝牙通讯句柄
	/**
	 * Volatile because the read and send loops poll it from their own threads. Both loops set it
	 * true when they start, and disconnect clears it to end them.
	 */
	private volatile boolean isRunning = false;			//通讯线程是否在运行
	private boolean isBroadcastReceiverRunning = false;	//广播接收器是否运行
	
	private static final int SEND_DATA_DELAY = 10;		// 延迟10ms
	private static final int RECEIVE_DATA_DELAY = 10;	// 接收延迟10ms
	
	public SN_BluetoothConnection(Context context,BluetoothAdapter mBtAdapter){
		mContext=context;
		this.mBtAdapter = mBtAdapter;
	}
	
	/**
	 * Only a dropped ACL link produces a message for the rest of the program; the other actions
	 * are only logged.
	 */
	private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				LogUtil.log(TAG,"ACTION_ACL_CONNECTED");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				LogUtil.log(TAG,"ACTION_ACL_DISCONNECT_REQUESTED");
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				LogUtil.log(TAG,"ACTION_ACL_DISCONNECTED");
				SN_MainMsg.sendMsg(SN_MainMsg.MSG_CONNECTION_DEVICE_DISCONNECTED);
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				LogUtil.log(TAG,"ACTION_BOND_STATE_CHANGED:"+device.getBondState());
				// 这里添加配对成功后的处理
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {

				}
			}
		}
	};
	
	/**
	 * The flag stops repeated connect or pair calls from registering the receiver twice. It is not
	 * synchronized, although pairDevice calls this from a worker thread.
	 */
	private void initial(){
		if(!isBroadcastReceiverRunning){
			mContext.registerReceiver(btReceiver, makeIntentFilter());
			isBroadcastReceiverRunning = true;
		}
	}
	
	/**
	 * Unregistering only when registered matters, because Android throws IllegalArgumentException
	 * for a receiver that was never registered.
	 */
	public void close(){
		if(isBroadcastReceiverRunning){
			mContext.unregisterReceiver(btReceiver);
			isBroadcastReceiverRunning = false;
		}
	}
	
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		return intentFilter;
	}
	
	@SuppressLint("NewApi")
	private class ConnectThread extends Thread {
		public void run() {
			try {
				
				LogUtil.log(TAG,"connectThread.run");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
					// On API 10 and later, protocols other than WL_1 connect to this service UUID,
					// while WL_1 uses CONNECT_UUID. Older API levels always use CONNECT_UUID with
					// a secure socket.
					UUID connectUuid = UUID.fromString("e5b152ed-6b46-09e9-4678-665e9a972cbc");
					if(Consts.protocolVersion == ProtocolVersion.WL_1){
						connectUuid = CONNECT_UUID;
					}
					socket = btDevice.createInsecureRfcommSocketToServiceRecord(connectUuid);
				} else {
					socket = btDevice.createRfcommSocketToServiceRecord(CONNECT_UUID);
				}

				LogUtil.log(TAG,"connectThread.run connect");
				socket.connect();
				
				SN_MainMsg.sendMsg(SN_MainMsg.MSG_CONNECTION_CONNECTED);
			} catch (Exception e) {
				LogUtil.log(TAG,"connectThread.run Exception:"+e);
				SN_MainMsg.sendMsg(SN_MainMsg.MSG_CONNECTION_CONNECT_ERROR);
			}
		}		 
	}
	
	/**
	 * Returns false while an earlier ConnectThread is still referenced. That reference is cleared
	 * only by stopconnectDevice or disconnect, not when the thread ends, so a second attempt needs
	 * one of those calls first.
	 */
	public boolean connectDevice(BluetoothDevice device) {
		if (clientConnectThread != null) {
			LogUtil.log(TAG,"connectThread is Running");
			return false;
		}
		
		initial();
		btDevice = device;
		clientConnectThread = new ConnectThread();
		clientConnectThread.start();
		
		return true;
	}
	
	public void stopconnectDevice() {
		if (clientConnectThread != null) {
			clientConnectThread.interrupt();
			clientConnectThread = null;
		}
	}

	/**
	 * Returns at once and tears down on a new thread. The receive library is stopped and isRunning
	 * cleared first so the loops exit, then the worker threads are interrupted, and the streams
	 * and socket are closed last.
	 */
	public void disconnect() {
		new Thread() {
			public void run() {
				LogUtil.log(TAG, "shutdownClient");
				
				if (SN_ReceiveLib.isRunning()) {
					SN_ReceiveLib.stop();
				}

				if (isRunning) {
					isRunning = false;
				}

				stopconnectDevice();

				if (pairDeviceThread != null) {
					pairDeviceThread.interrupt();
					pairDeviceThread = null;
				}

				if (procRevBufferThread != null) {
					procRevBufferThread.interrupt();
					procRevBufferThread = null;
				}

				if (procSendBufferThread != null) {
					procSendBufferThread.interrupt();
					procSendBufferThread = null;
				}

				if (readBufferThread != null) {
					readBufferThread.interrupt();
					readBufferThread = null;
				}

				// Closing the socket also ends a read that is blocked in the read thread. That
				// read then fails with IOException, and the thread leaves its loop without closing
				// the stream again, because isRunning is already false.
				if (socket != null) {
					try {
						InputStream in = socket.getInputStream();
						OutputStream ou = socket.getOutputStream();

						in.close();
						ou.close();
						socket.close();
					} catch (IOException e) {
						LogUtil.log(TAG, "shutdownClient Exception:" + e);
					}

					socket = null;
				}
			}
		}.start();

	}

	/**
	 * Makes up to four bond attempts, 5 seconds apart. Attempts 0 and 1 set PIN "0000" and
	 * attempts 2 and 3 set "1234", so giving up takes about 20 seconds. A successful bond sends no
	 * message from here.
	 */
	public void pairDevice(final BluetoothDevice remoteDevice) {
		pairDeviceThread = new Thread() {
			public void run() {
				try {
					initial();
					int tryCounter = 0;
					String address = remoteDevice.getAddress();
					LogUtil.log(TAG, "pairDevice:" + address);
					
					while (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED && tryCounter < 4) {
						String pinStr = null;
						if (tryCounter < 2) {
							pinStr = "0000";
						} else {
							pinStr = "1234";
						}
						ClsUtils.setPin(remoteDevice.getClass(), remoteDevice, pinStr);
						ClsUtils.createBond(remoteDevice.getClass(), remoteDevice);
						tryCounter++;
						Thread.sleep(5000);
					}
					
					// Reports failure only when every attempt was used and the device is still
					// unbonded.
					if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED && tryCounter >= 4) {
						SN_MainMsg.sendMsg(SN_MainMsg.MSG_CONNECTION_PAIR_FAILED);
					}
				} catch (Exception e) {
					SN_MainMsg.sendMsg(SN_MainMsg.MSG_CONNECTION_PAIR_FAILED);
					LogUtil.log(TAG, "setPiN failed:" + e);
				}
			}
		};
		pairDeviceThread.start();
	}

	/**
	 * Removes the bond of each bonded device that SN_Device.processNewDevice accepts with 0,
	 * except the device passed in, which keeps its bond.
	 */
	public void unpairDevice(final BluetoothDevice remoteDevice) {
		new Thread() {
			public void run() {
				Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
				try {
					LogUtil.log(TAG, "unpairDevice");
					if (pairedDevices.size() > 0) {
						for (BluetoothDevice device : pairedDevices) {
							if (SN_Device.processNewDevice(device, 0)) {
								if (!device.getAddress().equals(remoteDevice.getAddress())) {
									ClsUtils.removeBond(device.getClass(), device);
								}
							}
						} 
					}
				} 
				catch (Exception e) {
					LogUtil.log(TAG, "unpairDevice.Exception:" + e);
				}
			}
		}.start();
	}

	/**
	 * True only when all three worker threads exist, the flag is set and the receive library
	 * reports that it is running.
	 */
	public boolean isComRunning() {
		if (readBufferThread != null && procRevBufferThread != null && procSendBufferThread != null && isRunning && SN_ReceiveLib.isRunning()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The start message goes out as soon as the threads are started, not when they are ready. Call
	 * this only after the socket is connected, or the read thread exits at once.
	 */
	public void startCom() {
		if (isComRunning()) {
			return;
		}
		
		procRevBufferThread = new Thread() {
			public void run() {
				SN_ReceiveLib.run();
			}
		};
		procRevBufferThread.start();

		procSendBufferThread = new Thread() {
			public void run() {
				// The shared ring pointers are reset to 0 here, so anything queued before startCom
				// is dropped.
				int sendAddPointer = 0;
				int sendProcPointer = 0;
				int sendBufferLen = 0;
				SN_ReportLib.sendAddPointer = 0;
				SN_ReportLib.sendProcPointer = 0;
				
				isRunning = true;
				while (isRunning) {
					try {
						Thread.sleep(SEND_DATA_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if(SN_ReportLib.sendProcPointer == SN_ReportLib.sendAddPointer){
						continue;
					}else{
						sendProcPointer = SN_ReportLib.sendProcPointer;
						// A read pointer ahead of the write pointer means the data wraps. With
						// sendProcPointer 9990 and sendAddPointer 20, 10000 - 9990 + 20 gives 30
						// bytes.
						// The write pointer is read once, before the length and the send, so bytes
						// queued meanwhile are left for the next pass.
						sendAddPointer = SN_ReportLib.sendAddPointer;
						if(SN_ReportLib.sendProcPointer > sendAddPointer){
							// 环形缓冲区回绕
							sendBufferLen = SN_ReportLib.MAX_SEND_BUFFER_LEN - SN_ReportLib.sendProcPointer + sendAddPointer;
						}else{
							sendBufferLen = sendAddPointer - SN_ReportLib.sendProcPointer;
						}
						
						// The read pointer advances only after a successful write. On failure the
						// same range is tried again on the next pass, 10 ms later.
						if(sendCommand(SN_ReportLib.sendBuffer, sendProcPointer, sendBufferLen)){
							SN_ReportLib.sendProcPointer = sendAddPointer;
						}
					}
						
				}
			}
		};
		procSendBufferThread.start();

		readBufferThread = new Thread() {
			public void run() {
				byte[] buffer = new byte[1024];
				isRunning = true;
				InputStream mmInStream = null;
				
				while (isRunning) {
					// With no socket, the thread shows the toast and ends. isComRunning still sees
					// a non-null field, so it keeps returning true until disconnect clears it.
					if (socket == null || !isRunning) {
						EventHandler.showToast(mContext, "没有连接，请先连接设备");
						return;
					}
					
					try {
						Thread.sleep(RECEIVE_DATA_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					try {
						mmInStream = socket.getInputStream();
						int bufferLen = mmInStream.read(buffer);
						// Only the first bufferLen bytes of the reused 1024-byte array are new on
						// each pass.
						SN_ReceiveLib.addRevBuffer(buffer, bufferLen, null);
					} catch (IOException e) {
						try {
							if(isRunning){
								mmInStream.close();
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						break;
					}
				}
			}
		};
		readBufferThread.start();

		SN_MainMsg.sendMsg(SN_MainMsg.MSG_CONNECTION_START_COM);
	}

	/**
	 * A range that runs past the end of the array is copied into one temporary array so it is sent
	 * in one write. With a 10000-byte buffer, offset 9995 and length 15, bytes 9995 to 9999 fill
	 * indices 0 to 4, and bytes 0 to 9 fill indices 5 to 14.
	 */
	private boolean sendCommand(byte[] buffer, int offset, int bufferLen) {
		if (socket != null && isRunning) {
			try {
				OutputStream os = socket.getOutputStream();
				if ((offset + bufferLen) > buffer.length) {
					byte[] cacheBuffer = new byte[bufferLen];
					System.arraycopy(buffer, offset, cacheBuffer, 0, buffer.length - offset);
					System.arraycopy(buffer, 0, cacheBuffer, buffer.length - offset, offset + bufferLen - buffer.length);
					os.write(cacheBuffer);
				} else {
					os.write(buffer, offset, bufferLen);
				}
			} 
			catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			// Returning false leaves the send loop's pointer unchanged, so the data stays queued.
			EventHandler.showToast(mContext, "没有连接，请先连接设备");
			return false;
		}

		return true;
	}
}
