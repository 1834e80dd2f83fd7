/*
 * Builds encrypted binary requests that describe the device and account, using PacketStructure to
 * write a header and type-length-value attributes into reused buffers. The Context constructor
 * gathers system services, preferences and the stored opcode. createInformation writes opcode,
 * IMEI, network, manufacturer, model and OS release into msg, encrypts it in place with
 * ContinuousEncryption and returns a trimmed copy. createBalanceInfo does the same for opcode and
 * PIN, and sendBalanceRequest hands that result to Transport_Type. The balance path needs the
 * static packetStructureBalance from the no-argument constructor and the opcode and preferences
 * from the Context constructor, so both constructors must have run before it.
 */
package com.pritelor.provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pritelor.TpSmart.MainActivity;

import java.util.Arrays;
import java.util.Locale;

public class Information 
{
	 static SharedPreferences sharedpreferences;
	
	 /**
	  * Message types go into header bytes 0-1 (0x0100 configuration, 0x0200 balance); the other
	  * codes are attribute types, each written by PacketStructure.addAttribute as a two-byte
	  * big-endian tag.
	  */
	 public static final int CONFIGURATION_REQUEST_ID_BALANCE 	= 0x0200; // 512
	 public static final int CONFIGURATION_REQUEST_ID 			= 0x0100; //256
	 public static final int DIALER_OPCODE 						= 0x0201; //513
	 public static final int DIALER_IMEI 						= 0x0202; //514
	 public static final int DIALER_INTERNET 					= 0x0203; //515
	 public static final int DIALER_MANUFACTURER 				= 0x0204; //516
	 public static final int DIALER_MODEL_NUMBER 				= 0x0205; //517
	 public static final int DIALER_ANDROID_VERSION 			= 0x0206; //518
	 public static final int DIALER_SUPPORTED_TRANSPORT_MODES 	= 0x0207; //519
	 public static final int PIN 								= 0x0222; //546
	 
	 
	 public StringBuilder builder;
	 String 			   manufacturer, model, pin;
	 /**
	  * Static and read from "pref_key_opcode" with an empty-string default, so after a Context
	  * constructor it holds a string; each later construction overwrites it for all instances.
	  */
	 static String 		   opcode;
	 public String 		   network, imei;
	 /**
	  * Working buffers reused on every call; attributes are written without bounds checks, so a
	  * packet longer than 1024 bytes throws ArrayIndexOutOfBoundsException.
	  */
	 byte[] 			   msg 				= new byte[1024];
	 byte[] 			   balanceMessage	= new byte[1024];
	 public static Context context;
	 
	 ConnectivityManager connectivityManager;
	 TelephonyManager 	 telephonyManager;
	 Geocoder 			 geocoder;
	 PacketStructure 	 packet_structure;
	 LocationManager 	 locationManager;
	 String location="";
	 
	static PacketStructure packetStructureBalance;
	public Information()
	{
		packetStructureBalance = new PacketStructure();
	}
	 public Information(Context appContext)
	 {
		 context						= appContext;
		 packet_structure 				= new PacketStructure();
		 telephonyManager 		= (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		 locationManager = ( LocationManager ) context.getSystemService(Context.LOCATION_SERVICE);
		 geocoder = new Geocoder(context, Locale.getDefault());
		 connectivityManager 			= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 builder 		= new StringBuilder();
		 sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);	
		 opcode = sharedpreferences.getString("pref_key_opcode", "");
	 }
	
	/**
	 * Builds a configuration request: header of type 0x0100, then opcode, IMEI, network,
	 * manufacturer, model and OS attributes, encrypted in place. Returns null when opcode is null
	 * or the encryption fails.
	 */
	public byte[] createInformation()
	{
		byte[] request = null;
		// Resets the length field to the 4-byte header, so the previous call's attributes in the
		// reused msg are overwritten, not appended to.
		packet_structure.prepareMessage(msg, CONFIGURATION_REQUEST_ID);

   	 if(opcode != null)
       {
       	 packet_structure.addAttribute(DIALER_OPCODE, opcode.getBytes(), msg);
       	 imei = telephonyManager.getDeviceId();
       	 if ( imei != null )
       	 {
   		 packet_structure.addAttribute(DIALER_IMEI, imei.getBytes(), msg );
   		 Log.d("DialerInfo", "IMEI"+"\t"+imei);
       	 }
   	 else
   		 Log.d("DialerInfo","Imei Value Not Found.\n");
   	 
   	 // checkInternetConnection never returns null, so this attribute is always added.
   	 network = checkInternetConnection();
	 if( network != null ) 
	 {
		 packet_structure.addAttribute(DIALER_INTERNET, network.getBytes(),msg);
		 Log.d("DialerInfo","Netwok Type Found: "+network);
	 }
	 else
		 Log.d("DialerInfo","network Type Not Found.\n");
	 
	 // capitalize turns null into an empty string, so a missing value becomes a zero-length
	 // attribute; "samsung" is sent as "Samsung".
	 manufacturer = capitalize(Build.MANUFACTURER);
	 if ( manufacturer != null )
	 {
		 packet_structure.addAttribute(DIALER_MANUFACTURER, manufacturer.getBytes(), msg );
		 Log.d("DialerInfo","Device Manufacturer: "+manufacturer);
	 }
	else 
		 Log.d("DialerInfo","Device Manufacturer Not Found.\n");
	 
	 
	 model = capitalize(Build.MODEL);
	 if ( model != null )
	 {
		 packet_structure.addAttribute(DIALER_MODEL_NUMBER, model.getBytes(), msg );
		 Log.d("DialerInfo","Device Model No: "+model);
	 }
	 else
		 Log.d("DialerInfo","Device Model No Not Found.\n");
	 
	 // builder is a field, so it is cleared first and each call sends one "android : " entry.
	 builder.setLength(0);
	 builder.append("android : ").append(Build.VERSION.RELEASE);
	 if ( builder != null )
	 {
		 packet_structure.addAttribute(DIALER_ANDROID_VERSION,builder.toString().getBytes(), msg);
		 Log.d("DialerInfo","Device OS Version No: "+builder);
	 }
	else 
		 Log.d("DialerInfo","Device OS Version No Not Found.\n");
	
 
	 // Bytes 2-3 hold the total length including the header; for example a 4-byte header plus an
	 // opcode attribute with a 2-byte value (4 + 2) gives 10.
	 int len = packet_structure.twoByteToInt(msg, 2);
	 // Encrypts in place in msg and returns the resulting length; zero or less is treated as
	 // failure.
	 int final_length = ContinuousEncryption.encrypt(msg, len);
	 if(final_length <= 0)
	 {
		 Log.d("DialerInfo","Encryption failed because of insufficient memory");
		 return null;
	 }
	 // Returns a copy of the encrypted length, so msg keeps its full size for the next call.
		request = Arrays.copyOfRange(msg, 0, final_length);
       }
       else
            Log.d("DialerInfo","Opcode Value stored NULL.\n");
		return request;
	}
	 
	
	/**
	 * When no network is active the literal "NO Network Found" is returned, so the result is never
	 * null; otherwise it is a type name such as "WIFI" or "MOBILE".
	 */
	private String checkInternetConnection() 
	{
		// Returns the type name of the active network.
		String activeNet ;
		NetworkInfo activeNetwork;
		activeNetwork = connectivityManager.getActiveNetworkInfo();
		if ( activeNetwork == null )
		{
			activeNet = "NO Network Found";
		}
		else
		{
			activeNet = activeNetwork.getTypeName();
			Log.d("DialerInfo","Active Net"+"\t"+activeNet);
			
		 	if( connectivityManager != null ) 
		 	{ 
		 		NetworkInfo[] info = connectivityManager.getAllNetworkInfo(); 
		 		if( info != null ) 
		 		{ 
		 			for( int i = 0; i < info.length; i++ ) 
		 			{ 
		 				if( info[i].getState() == NetworkInfo.State.CONNECTED ) 
		 				{
		 				}
		 			} 
		 		} 
		 	}
		}
	 	return activeNet; 
	}
	
	/**
	 * Upper-cases only the first character, e.g. "nexus 5" becomes "Nexus 5"; null or empty input
	 * yields an empty string.
	 */
	private String capitalize(String s)
	{
		if (s == null || s.length() == 0) 
	  {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) 
	  {
	    return s;
	  } 
	  else 
	  {
	    return Character.toUpperCase(first) + s.substring(1);
	  }
	}       
	
	 /**
	  * Builds a type 0x0200 packet with the opcode and the stored username as the PIN attribute,
	  * encrypts it in balanceMessage and returns a trimmed copy; returns null when opcode is null.
	  */
	 public byte[] createBalanceInfo()
		{
		 	 byte[] request = null;
			packetStructureBalance.prepareMessage(balanceMessage, CONFIGURATION_REQUEST_ID_BALANCE);

	   	 if(opcode != null)
	       {
	       	 packetStructureBalance.addAttribute(DIALER_OPCODE, opcode.getBytes(), balanceMessage);
	       	 pin = sharedpreferences.getString("pref_key_username", "");
	       	 if(pin != null)
	       	 {
	       		 // A PIN over 1024 bytes is left out and MainActivity is notified with
	       		 // USERNAME_TOO_BIG through its handler; the packet is still encrypted and
	       		 // returned without it.
	       		 if(pin.getBytes().length <= 1024)
	       			 packetStructureBalance.addAttribute(PIN, pin.getBytes(), balanceMessage );
	       		 else
	       			{
	       			 	Message t = Message.obtain(MainActivity.handler_, MainActivity.USERNAME_TOO_BIG);
	       			 	t.sendToTarget();
	       			}
	       	  
		 // Reads the packet length from bytes 2-3 and encrypts that many bytes in place, as in
		 // createInformation.
		 int len = packetStructureBalance.twoByteToInt(balanceMessage, 2);
		 int final_length = ContinuousEncryption.encrypt(balanceMessage, len);
		 if(final_length <= 0)
			 Log.d("DialerInfo","Encryption failed because of insufficient memory");
		 request = Arrays.copyOfRange(balanceMessage, 0, final_length);
	       	 }
	       	 else
	       		 Log.d("DialerInfo","Pin Value stored NULL.\n");
	       }
	       else
	            Log.d("DialerInfo","Opcode Value stored NULL.\n");
			return request;
		}

	/**
	 * Sends the encrypted result; balanceMessage stays the working buffer, and an exception from
	 * the send is logged.
	 */
	public void sendBalanceRequest()
	{
		// Null when no opcode is loaded; it is passed on unchanged, with protocol, address and
		// port taken from static fields of IncomingInformation.
		byte[] balanceRequest = createBalanceInfo();
		try
		{
			Transport_Type.sendBalanceRequest(IncomingInformation.balanceProtocol , balanceRequest, IncomingInformation.balance_ip, IncomingInformation.bs_bal_server_port);
		}
		catch(Exception e)
		{
			Log.e("DialerInfo", "Balance request exception:" + Log.getStackTraceString(e));
		}

	}
}
