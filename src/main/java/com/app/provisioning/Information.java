/*
 * Builds two requests: a provisioning request carrying the stored opcode and device details, and a
 * balance request carrying the opcode and the stored username. Each is laid out through
 * PacketStructure in a reused 1024-byte buffer, scrambled in place by ContinuousEncryption using
 * the length held in bytes 2 and 3, and returned as a trimmed copy. The context constructor fills
 * the static context, preferences and opcode, while the no-argument constructor creates the static
 * packetStructureBalance, so createBalanceInfo needs both to have run.
 */
package com.app.provisioning;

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
import com.pritelor.provisioning.IncomingInformation;
import com.pritelor.provisioning.Transport_Type;

import java.util.Arrays;
import java.util.Locale;

public class Information {
	public static final int CONFIGURATION_REQUEST_ID = 0x100; // (256)
	public static final int CONFIGURATION_REQUEST_ID_BALANCE = 0x200; // (512)
	public static final int DIALER_OPCODE = 0x201;
	public static final int DIALER_IMEI = 0x202;
	public static final int DIALER_INTERNET = 0x203;
	public static final int DIALER_MANUFACTURER = 0x204;
	public static final int DIALER_MODEL_NUMBER = 0x205;
	public static final int DIALER_ANDROID_VERSION = 0x206;
	public static final int DIALER_SIM_TYPE = 0x207;
	public static final int PIN = 0x222;
	static SharedPreferences sharedpreferences;
	/**
	 * These buffers are reused and prepareMessage resets only the header, so bytes past the new
	 * length keep earlier content, which encrypt may take as padding.
	 */
	byte msg[] = new byte[1024];
	byte[] balanceMessage = new byte[1024];
	/**
	 * This field is static, so each call to the context constructor replaces the context seen by
	 * every instance.
	 */
	public static Context context;
	TelephonyManager telephonyManager;
	Geocoder geocoder;
	ConnectivityManager connectivityManager;
	public StringBuilder builder;
	public String imei, network;
	String model, manufacturer, pin;
	PacketStructure packet_structure;
	static PacketStructure packetStructureBalance;
	String location = "";
	LocationManager locationManager;
	static String opcode;

	public Information(Context appContext) {
		context = appContext;
		packet_structure = new PacketStructure();
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context, Locale.getDefault());
		connectivityManager = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
		builder = new StringBuilder();

		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The opcode is static and read only during context construction, so a later change to the
		// preference is not seen until another Information is built with a context.
		opcode = sharedpreferences.getString("pref_key_opcode", "");
	}

	public Information() {
		packetStructureBalance = new PacketStructure();
	}

	public byte[] createInformation() {
		packet_structure.prepareMessage(msg, CONFIGURATION_REQUEST_ID);
		if (opcode != null) {
			packet_structure.addAttribute(DIALER_OPCODE, opcode.getBytes(), msg);
			// Attributes follow in a fixed order: opcode, IMEI when available, network,
			// manufacturer, model and OS version.
			imei = telephonyManager.getDeviceId();
			if (imei != null) {
				packet_structure.addAttribute(DIALER_IMEI, imei.getBytes(), msg);
				Log.d("prov", "IMEI\t" + imei);
			} else

				Log.d("prov", "Imei Value Not Found." + "\n");

			network = checkInternetConnection();
			if (network != null) {
				packet_structure.addAttribute(DIALER_INTERNET, network.getBytes(), msg);
				Log.d("prov", "Netwok Type Found: " + network);
			} else

				Log.d("prov", "network Type Not Found." + "\n");
			// capitalize returns an empty string for null or empty input, so manufacturer and
			// model are added even when unknown, as zero-length values.
			manufacturer = capitalize(Build.MANUFACTURER);

			if (manufacturer != null) {
				packet_structure.addAttribute(DIALER_MANUFACTURER,
						manufacturer.getBytes(), msg);
				Log.d("prov", "Device Manufacturer: " + manufacturer);
			} else

				Log.d("prov", "Device Manufacturer Not Found." + "\n");

			model = capitalize(Build.MODEL);
			if (model != null) {
				packet_structure.addAttribute(DIALER_MODEL_NUMBER, model.getBytes(), msg);
				Log.d("prov", "Device Model No: " + model);
			} else

				Log.d("prov", "Device Model No Not Found." + "\n");
			builder.setLength(0);
			builder.append("android : ").append(android.os.Build.VERSION.RELEASE);

			if (builder != null) {
				packet_structure.addAttribute(DIALER_ANDROID_VERSION,
						builder.toString().getBytes(), msg);
				Log.d("prov", "Device OS Version No: " + builder);
			} else

				Log.d("prov", "Device OS Version No Not Found." + "\n");

			String countryCodeValue = telephonyManager.getSimCountryIso();
			String providerNameValue = telephonyManager.getNetworkOperator();
			String simOperator = telephonyManager.getSimOperatorName();
			String serialNumber = telephonyManager.getSimSerialNumber();
			int activity=telephonyManager.getDataActivity();
			int cellInfo=telephonyManager.getDataState();

			// These telephony values are only logged; none of them is added to the packet.
			Log.d("prov", "Operator is " + providerNameValue);
			Log.d("prov", "Operator is ." + simOperator);
			Log.d("prov", "Operator is 2 ." + cellInfo);

			// Bytes 2 and 3 hold the total length, header included, as addAttribute keeps it;
			// encrypt needs this below 1021 for the trailer to fit in this buffer.
			int len = packet_structure.twoByteToInt(msg, 2);
			int final_length = ContinuousEncryption.encrypt(msg, len);
			if (final_length <= 0) {
				Log.d("prov", "Encryption failed because of insufficient memory");
				return null;
			}
			// The result is a trimmed copy, so the caller owns it and later builds cannot change
			// it.
			return Arrays.copyOfRange(msg, 0, final_length);

		} else {
			Log.d("prov", "Opcode Value stored NULL." + "\n");

		}
		return null;
	}

	/**
	 * Upper-cases only the first character: "abc" becomes "Abc" and "aBC" becomes "ABC".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Returns the fixed text "NO Network Found" when there is no active network, otherwise the
	 * active network's type name; the scan over all networks returns that same name.
	 */
	private String checkInternetConnection() {
		String activeNet;
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork == null) {

			activeNet = "NO Network Found";
			return activeNet;

		}

		else {
			activeNet = activeNetwork.getTypeName();
			Log.d("prov", "Active Net\t" + activeNet);
			if (connectivityManager != null) {
				NetworkInfo info[] = connectivityManager.getAllNetworkInfo();
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							return activeNet;
						}
					}
				}
			}
		}

		return activeNet;

	}

	public byte[] createBalanceInfo() {
		// Uses the static packetStructureBalance, which only the no-argument constructor creates.
		packetStructureBalance.prepareMessage(balanceMessage, CONFIGURATION_REQUEST_ID_BALANCE);
		if (opcode != null) {
			packetStructureBalance.addAttribute(DIALER_OPCODE, opcode.getBytes(), balanceMessage);
			pin = sharedpreferences.getString("pref_key_username", "");
			if (pin != null) {
				// A username over 1024 bytes is left out and MainActivity is told through its
				// handler; the request is still encrypted and returned without it.
				if (pin.getBytes().length <= 1024)
					packetStructureBalance.addAttribute(PIN, pin.getBytes(), balanceMessage);
				else {
					Message t = Message.obtain(MainActivity.handler_, MainActivity.USERNAME_TOO_BIG);
					t.sendToTarget();
				}
				int len = packetStructureBalance.twoByteToInt(balanceMessage, 2);
				int final_length = ContinuousEncryption.encrypt(balanceMessage, len);
				if (final_length <= 0)
					Log.d("prov", "Encryption failed because of insufficient memory");
				return Arrays.copyOfRange(balanceMessage, 0, final_length);
			} else {
				Log.d("prov", "Pin Value stored NULL." + "\n");

			}
		} else {
			Log.d("prov", "Opcode Value stored NULL." + "\n");

		}
		return null;

	}

	/**
	 * Builds the balance request and passes it to Transport_Type together with the protocol,
	 * address and port held in IncomingInformation. Any exception is only logged, so the caller
	 * gets no sign of failure.
	 */
	public void sendBalanceRequest()
	{
		byte[] balanceRequest=createBalanceInfo();
		try
		{
			Transport_Type.sendBalanceRequest(
					IncomingInformation.balanceProtocol, balanceRequest,
					IncomingInformation.balance_ip,
					IncomingInformation.bs_bal_server_port);
		} 
		catch (Exception e)
		{
			Log.e("prov", "Balance request exception:" + Log.getStackTraceString(e));
		}
	}
}
