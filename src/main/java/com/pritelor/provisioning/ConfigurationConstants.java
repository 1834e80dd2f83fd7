/*
 * Declares the numeric tags and option values of the provisioning configuration exchange, plus a
 * few strings: five address strings, a file name and a text key. No code runs here; the values
 * matter only where other classes compare or write them. Several names share a value across
 * groups, so a value alone does not tell which constant it was written as.
 */
package com.pritelor.provisioning;

public class ConfigurationConstants {
    /**
     * The request-side IDs run from 0x100 to 0x103.
     */
    public static  final  int CONFIGURATION_REQUEST_ID = 0x100;

    public static final int VERSION_ID = 0x101;

    public static final int IP_ADDRESS_ID = 0x102;

    public static final int MAC_ADDRESS_ID = 0x103;

    /**
     * Same value as BALANCE_PROTOCOL, 0x05.
     */
    public static final int BALANCE = 0x005;
    /**
     * Five entries, so valid indexes are 0 to 4.
     */
    public static final String[] IP = {"203.0.113.10","203.0.113.11","203.0.113.12","203.0.113.13","203.0.113.14"};

    public static final int CONFIGURATION_BALANCE = 0x03;

    public static final int BALANCE_PROTOCOL = 0x05;

    /**
     * The dialer fields run from 0x201 to 0x207. 0x201 and 0x203 are also
     * CONFIGURATION_RESPONSE_ID_SWITCH_DETAILS and CONFIG_RESPONSE_BRAND_EXPIRED, so such a pair
     * can't both be case labels in one switch.
     */
    public static final int DIALER_OPCODE = 0x201;

    public static final int DIALER_IMEI = 0x202;

    public static final int DIALER_INTERNET = 0x203;

    public static final int DIALER_MANUFACTURER = 0x204;

    public static final int DIALER_MODEL_NUMBER = 0x205;

    public static final int DIALER_ANDROID_VERSION = 0x206;

    public static final int DIALER_SUPPORTED_TRANSPORT_MODES = 0x207;

    public static final int CONFIGURATION_RESPONSE_ID = 0x200;

    public static final int CONFIGURATION_RESPONSE_ID_SWITCH_DETAILS = 0x201;

    public static final int CONFIGURATION_RESPONSE_ID_ERROR_DETAILS = 0x400;

    /**
     * SWITCH_IP and SWITCH_PORT are 1 and 2, the same values as JUMBLE_BYTE and JUMBLE_ODD_EVEN,
     * among others.
     */
    public static final int SWITCH_IP = 0x01;

    /**
     * Written in decimal; 3 equals CONFIGURATION_BALANCE.
     */
    public static final int BYTESAVER_BALANCE_SERVER_IP = 3;

    public static final int BYTESAVER_BALANCE_SERVER_PORT = 4;

    /**
     * 1300 and 1301 are 0x514 and 0x515. The media constant below, 1297, is 0x511, and
     * OPCODE_CHANGE_OPTION, 0x516, is 1302.
     */
    public static final int BYTESAVER_ALARM_SERVER_IP = 1300;
    public static final int BYTESAVER_ALARM_SERVER_PORT = 1301;

    public static final int BYTESAVER_MEDIA_RTP_SINGLE_SEND_SINGLE_RECEIVE = 1297;


    public static final int SWITCH_PORT = 0x02;

    public static  final int CONFIG_IVR = 0x007;

    public static  final int BRAND_NAME = 0x00C;

    /**
     * Seven consecutive values from 0x0C to 0x12. 0x0C equals BRAND_NAME, and 0x0D and 0x0E are
     * also HEADER and FOOTER.
     */
    public static final int CALLMODE_UDP_SRS = 0x0C;

    public static final int CALLMODE_UDP_SR_SS = 0x0D;

    public static final int CALLMODE_UDP_SR_MS = 0x0E;

    public static final int CALLMODE_UDP_MR_SS = 0x0F;

    public static final int CALLMODE_UDP_MR_MS = 0x10;

    public static final int CALLMODE_UDP_MRS = 0x11;

    public static final int CALLMODE_UDP_SRS_DU = 0x12;


    public static final int ERROR_INVAILD_OPCODE = 0x500;

    public static final int OPCODE_CHANGE_OPTION = 0x516;

    public static final int ERROR_INVALID_REQUEST = 0x503;

    /**
     * 0x64 and 0x65 are 100 and 101.
     */
    public static final int CONFIG_PROVISIONING_STRING = 0x64;

    public static final int ENCODING_PTIME = 0x65;

    public static final int MINIMUM_PACKET_LEN = 4;

    public static final int RTP_ENCRYPTION_ENABLED = 0x33;

    public static final int CALL_MODE = 0x34;

    public static final int TER_CALL_MODE = 0x35;

    public static final int DIFF_IP_FOR_SEND_RECV = 0x36;

    /**
     * 0x025 is 37, right after ENCRYPTION_KEY at 36.
     */
    public static final int CONFIG_TUNNEL_VERSION = 0x025;

    public static final int PAYLOAD_RANDOM = 0x037;

    public static final int ORG_PAYLOAD_FRAME_COUNT = 0x038;

    public static final int ORG_SEND_PACKET_MULTIPLIER = 0x039;

    public static final int TER_PAYLOAD_FRAME_COUNT = 0x03A;

    public static final int TER_SEND_PACKET_MULTIPLIER = 0x03B;

    public static final int PAYLOAD_JUMBLE = 0x003C;

    /**
     * The JUMBLE_ values form the set 0 to 3, declared out of numeric order: disabled 0, byte 1,
     * odd/even 2, reverse 3.
     */
    public static final int JUMBLE_BYTE = 0x01;

    public static final int JUMBLE_DISABLED = 0x00;

    public static final int JUMBLE_ODD_EVEN = 0x02;

    public static final int JUMBLE_REVERSE = 0x03;

    public static final int SEQUENCE_POSITION = 0x03D;

    /**
     * The SEQUENCE_AT_ values are 1 to 4 with no 0 entry, unlike the encryption and header sets.
     */
    public static final int SEQUENCE_AT_START = 0x01;

    public static final int SEQUENCE_AT_END = 0x02;

    public static final int SEQUENCE_AT_MIDDLE = 0x03;

    public static final int SEQUENCE_AT_RANDOM = 0x04;

    public static final int SEQUENCE_INCREMENT = 0x03E;

    public static final int SEQUENCE_INC_NORMAL = 0x01;

    public static final int SEQUENCE_INC_PRIME = 0x02;

    public static final int PAYLOAD_ENCRYPTION = 0x03F;

    /**
     * The PAYLOAD_ENCRYPTION_ and PACKET_ENCRYPTION_ sets hold the same four values, 0 to 3, under
     * matching suffixes.
     */
    public static final int PAYLOAD_ENCRYPTION_DISABLED = 0x00;

    public static final int PAYLOAD_ENCRYPTION_FIXED_KEY = 0x01;

    public static final int PAYLOAD_ENCRYPTION_DISTRIBUTED_KEY = 0x02;

    public static final int PAYLOAD_ENCRYPTION_CONTINIOUS_KEY = 0x03;

    public static final int PAYLOAD_ENCRYPTION_KEY= 0x40;

    public static final int RTP_HEADER= 0x41;

    /**
     * The HEADER_ and FOOTER_ sets both use 0, 1 and 2.
     */
    public static final int HEADER_DISABLED = 0x00;

    public static final int HEADER_FIXED = 0x01;

    public static final int HEADER_PADDING = 0x02;

    public static final int FOOTER_DISABLED = 0x00;

    public static final int FOOTER_FIXED = 0x01;

    public static final int FOOTER_PADDING = 0x02;

    public static final int HEADER = 0x0D;

    public static final int FOOTER = 0x0E;

    public static final int RTP_HEADER_KEY = 0x42;

    public static final int RTP_HEADER_MAX_LEN = 0x43;

    public static final int RTP_FOOTER = 0x44;

    public static final int RTP_FOOTER_KEY = 0x45;

    public static final int RTP_FOOTER_MAX_LEN = 0x46;

    public static final int PACKET_ENCRYPTION = 0x47;

    public static final int PACKET_ENCRYPTION_DISABLED = 0x00;

    public static final int PACKET_ENCRYPTION_FIXED_KEY = 0x01;

    public static final int PACKET_ENCRYPTION_DISTRIBUTED_KEY = 0x02;

    public static final int PACKET_ENCRYPTION_CONTINIOUS_KEY = 0x03;

    public static final int PACKET_ENCRYPTION_KEY = 0x48;

    /**
     * These tags run from 0x49 to 0x4E; 0x4C and 0x4F are taken by the decimal 76 and 79 below.
     */
    public static final int ORG_JITTER_BUFFER = 0x49;

    public static final int ORG_NUMOFPORTS = 0x4A;

    public static final int ORG_PACKET_PER_PORT = 0x4B;

    public static final int TER_NUMOFPORTS = 0x4D;

    public static final int TER_PACKET_PER_PORT = 0x4E;

    public static final int CONFIG_SILENCE_SUPPRESSION = 0x006;
	
	/**
	 * The signalling tags continue from 0x15. From 24 on they are written in decimal (24 is 0x18),
	 * and the run goes on without gaps to CONFIG_TUNNEL_VERSION at 0x25.
	 */
	public static  final int BYTESAVER_SIGNALLING_PRIORITY = 0x15;

    public static final int  BYTESAVER_SIGNALLING_TRANSPORT_MODE   = 0x16;

    public static final int BYTESAVER_SIGNALLING_APPLICATION_MODE = 0x17;

    public static final int BYTESAVER_SIGNALLING_ENABLED = 24;

    public static final int BYTESAVER_SIGNALLING_IP = 25;

    public static final int BYTESAVER_SIGNALLING_RANGEFLAG = 26;

    public static final int BYTESAVER_SIGNALLING_PORT_START = 27;

    public static final int BYTESAVER_SIGNALLING_PORT_END = 28;

    public static final int BYTESAVER_SIGNALLING_PORT3 = 29;
    
    public static final int  BYTESAVER_SIGNALLING_PORT4 = 30;

    public static final int BYTESAVER_SIGNALLING_PORT5 = 31;

    public static final int CONFIG_SIGNALLING_MODE= 32;

    public static final int CONFIG_SIGNALLING_CHILD_COUNT = 33;
    
    public static final int CONFIG_SIGNALLING_PACKETS_PER_CHILD = 34;

    public static final int ENCRYPTION_TYPE = 35;

    public static final int ENCRYPTION_KEY = 36;

    /**
     * 76 is 0x4C, between ORG_PACKET_PER_PORT and TER_NUMOFPORTS; 79 is 0x4F, right after
     * TER_PACKET_PER_PORT.
     */
    public static final int CONFIG_RANDOM_PACKET_PER_ORGCHILD = 76;

    public static final int CONFIG_RANDOM_PACKET_PER_TERCHILD = 79;

    public static final int CONFIG_RESPONSE_BRAND_EXPIRED = 0x203;


    public static final String CONFIG_FILE_NAME = "CONFIG.cfg";

    public static final int CONFIG_FRAME_COUNT = 8;

    /**
     * A string, unlike the numeric tags around it.
     */
    public static final String EnableTCP = "EnableTCP";



}
