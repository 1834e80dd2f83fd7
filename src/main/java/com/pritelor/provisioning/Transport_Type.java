package com.pritelor.provisioning;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pritelor.TpSmart.MainActivity;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Random;

public class Transport_Type {

	static String[][] arrData = new String[100][100];
	
	static HashSet<Integer> hash = new HashSet<Integer>();
	
	static int i=0;
	
	static int[] valCount = new int[100];
	
	static int setCount;
	
	static boolean onceList = false;
	
	static boolean updateDetails;
	
	String ip;
	
	int port;
	
	byte[] info;
	
	Random r;

	Random randomGenerator;
	private static final String CHAR_LIST ="1234567890";
	
	public static long current = 0;
	
	public static volatile int balanceThreadRunning=0;
	
	public static int  balanceSlotRestart =0;
	
	public static IncomingInformation provInfo;
	
	int UDP=1,TCP=2,SSL=3,HTTP=4,HTTPS=5;
	int min,max,minProto,maxProto;
	String[][] addresses = new String[10][10];
	public static int ipNumber;
	public static int startIpNumber;
	static int once =1;
	static int mode =0;
	 long time;
	 
	 public static boolean showInit;
	 //shared preferences
	 public static final String shIpnumber = "shIpNum";
	 public static boolean onceDone;
	 
	 
	 //flags for network connection
	 public static boolean networkOff = false;
	 public static String networReasonSet ="Unexpected error. Please restart the app";
	 
	 public static int countIndex =0;

	 	public Transport_Type()
		{

		addresses[0][0] = "203.0.113.1:21288";/* UDP */
		addresses[0][1] = "203.0.113.1:52973";/* TCP */
		addresses[0][2] = "203.0.113.1:443";/* SSL */
		addresses[0][3] = "203.0.113.1:8081";/* HTTP */
		
		addresses[1][0] = "203.0.113.2:53300";/* UDP */
		addresses[1][1] = "203.0.113.2:52973";/* TCP */
		addresses[1][2] = "203.0.113.2:443";/* SSL */
		addresses[1][3] = "203.0.113.2:8081";/* HTTP */
		
		addresses[2][0] = "203.0.113.3:12561";/* UDP */
		addresses[2][1] = "203.0.113.3:22344";/* TCP */
		addresses[2][2] = "203.0.113.3:443";/* SSL */
		addresses[2][3] = "203.0.113.3:8081";/* HTTP */
		
		addresses[3][0] ="203.0.113.4:54561";/*UDP*/
		addresses[3][1]="203.0.113.4:13322";/*TCP*/
		addresses[3][2]="203.0.113.4:443";/*SSL*/
		addresses[3][3]="203.0.113.4:8081";/*HTTP*/
				
		addresses[4][0]="203.0.113.5:55321";/*UDP*/
		addresses[4][1]="203.0.113.5:44289";/*TCP*/
		addresses[4][2]="203.0.113.5:443";/*SSL*/
		addresses[4][3]="203.0.113.5:80";/*HTTP*/
		
		addresses[5][0]="203.0.113.6:56789";/*UDP*/
		addresses[5][1]="203.0.113.6:56791";/*TCP*/
		addresses[5][2]="203.0.113.6:443";/*SSL*/
		addresses[5][3]="203.0.113.6:8081";/*HTTP*/
		
		addresses[6][0]="203.0.113.7:56789";/*UDP*/
		addresses[6][1]="203.0.113.7:56791";/*TCP*/
		addresses[6][2]="203.0.113.8:443";/*SSL*/
		addresses[6][3]="203.0.113.7:8081";/*HTTP*/

		// The provisioning_host setting points every address of the table at another host.
		String host = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv).getString("provisioning_host", "");
		for (int r = 0; r < 7 && host.length() > 0; r++)
			for (int c = 0; c < 4; c++)
				addresses[r][c] = host + addresses[r][c].substring(addresses[r][c].lastIndexOf(':'));
		
		
		
		// onceDone is static, so the saved index is read only for the first instance. Later
		// instances keep the rotation position.
		if(!onceDone)
		{
		onceDone = true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv);
		ipNumber = prefs.getInt(shIpnumber, 0);
		// Values outside 0..6 would index past the seven filled rows of addresses.
		if(ipNumber<0||ipNumber>=7)
		{
			ipNumber=0;
		}
		startIpNumber = ipNumber;
		Log.d("ng","ipNumber " +ipNumber);
		}

		}

	/**
	 * Each call sends one request to the next address in a rotation. A saved file list is parsed
	 * only on the first call; after that the fixed table in addresses is used.
	 */
	public void sendInformation(byte[] info)
	{
		try{
			
		 time =System.currentTimeMillis();
		
		// Fires only once per process: once is static and is cleared here, so handler message 13
		// is sent a single time after 10 seconds.
		if(((time-MainActivity.globalTime)/1000)>=10&&once==1)
		{
			Log.d("ng","timingggggggggggggggggg");
			once =0;
			Message m1 = Message.obtain(MainActivity.handler_, MainActivity.LOAD_SCREEN);
			m1.sendToTarget();
			showInit = true;
		}

		
		min = 0;
		max = 8;
		minProto = 0;
		maxProto = 4;
		int proto = 1;
		int currentTry = 0;
		
		FileManager fm = new FileManager(MainActivity.conProv);
		if(fm.isFileExists()&&!onceList){
			
			updateDetails =true;
			onceList = true;
			
			Log.d("ng"," Going to Reading from file");
			String fileData = fm.getFileData(); 
			Log.d("ng"," String is "+fileData);
			int localIndex = 0;
			currentTry =0;
			String[] details = fileData.split(";");
			Log.d("ng"," String is good");
			
				// The last piece after the final ';' is skipped. Entries must be grouped by
				// ascending sep[3]. On a mismatch, proto advances and i-- re-reads the same entry,
				// so a gap in proto values just skips that number; an entry out of order or not a
				// number is skipped. For example, sep[3] values
				// 1,1,2 give row 0 with two entries and row 1 with one, so valCount is {2,1} and
				// setCount is 2.
				for(int i =0;i<details.length-1;i++)
				{
					String[] sep = details[i].split(":");
					if(sep[3].equals(String.valueOf(proto)))
					{
						valCount[localIndex] = currentTry+1;
						Log.d("ng"," String is  222" +valCount[localIndex]);
						// Stored as "ip:port;sep[2]" so that sendProvisioningRequestFromDetails
						// can recover the transport after the ';'.
						arrData[localIndex][currentTry++] = sep[0]+":"+sep[1]+";"+sep[2];
					}
					else 
					{
						
						proto++;
						// A proto value with no entries does not use up a row.
						if(currentTry!=0)
						{
							localIndex++;
							
						}
						currentTry =0;
						// Once proto reaches the row count of arrData, an entry that matched no
						// proto is skipped rather than read again.
						if(proto<arrData.length)
							i--;
						
					}
						
				}
			
				ipNumber=0;
				// Rows 0..localIndex are filled, so setCount is the row count, not the last index;
				// row localIndex counts only when it holds an entry.
				setCount = currentTry==0 ? localIndex : localIndex+1;
				
			sendData(info);
			}
		else
		{
		
		 updateDetails =false;
		 // mode picks the column in addresses, and proto is mode+1. Columns 0..3 map to UDP, TCP, SSL
		 // and HTTP in that order.
		 sendProvisioningRequest(info,mode+1,mode);	
		mode++;

			// After all four transports of one address, move to the next row. Rows wrap after 7,
			// which matches the rows filled in the constructor.
			if(mode==4)
			{
				
				ipNumber=ipNumber+1;
				mode=0;
				
			}
			if(ipNumber>=7){
				ipNumber =0;
			}

		}
		

		}
		catch(Exception e)
		{
			Log.e("ng", "Exception:"+Log.getStackTraceString(e));
		}

	}
	
	/**
	 * Walks the file-derived rows. countIndex steps through the entries of row ipNumber, then
	 * ipNumber advances.
	 */
	public void sendData(byte[] info)
	{
		// All file rows are used up. onceList is already true, so sendInformation now falls
		// through to the fixed table.
		if(ipNumber == setCount)
		{
			ipNumber =0;
			sendInformation(info);
			
			
		}
		else
		{
			
		 time =System.currentTimeMillis();
		if(((time-MainActivity.globalTime)/1000)>=10&&once==1)
		{
			Log.d("ng","timingggggggggggggggggg");
			once =0;
			Message m1 = Message.obtain(MainActivity.handler_, MainActivity.LOAD_SCREEN);
			m1.sendToTarget();
			showInit = true;
		}
		int count = valCount[ipNumber];
		Log.d("ng", "sendData" +valCount[ipNumber]);
		if(ipNumber<=setCount)
		{
			sendProvisioningRequestFromDetails(info, 0, countIndex);
			countIndex++;
			
			// count comes from valCount, so a row with n entries is sent n times before moving on.
			// For example, valCount[0]=2 sends indexes 0 and 1.
			if(countIndex>=count)
			{
				countIndex=0;
				ipNumber+=1;
			}
		}


		}


	}
	
	/**
	 * ind selects the column in addresses for the current ipNumber. Returns -1 on a bad port or an
	 * unknown proto, and 0 otherwise, even if an exception was logged.
	 */
	public int sendProvisioningRequest(byte[] info,int proto,int ind){
		
		try{
			ip = addresses[ipNumber][ind].substring(0, addresses[ipNumber][ind].lastIndexOf(':'));
			if(ip==null){
				Log.d("ng","IP is null at index :" + ind);
				return -1;
			}
			port = Integer.parseInt(addresses[ipNumber][ind].substring(addresses[ipNumber][ind].lastIndexOf(':')+1, addresses[ipNumber][ind].length()));
			// Only ports 1..65534 are accepted.
			if(port<=0 || port>=65535){
				Log.d("ng","Invalid port :" + port);
				return -1;
			}
			Log.d("ng","Got Provisioning Address:" + ip + ":" + port);
			switch(proto){
				case 1:
					Log.d("ng","Got Provisioning Transport type UDP");
					// Each request runs on its own thread. ip and port are passed by value, so a
					// later call that overwrites the fields does not affect a request already
					// started.
					Runnable udp = new Send_Udp(info, ip, port,false);
					Thread t_udp = new Thread(udp);
					t_udp.start();
					break;
				case 2:
					Log.d("ng","Got Provisioning Transport type TCP");
					Runnable tcp = new Send_Tcp(info, ip, port,false);
					Thread t_tcp = new Thread(tcp);
					t_tcp.start();
					break;
				case 3:
					Log.d("ng","Got Provisioning Transport type SSL");
					Runnable ssl = new Send_SSL(info, ip, port,false);
					Thread t_ssl = new Thread(ssl);
					t_ssl.start();
					break;
				case 4:
						Runnable http=new Send_Http(info,ip,port,false);
						Thread t_http = new Thread(http);
						t_http.start();
						Log.d("ng","Got Provisioning Transport type HTTP");
						break;
				// No thread is started for 5, yet the call still returns 0.
				case 5:
					Log.d("ng","Got Provisioning Transport type HTTPS");
					break;
				default:		
					Log.d("ng","Invalid Provisioning transport type:" + proto);
					return -1;
			}
		}
		catch(Exception e){
			Log.e("ng", "Exception:"+Log.getStackTraceString(e));
		}
		return 0;
	}
	
	public int sendProvisioningRequestFromDetails(byte[] info,int proto,int ind)
	{
		int lastindex ,length;
		try{
			Log.d("ng","IP is"+ipNumber +" "+ ind);
			ip = arrData[ipNumber][ind].substring(0, arrData[ipNumber][ind].lastIndexOf(':'));
			if(ip==null){
				Log.d("ng","IP is null at index :" + ind);
				return -1;
			}
			// entries are stored as "ip:port;proto"
			lastindex = arrData[ipNumber][ind].lastIndexOf(';');

			length =  arrData[ipNumber][ind].length();
			proto = Integer.parseInt(arrData[ipNumber][ind].substring(lastindex+1, length));
			port  = Integer.parseInt(arrData[ipNumber][ind].substring(arrData[ipNumber][ind].lastIndexOf(':')+1, lastindex));
			
			
			if(port<=0 || port>=65535){

				Log.d("ng","Invalid port :" + port);
				return -1;
			}
			Log.d("ng","Got Provisioning Address:" + ip + ":" + port);
			switch(proto){
				case 1:
					Log.d("ng","Got Provisioning Transport type UDP");
					Runnable udp = new Send_Udp(info, ip, port,false);
					Thread t_udp = new Thread(udp);
					t_udp.start();
					break;
				case 2:
					Log.d("ng","Got Provisioning Transport type TCP");
					Runnable tcp = new Send_Tcp(info, ip, port,false);
					Thread t_tcp = new Thread(tcp);
					t_tcp.start();
					break;
				case 3:
					Log.d("ng","Got Provisioning Transport type SSL");
					Runnable ssl = new Send_SSL(info, ip, port,false);
					Thread t_ssl = new Thread(ssl);
					t_ssl.start();
					break;
				case 4:
						Runnable http=new Send_Http(info,ip,port,false);
						Thread t_http = new Thread(http);
						t_http.start();
						Log.d("ng","Got Provisioning Transport type HTTP");
						break;
				case 5:
					Log.d("ng","Got Provisioning Transport type HTTPS");
					break;
				default:		
					Log.d("ng","Invalid Provisioning transport type:" + proto);
					return -1;
			}
		}
		catch(Exception e){
			Log.e("ng", "Exception:"+Log.getStackTraceString(e));
		}
		return 0;
	}
	
	/**
	 * While balanceThreadRunning is 1, no new thread is started. balanceSlotRestart is set to 1
	 * instead and the method returns.
	 */
	public static void sendBalanceRequest(int proto,byte[] info,String ip,int port)
	throws SocketException, UnknownHostException{
		try{
		Log.d("ng","Got Balance Address:" + ip + ":" + port);
		switch(proto){
		case 1:
			Log.d("ng","Got Balance Transport type UDP");
			
			if(balanceThreadRunning==1){
				Log.d("ng","Hello 1");
				balanceSlotRestart = 1;
				return;
			}
			else{
			balanceThreadRunning = 1;
			Runnable udp = new Send_Udp(info, ip, port,true);
			Thread t_udp = new Thread(udp);
			t_udp.start();
			}
			break;
		case 2:
			Log.d("ng","Got Balance Transport type TCP");
			if(balanceThreadRunning==1){
				Log.d("ng","Hello 1");
				balanceSlotRestart = 1;
				return;
			}
			else{
			balanceThreadRunning = 1;
			Runnable tcp = new Send_Tcp(info, ip, port,true);
			Thread t_tcp = new Thread(tcp);
			t_tcp.start();
			}
			break;
		case 3:
			Log.d("ng","Got Balance Transport type SSL");
			if(balanceThreadRunning==1){
				Log.d("ng","Hello 1");
				balanceSlotRestart = 1;
				return;
			}
			else{
			balanceThreadRunning = 1;
			Runnable ssl = new Send_SSL(info, ip, port,true);
			Thread t_ssl = new Thread(ssl);
			t_ssl.start();
			}
			break;
		case 4:
			Log.d("ng","Got Balance Transport type HTTP");
			if(balanceThreadRunning==1){
				Log.d("ng","Hello 1");
				balanceSlotRestart = 1;
				return;
			}
			else{
			balanceThreadRunning = 1;
			Runnable http=new Send_Http(info,ip,port,true);
			Thread t_http = new Thread(http);
			t_http.start();
			}
			break;
		case 5:
			Log.d("ng","Got Provisioning Transport type HTTPS");
			break;
		// Unknown proto values are silently ignored.
		default:		
			break;
		}}
		catch(Exception e){
			Log.e("ng", "Exception:"+Log.getStackTraceString(e));
		}
	}
	
	
	
}
