/*
 * Receives UDP multicast datagrams on a background thread and reassembles multi-datagram transfers
 * into a data file plus a trailing JSON section under a "drag" directory. initWith stores the
 * instance in static mCurrent, and startScanning sets PATH_DRAG and starts a thread that calls
 * createMulticastClient every 500 ms until shdStop is set. Each call joins the group, loops on
 * receive until a 5 s timeout or error, then leaves the group. Socket, group, lock, device map and
 * callback are static and shared. The callback sees RECEIVING, RECEIVED and NOT_RECEIVING.
 */
package com.pelvinor.sdk.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.pelvinor.sdk.model.DraggableDevice;
import com.pelvinor.sdk.utility.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class  CPMulticastDetector {

	/**
	 * Called on the receiving thread, not the caller's thread, with one of RECEIVING, RECEIVED or
	 * NOT_RECEIVING.
	 */
	public interface CPMulticastCallback{
		public abstract void onStateChanged(int state);
	}
	
	private static CPMulticastCallback mCallback = null;
	private static Context mContext = null;
	private static CPMulticastDetector mCurrent = null;
	private static InetAddress mGroup = null;
	private static WifiManager.MulticastLock mLock=null;
	private static MulticastSocket mSocket=null;
	/**
	 * Keyed by the 9-bit x axis value of each full-header datagram; getShowingFilePath treats
	 * these keys as angles in degrees.
	 */
	public static HashMap<Long, DraggableDevice> mDevices;
	
	public static int mState = CPMulticastDetector.NOT_RECEIVING;
	
	private static Thread mThread = null;
	private static boolean shdStop = false;
	private static boolean enabledScan = false;
	
	private final static String BROADCAST_GROUP = "239.0.211.0";
	private final static int DATAGRAM_DATA_SIZE = 1024;
	private final static int DATAGRAM_HEADER_SIZE = 26;
	private final static int RECEIVE_PORT = 5354;
	private final static int SOCKET_TIMEOUT = 5000;
	private final static int XML_INDICATOR_BYTE_SIZE = 2;
	/**
	 * 1024 data + 2 length bytes + 26 header = 1052 bytes, the receive buffer size.
	 */
	private final static int DATAGRAM_MAX_SIZE = DATAGRAM_DATA_SIZE 
												+ XML_INDICATOR_BYTE_SIZE 
												+ DATAGRAM_HEADER_SIZE;
	
	public long mBroadcastingURI = 0;
	public long mAxis_x;
	public long mAxis_y;
	public long mIndexUpdatedTime;
	public long mShowingURI;
	/**
	 * Compared with mPreviousShowingFilePath so that a completed transfer whose path matches the
	 * last written one is not written again.
	 */
	private volatile String mCurrentShowingFilePath = null;
	private boolean mIsFinish=false;
	long mLastUpdateTime=0;
	private volatile String mPreviousShowingFilePath = null;
	
	public static final int RECEIVING = 100;
	public static final int NOT_RECEIVING = 101;
	public static final int RECEIVED = 102;
	
	private String PATH_DRAG = "";
	private String PATH_FILES = "";

	/**
	 * Only records the context and callback in static fields; no socket or thread exists until
	 * startScanning.
	 */
	private CPMulticastDetector(Context context,
								CPMulticastCallback callback) throws IOException {
		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_WIFI, "Start initialize Wifi Multicaster - " + 
					new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));

		mCurrent=this;
		mCallback=callback;
		mContext=context;
		enabledScan = false;
		
		if (Constants.DEBUG)
			Log.d(Constants.CYPHY_WIFI, "Finish initialize Wifi Multicaster - " + 
					new SimpleDateFormat("dd/MM/yyyy HH:mm:SS").format(new Date()));		
		
	}
	
	/**
	 * Returns mCurrent only for the exact key "CyPhySDK"; a null key throws NullPointerException.
	 */
	public static CPMulticastDetector getInstance(String key){
		if (key.equals("CyPhySDK"))
			return mCurrent;
		else
			return null;
	}
	
	public static CPMulticastDetector initWith(Context context, 
				  CPMulticastCallback callback) throws IOException{
		return new CPMulticastDetector(context, callback);
		
	}
	
	/**
	 * The thread's interrupt is overridden to close the socket, which makes a pending receive
	 * throw and end the current client; shdStop then stops the outer loop.
	 */
	public static void release(){
		if (Constants.DEBUG) Log.d(Constants.CYPHY_WIFI, "Release Wifi Multicaster");
		shdStop = true;
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
		mCurrent = null;
		mThread = null;	
	}
	
	/**
	 * Runs one receive session; startScanning must have set PATH_DRAG first, since output paths
	 * are built from it.
	 */
	@SuppressLint("NewApi")
	public synchronized void createMulticastClient(){
		mIsFinish=false;
		mGroup = null; 
		mSocket = null;
		FileBuffer received_buffer;
		if (mContext!=null){
			WifiManager wifi = (WifiManager)
					mContext.getSystemService(Context.WIFI_SERVICE);
			// The multicast lock is created and acquired once, then kept across sessions until the
			// overridden interrupt releases it and sets it to null.
			if (mLock== null){
				mLock = 
						wifi.createMulticastLock("mylock");
				mLock.acquire();
			}
			try {
				mGroup = InetAddress.getByName(BROADCAST_GROUP);
				mSocket = new MulticastSocket(RECEIVE_PORT);
				mSocket.setSoTimeout(SOCKET_TIMEOUT);
				mSocket.joinGroup(mGroup);
				
				HashMap<String, FileBuffer> fileBuffer = new HashMap<String, FileBuffer>();
				int totalNumberOfDatagram;
				int datagramNumber;
				int fileSize;
				mDevices = new HashMap<Long, DraggableDevice>();
				FileOutputStream output;
				FileOutputStream outputXML;
				String temp_jpg;
				String temp_xml;
				String token;
				// mIsFinish is reset to false at entry, so stopScanning ends the loop only while a
				// session is already running.
				while (!mIsFinish) {
					byte[] buf = new byte[DATAGRAM_MAX_SIZE];
					DatagramPacket publishPacket = new DatagramPacket(buf, buf.length);
					try {
						mSocket.receive(publishPacket); //wait for a message
						if (mCallback != null)
							mCallback.onStateChanged(RECEIVING);
						mState = RECEIVING;
						byte[] buffer = publishPacket.getData();
					    mIndexUpdatedTime = System.currentTimeMillis();
						if(buffer !=null){ //received some message
								// A 10-byte datagram carries only the showing URI and axes, not
								// file data.
								if(publishPacket.getLength() == 10){
									
									// Bytes 3 to 6 hold an unsigned 32-bit little-endian value;
									// the long casts keep the top byte from producing a negative
									// result.
									mShowingURI = (long) (buffer[6] & 0xFF) << 24 | (long) (buffer[5] & 0xFF) << 16 | (long) (buffer[4] & 0xFF) << 8 | (buffer[3] & 0xFF);
				
									// x is 9 bits: byte 7 plus the top bit of byte 8; e.g.
									// byte7=0x80, byte8=0x80 gives 256|1 = 257. y takes the low 7
									// bits of byte 8 and the top 2 of byte 9.
									mAxis_x = (buffer[7] & 0xFF) << 1 | (buffer[8] & 0x80) >> 7;
									mAxis_y = (buffer[8] & 0x7F) << 2 | (buffer[9] & 0xC0) >> 6;
								}
								else{
									mBroadcastingURI = (long) (buffer[6] & 0xFF) << 24 | (long) (buffer[5] & 0xFF) << 16 | (long) (buffer[4] & 0xFF) << 8 | (buffer[3] & 0xFF);
									
									// Count and index are 16-bit little-endian values, so they are
									// never negative.
									totalNumberOfDatagram = (buffer[8] & 0xFF) << 8 | (buffer[7] & 0xFF);
									datagramNumber 		  = (buffer[10] & 0xFF) << 8| (buffer[9] & 0xFF);
									
									fileSize = 	(buffer[14] & 0xFF) << 24 | (buffer[13] & 0xFF) << 16 |
												(buffer[12] & 0xFF) << 8|   (buffer[11] & 0xFF);
									
									//-- skip datagrams whose header does not describe a consistent file
									if (totalNumberOfDatagram <= 0
											|| datagramNumber >= totalNumberOfDatagram
											|| fileSize < 0
											|| (long) fileSize > (long) totalNumberOfDatagram * DATAGRAM_DATA_SIZE) {
										// The datagram is dropped before mDevices or any file
										// buffer is touched.
										continue;
									}
									
									mShowingURI= (long) (buffer[18] & 0xFF) << 24 | (long) (buffer[17] & 0xFF) << 16 | 
												 (long) (buffer[16] & 0xFF) << 8|   (buffer[15] & 0xFF);
									
									
									mAxis_x = (buffer[19] & 0xFF) << 1 | (buffer[20] & 0x80) >> 7;
									mAxis_y = (buffer[20] & 0x7F) << 2 | (buffer[21] & 0xC0) >> 6;
									
									// Written files are named by mBroadcastingURI, while the
									// duplicate-write check below uses a path built from
									// mShowingURI.
									temp_jpg = PATH_DRAG+mBroadcastingURI+"_"+mAxis_x;
									temp_xml = PATH_DRAG+mBroadcastingURI+"_"+mAxis_x+".json";
									
									// A later datagram with the same x value replaces the earlier
									// device entry.
									mDevices.put(mAxis_x, new DraggableDevice(mShowingURI, mAxis_x, mIndexUpdatedTime));
									
									//-- storing the buffer
									token = Long.toString(mBroadcastingURI)+"_"+Long.toString(mAxis_x);
									// Buffers are keyed by "broadcastURI_x"; a changed datagram
									// count discards the partial buffer and starts over.
									if(!fileBuffer.containsKey(token)){
										fileBuffer.put(token, new FileBuffer(new int[totalNumberOfDatagram]));
									} else {
										if(fileBuffer.get(token).isDatagramCollected.length != totalNumberOfDatagram) {
											fileBuffer.put(token, new FileBuffer(new int[totalNumberOfDatagram]));
										}
									}
									
									received_buffer = fileBuffer.get(token);
									//-- if this is not a duplicate datagram
									if(received_buffer.isDatagramCollected[datagramNumber] == 0){
										//-- if it is not the XML content alone then create Data byte array.
										if(received_buffer.dataByteArray == null && (datagramNumber != totalNumberOfDatagram - 1
												|| (int) Math.ceil(((float) fileSize/DATAGRAM_DATA_SIZE)) == totalNumberOfDatagram)){
											// The data array is made unless this is a last
											// datagram carrying only JSON; e.g. fileSize 2500 with
											// total 3 gives ceil(2.44)=3, so the last datagram
											// also holds data. If a JSON-only last datagram
											// arrives first it is not stored or marked, so a later
											// copy is accepted.
											received_buffer.createDataByteArray(fileSize);
										}
										//-- handle noDataByteArray.
										if(received_buffer.dataByteArray != null){
												received_buffer.storeDatagram(
														buffer, datagramNumber, 
														fileSize, totalNumberOfDatagram);
											
												// Marking after storeDatagram keeps a repeat of this
												// index from incrementing datagramStored twice.
												received_buffer.isDatagramCollected[datagramNumber] = 1;
										}
									}
									
									// Completion relies on one storeDatagram per distinct index,
									// so datagramStored equal to total means every index was
									// stored.
									if(received_buffer.datagramStored == totalNumberOfDatagram){			
										
										mCurrent.mCurrentShowingFilePath = PATH_DRAG + mShowingURI+"_"+mAxis_x+".json";
										if(mCurrent.mPreviousShowingFilePath == null || !mCurrent.mPreviousShowingFilePath.equals(mCurrent.mCurrentShowingFilePath)) {
											output = new FileOutputStream(temp_jpg);
											output.write(received_buffer.dataByteArray);
											output.close();
											
											outputXML = new FileOutputStream(temp_xml);
											outputXML.write(received_buffer.xmlByteArray);
											outputXML.close();
											
											mCurrent.mPreviousShowingFilePath = mCurrent.mCurrentShowingFilePath;
										}
										// Removing the entry lets the same token start a fresh
										// transfer.
										fileBuffer.remove(token);
										if (mCallback != null)
											mCallback.onStateChanged(RECEIVED);
									}	
								}							
						}
					} catch (SocketTimeoutException e) { //no message received
						// Five seconds without a packet ends the session; the thread's run loop
						// opens a new one after 500 ms.
						mState = NOT_RECEIVING;
						break;
					} catch (Exception e){
						mState = NOT_RECEIVING;
						break;
					}
				}
			} catch (Exception e) {		
					mState = NOT_RECEIVING;
			}finally{
				// Leaving the group and closing here frees the port before the next session binds
				// it again.
				if (mSocket != null){
					try {
						mSocket.leaveGroup(mGroup);
						mSocket.close();
					} catch (IOException e) {
						
					}	
				}
				if (mCallback != null)
					mCallback.onStateChanged(NOT_RECEIVING);
			}//end-finally		
		}//end if-context-
	}//end method
	
	
	/* Parameter:
	 * (1) data => byte array to be checked through CRC16 
	 * (2) pos => starting position in bytearray to be checked through CRC16 
	 * (3) size => number of byte to be checked through CRC16
	 * Return:
	 * CRC16 checksum
	 */
	public int generateChecksumCRC16(byte[] data, int pos, int size) {
		// Initial value 0xFFFF and polynomial 0x1021, processed MSB first with no final XOR; a
		// size of 0 returns 0xFFFF.
		int crc = 0xFFFF;
		int byte_index = 0;
		while (byte_index < size) {
			int crc_byte = data[pos + byte_index] & 0xFF;
			for (int i = 0; i < 8; i++) {
				// The top CRC bit XOR the top input bit decides whether the shifted CRC is XORed
				// with the polynomial.
				int msb = (crc >> 15 ) ^ (crc_byte >> 7);
				crc = (crc << 1) & 0xFFFF;
				if (msb > 0) {
					crc = (crc ^ 0x1021) & 0xFFFF;
				}
				crc_byte = (crc_byte << 1) & 0xFF;
			}
			byte_index += 1;
		}
		return crc;
	}

	
	/**
	 * With one or no devices, or no rotation matrix, returns the path of the last completed
	 * transfer.
	 */
	public String getShowingFilePath(){
		if (mDevices!=null){ 
			if (mDevices.size()>1){
				float[] accelVec = new float[3];
				float[] compassVec = new float[3];
				float[] inR = new float[9];
				float[] inclMatrix = new float[9];
				float[] values = new float[3];
				boolean hasRotation = SensorManager.getRotationMatrix(inR, inclMatrix, 
						accelVec, compassVec);
				if (!hasRotation){
					return mCurrentShowingFilePath;
				}else{
					long minAngle = -1;
					float currAngle;
					SensorManager.getOrientation(inR, values);
					
					// Azimuth is converted to degrees in the range 0 to 360, e.g. -10 becomes 350.
					if (Math.toDegrees(values[0])>=0){
						currAngle = (float)Math.toDegrees(values[0]);
					}
					else{
						currAngle = (float)Math.toDegrees(values[0]) + 360;
					}
					double minDiff = 360;
					// Picks the key with the smallest circular distance; at 350 degrees, key 10
					// gives min(20, 340)=20 and key 300 gives min(310, 50)=50, so 10 wins.
					for (long angle : mDevices.keySet()){
						double diff = Math.min(360 - Math.abs(angle - currAngle), 
											   Math.abs(angle - currAngle));
						if ( diff < minDiff){
							minDiff = diff;
							minAngle = angle;
						}
						
					}
					
					// minAngle stays -1 when no key beats 360, and that key is not present, so the
					// fallback path is returned.
					if (mDevices.containsKey(minAngle)){
						return PATH_DRAG + mDevices.get(minAngle) +"_"+minAngle +
								".json"; 
					}else{
						return mCurrentShowingFilePath;
					}
				
				}
			}else
				return mCurrentShowingFilePath;
		}
		return mCurrentShowingFilePath;
	}
	
	/**
	 * enabledScan is recorded after starting or stopping.
	 */
	public void setWifiScan(boolean enabled){
		if (enabled)
			startScanning();
		else
			stopScanning();
		enabledScan = enabled;
	}
	
	public void startScanning(){
		
		if (Constants.DEBUG) Log.d(Constants.CYPHY_WIFI, "Start Wifi Multicaster");
		shdStop = false;
		// getNoBackupFilesDir exists only from API 21, so older versions use getFilesDir.
		if (Build.VERSION.SDK_INT < 21)
			PATH_FILES = mContext.getFilesDir().getAbsolutePath() + "/";
		else
			PATH_FILES = mContext.getNoBackupFilesDir().getAbsolutePath() + "/";
		PATH_DRAG = PATH_FILES + "drag/";
		File f = new File(PATH_DRAG);
		if (!f.exists()){
			f.mkdirs();
		}
		// Only one receiving thread runs; a call while it is alive only refreshes the paths.
		if (mThread == null || !mThread.isAlive()){
			mThread = new Thread(){
				@Override 
				public void interrupt(){
					if(mSocket!=null){
						try {
							if (!mSocket.isClosed()) {
								mSocket.leaveGroup(mGroup);
								mSocket.close();
							}
							if (mLock.isHeld())
								mLock.release();
							mSocket = null;
							mGroup = null;
							mLock = null;
							mIsFinish=false;
						} catch (IOException e) {
						}	
					}
				}
				@Override 
				public void run() {
					// Each pass is one full session; shdStop is checked only between sessions.
					while (!shdStop) {
						createMulticastClient();
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) { }
					}	
				}
			};	
			mThread.start();
		}
		
	}
	
	/**
	 * Both flags are needed: mIsFinish ends the current session's loop, shdStop prevents the next
	 * one.
	 */
	public void stopScanning(){
		if (Constants.DEBUG) Log.d(Constants.CYPHY_WIFI, "Stop Wifi Multicaster");
		shdStop = true;
		mIsFinish = true;
	}
	
	/**
	 * Holds one transfer's partial state: a 0/1 mark per datagram index, the count stored, the
	 * data bytes and the JSON bytes.
	 */
	private class FileBuffer{
		public int[] isDatagramCollected;
		public int datagramStored = 0;
		public byte[] dataByteArray = null;
		public byte[] xmlByteArray = null;
		
		
		public FileBuffer(int[] isDatagramCollected) {
			super();
			this.isDatagramCollected = isDatagramCollected;
			for(int i = 0; i < isDatagramCollected.length; i++)
				isDatagramCollected[i] = 0;
			
		}
		
		public void createDataByteArray(int fileSize){
			this.dataByteArray = new byte[fileSize];
		}
		
		public void createXmlByteArray(int size){
			this.xmlByteArray = new byte[size];
		}
		
		@SuppressWarnings("unused")
		public void storeDatagram(byte[] buffer, int datagramNumber, 
									int fileSize, int total){
			
			//-- number of bytes that the data in the datagrams
			int numOfdataBytesInDatagram;
			// Data bytes in this datagram; for fileSize 2500, indexes 0 and 1 get 1024 and index 2
			// gets 2500-2048=452.
			if (fileSize - datagramNumber * DATAGRAM_DATA_SIZE >= 
				DATAGRAM_DATA_SIZE) {
				numOfdataBytesInDatagram = DATAGRAM_DATA_SIZE;
			} else if(fileSize < DATAGRAM_DATA_SIZE){
				numOfdataBytesInDatagram = fileSize;
			} else{
				numOfdataBytesInDatagram = fileSize - datagramNumber * DATAGRAM_DATA_SIZE;
			}
			if(datagramNumber == total - 1)
			{
				//-- last datagram: it may hold the remaining data followed by the XML content
				if((int) Math.ceil(((float) fileSize/DATAGRAM_DATA_SIZE)) == total)
				{
					//-- store the remaining data bytes
					System.arraycopy(buffer, 
							DATAGRAM_HEADER_SIZE, 
							this.dataByteArray, 
							datagramNumber * DATAGRAM_DATA_SIZE, 
							numOfdataBytesInDatagram);
					
					//-- read the length of the XML data content
					int xmlFileLen = (buffer[DATAGRAM_HEADER_SIZE 
					                         + numOfdataBytesInDatagram] & 0xFF) << 8 |
					                         (buffer[DATAGRAM_HEADER_SIZE 
					         		                 + numOfdataBytesInDatagram 
					         		                 + XML_INDICATOR_BYTE_SIZE - 1] & 0xFF);
					
					//-- handle noXMLByteArray.
					if(this.xmlByteArray == null) {
						// The JSON length is read big-endian from the two bytes after the data;
						// for 452 data bytes they sit at offsets 478 and 479, with JSON from 480.
						this.createXmlByteArray(xmlFileLen);
					}
					
					//-- store the data into XML byte array
					System.arraycopy(buffer, 
							DATAGRAM_HEADER_SIZE 
							+ numOfdataBytesInDatagram
							+ XML_INDICATOR_BYTE_SIZE, 
							this.xmlByteArray, 
							0, 
							xmlFileLen);
				} else {
					// Here the last datagram holds only the JSON part, and fileSize is used as its
					// length.
					if(this.xmlByteArray == null) {
						this.createXmlByteArray(fileSize);
					}
					System.arraycopy(buffer, 
							DATAGRAM_HEADER_SIZE,
							this.xmlByteArray, 
							0, 
							fileSize);
					
				}
			} else {
				//-- store the contents to the data byte array
				System.arraycopy(buffer, 
						DATAGRAM_HEADER_SIZE, 
						this.dataByteArray, 
						datagramNumber * DATAGRAM_DATA_SIZE, 
						numOfdataBytesInDatagram);
			}
			// Counts every call; the caller filters duplicates through isDatagramCollected.
			this.datagramStored++;
		}
		
	}
}
