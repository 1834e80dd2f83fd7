/*
 * Opcodes, attribute type codes and option values for the provisioning protocol, grouped only by
 * the section comments. Several numbers are reused across groups: 0x201 is both
 * CONFIGURATION_RESPONSE_ID_SWITCH_DETAILS and DIALER_OPCODE, and 0x203 is both DIALER_INTERNET
 * and CONFIG_RESPONSE_BRAND_EXPIRED. A code therefore only has meaning next to the message or
 * attribute it appears in.
 */
package com.app.provisioning;

public class ConfigurationConstants {

	/* opcode */
	public static final int CONFIGURATION_REQUEST_ID = 0x100; // (256)
	/**
	 * 0x200 is also the message type Information uses for its balance request
	 * (CONFIGURATION_REQUEST_ID_BALANCE), so the same number appears under both names.
	 */
	public static final int CONFIGURATION_RESPONSE_ID = 0x200; // (512)
	public static final int CONFIGURATION_RESPONSE_ID_SWITCH_DETAILS = 0x201; // (513)	

	/*BYTESAVER*/
	
	public static final int BYTESAVER_ALARM_SERVER_IP=0x514;//1300
	public static final int BYTESAVER_ALARM_SERVER_PORT=0x515;//1301
	
	public static final int BYTESAVER_MEDIA_RTP_SINGLE_SEND_SINGLE_RECEIVE=0x511;//1297
	public static final int BYTESAVER_BALANCE_SERVER_IP=0x003;//3
	public static final int BYTESAVER_BALANCE_SERVER_PORT=0x004;//4
	
	/**
	 * Signalling codes run without gaps from 0x015 to 0x01F, though PRIORITY and TRANSPORT_MODE
	 * are listed last.
	 */
	public static final int BYTESAVER_SIGNALLING_APPLICATION_MODE=0x017;//23
	public static final int BYTESAVER_SIGNALLING_ENABLED=0x018;//24
	public static final int BYTESAVER_SIGNALLING_IP=0x019;//25
	public static final int BYTESAVER_SIGNALLING_RANGEFLAG=0x01A;//26
	public static final int BYTESAVER_SIGNALLING_PORT_START=0x01B;//27
	public static final int BYTESAVER_SIGNALLING_PORT_END=0x01C;//28
	public static final int BYTESAVER_SIGNALLING_PORT3=0x01D;//29
	public static final int BYTESAVER_SIGNALLING_PORT4=0x01E;//30
	public static final int BYTESAVER_SIGNALLING_PORT5=0x01F;//31
	public static final int BYTESAVER_SIGNALLING_PRIORITY=0x015;//21
	public static final int BYTESAVER_SIGNALLING_TRANSPORT_MODE=0x016;//22
	
	/**
	 * The dummy-packet codes 0x029 to 0x02c are 41 to 44, directly after CONFIG_PORT_SELECTION at
	 * 40.
	 */
	public static final int CONFIG_DUMMY_PACKET=0x029;
	public static final int CONFIG_DUMMY_PACKET_INTERVAL=0x02a;
	public static final int CONFIG_DUMMY_PACKET_START=0x02b;
	public static final int CONFIG_DUMMY_PACKET_END=0x02c;
	
	
	public static final int CONFIG_SIGNALLING_MODE=0x020; //32
	public static final int CONFIG_SIGNALLING_CHILD_COUNT=0x021; //33
	public static final int CONFIG_SIGNALLING_PACKETS_PER_CHILD=0x022; //34
	/**
	 * ENCRYPTION_TYPE and ENCRYPTION_KEY (35 and 36) fill the gap between
	 * CONFIG_SIGNALLING_PACKETS_PER_CHILD at 34 and CONFIG_TUNNEL_VERSION at 37.
	 */
	public static final int ENCRYPTION_TYPE = 0x23;
	public static final int ENCRYPTION_KEY = 0x24;
	public static final int CONFIG_PORT_SELECTION=0x028; //40
	public static final int CONFIG_REG_INTERVAL=0x027; //39
	public static final int CONFIG_PPRC=0x026; //38
	public static final int CONFIG_TUNNEL_VERSION=0x025; //37

	public static final String[] IP = {"203.0.113.10", "203.0.113.11",
		"203.0.113.12","203.0.113.13","203.0.113.14"};
	/**
	 * Information declares its own constants with these same seven values and builds its request
	 * from those, so editing these copies does not change the packet it sends.
	 */
	public static final int DIALER_OPCODE = 0x201;
	public static final int DIALER_IMEI = 0x202;
	public static final int DIALER_INTERNET = 0x203;
	public static final int DIALER_MANUFACTURER = 0x204;
	public static final int DIALER_MODEL_NUMBER = 0x205;
	public static final int DIALER_ANDROID_VERSION = 0x206;
	public static final int DIALER_SIM_TYPE = 0x207;
	
	
	/* attrtibute */
	public static final int VERSION_ID = 0x101;// (257)
	public static final int IP_ADDRESS_ID = 0x102;// (258)
	public static final int MAC_ADDRESS_ID = 0x103;// (259)
	public static final int ERROR_INVAILD_OPCODE = 0x500; // (1280)
	public static final int ERROR_INVALID_REQUEST = 0x503; // (1283)
	/**
	 * SEQUENCE_INCREMENT is 62, inside the attribute run PAYLOAD_JUMBLE 60, SEQUENCE_POSITION 61,
	 * PAYLOAD_ENCRYPTION 63 and PAYLOAD_ENCRYPTION_KEY 64, even though it is declared here.
	 */
	public static final int SEQUENCE_INCREMENT = 0x3E;//62
	/**
	 * Jumble values are JUMBLE_DISABLED 0, JUMBLE_BYTE 1, JUMBLE_ODD_EVEN 2 and JUMBLE_REVERSE 3,
	 * spread over three sections.
	 */
	public static final int JUMBLE_ODD_EVEN = 2;
	/**
	 * Payload encryption modes 0 to 3 mirror the numbering of the PACKET_ENCRYPTION modes.
	 */
	public static final int PAYLOAD_ENCRYPTION_DISABLED = 0;
	public static final int PAYLOAD_ENCRYPTION_FIXED_KEY = 1;
	public static final int PAYLOAD_ENCRYPTION_DISTRIBUTED_KEY = 2;
	public static final int PAYLOAD_ENCRYPTION_CONTINIOUS_KEY = 3;
	public static final int SEQUENCE_AT_END = 2;
	
	/**
	 * Zero means disabled for header, footer and jumble alike, matching the zero of both
	 * encryption mode sets.
	 */
	public static final int HEADER_DISABLED = 0;
	public static final int FOOTER_DISABLED = 0;
	public static final int JUMBLE_DISABLED = 0;
	
	public static final int BRAND_NAME=12;
	
	public static final String CONFIG_FILE_NAME="CONFIG.cfg";
	public static final String EnableTCP="EnableTCP";
	
	/**CALL MODE VALUES**/
	public static final int OPCODE_CHANGE_OPTION=0x516;//1302
	/**RTP**/
	public static final int CALLMODE_UDP_SRS=0x0C;//12
	public static final int CALLMODE_UDP_SR_SS=0x0D;//13
	public static final int CALLMODE_UDP_SR_MS=0x0E;//14
	public static final int CALLMODE_UDP_MR_SS=0x0F;//15
	public static final int CALLMODE_UDP_MR_MS=0x10;//16
	public static final int CALLMODE_UDP_MRS=0x11;//17
	public static final int CALLMODE_UDP_SRS_DU=0x12;//18
	/**END**/
	
	
	
	public static final int CONFIG_FRAME_COUNT=8;
	
	/**
	 * Attribute codes 51 to 79 form one unbroken run across the sections, from
	 * RTP_ENCRYPTION_ENABLED to CONFIG_RANDOM_PACKET_PER_TERCHILD, so any new code in that range
	 * would collide.
	 */
	public static final int CALL_MODE=52;
	public static final int TER_CALL_MODE=53;
	
	/**RANDOMISE PAYLOAD**/
	public static final int DIFF_IP_FOR_SEND_RECV=54;
	public static final int SWITCH_IP=1;
	public static final int SWITCH_PORT=2;
	/** END**/
	
	/**PAYLOAD SECTION**/
	public static final int PAYLOAD_RANDOM=55;
	public static final int ORG_PAYLOAD_FRAME_COUNT=56;
	public static final int ORG_SEND_PACKET_MULTIPLIER=57;
	public static final int TER_PAYLOAD_FRAME_COUNT=58;
	public static final int TER_SEND_PACKET_MULTIPLIER=59;
	
	public static final int PAYLOAD_JUMBLE=60;
	public static final int JUMBLE_BYTE=0x0001;//1
	public static final int SEQUENCE_POSITION=61;
	public static final int SEQUENCE_AT_START=1;
	public static final int SEQUENCE_AT_MIDDLE=3;
	public static final int SEQUENCE_AT_RANDOM=4;
	public static final int SEQUENCE_INC_NORMAL=1; 
	public static final int SEQUENCE_INC_PRIME=2; 
	public static final int JUMBLE_REVERSE=3;
	public static final int PAYLOAD_ENCRYPTION=63;
	public static final int PAYLOAD_ENCRYPTION_KEY=64;
	/**END**/
	
	/**RTP SECTION**/
	public static final int RTP_ENCRYPTION_ENABLED=51; //(51)
	public static final int RTP_HEADER=65;
	public static final int RTP_HEADER_KEY=66; 
	public static final int RTP_HEADER_MAX_LEN=67;
	public static final int HEADER=13;
	public static final int RTP_FOOTER=68;
	public static final int RTP_FOOTER_KEY=69;
	public static final int RTP_FOOTER_MAX_LEN=70;
	
	public static final int HEADER_FIXED=1;
	public static final int HEADER_PADDING=2;    
	public static final int FOOTER_FIXED=1;
	public static final int FOOTER_PADDING=2;
	public static final int FOOTER=14;
	/**END**/
	
	/**UDP SECTION**/
	public static final int PACKET_ENCRYPTION=71;
	public static final int PACKET_ENCRYPTION_DISABLED=0;
	public static final int PACKET_ENCRYPTION_FIXED_KEY=1;
	public static final int PACKET_ENCRYPTION_DISTRIBUTED_KEY=2;
	public static final int PACKET_ENCRYPTION_CONTINIOUS_KEY=3;
	public static final int PACKET_ENCRYPTION_KEY=72;
	
	public static final int ORG_JITTER_BUFFER=73;
	public static final int ORG_NUMOFPORTS=74;
	public static final int ORG_PACKET_PER_PORT=75;
	public static final int CONFIG_RANDOM_PACKET_PER_ORGCHILD=76;
	public static final int TER_NUMOFPORTS=77;
	public static final int TER_PACKET_PER_PORT=78;
	public static final int CONFIG_RANDOM_PACKET_PER_TERCHILD=79;
	/**END**/
	
	/**OPTIONS**/
	public static final int CONFIG_SILENCE_SUPPRESSION=0x006; //6
	public static final int CONFIG_IVR=0x007; //7
	/**END**/
	
	/**AUDIO CODEC**/
	public static final int ENCODING_PTIME=101;
	/**END**/
	
	public static final int BALANCE=5;
	public static final int BALANCE_PROTOCOL=5;
	
	
	/**TUNNEL BRAND UPGRADE**/
	public static final int CONFIG_RESPONSE_BRAND_EXPIRED = 0x203;
	
	
	/**
	 * CONFIGURATION_BALANCE equals BYTESAVER_BALANCE_SERVER_IP (3), and the error-details opcode
	 * 0x400 sits between the 0x2xx responses and the 0x5xx error codes.
	 */
	public static final int CONFIGURATION_BALANCE = 3;
	public static final int CONFIGURATION_RESPONSE_ID_ERROR_DETAILS = 0x400; // (1024)
	public static final int CONFIG_PROVISIONING_STRING = 100;
	/**
	 * Four bytes is the bare header, two for the message type and two for the length, the same
	 * value as PacketStructure.MINIMUM_PACKET_LENGTH.
	 */
	public static final int MINIMUM_PACKET_LEN = 4;
}
