/*
 * Parses decrypted provisioning and balance responses made of type-length-value attributes, keeps
 * the values in fields of this object (a few are static), and passes them to the native tunnel
 * through SettingsTunnel and to the UI as messages on MainActivity.handler_. processInformation
 * dispatches on the message type. For a configuration response it collects up to ten signalling
 * sets, each closed by its priority attribute, plus media and RTP options. It then sends the RTP
 * settings, lets checkSettings pick the signalling set that matches values saved in shared
 * preferences, and has setSettingsAgain fill defaults for that set and apply it.
 * processBalanceInformation handles the separate balance reply and stores its text in a static
 * field.
 */
package com.pritelor.provisioning;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pritelor.TpSmart.MainActivity;
import com.pritelor.TpSmart.SettingsActivity;

import org.pjsip.pjsua2.SettingsTunnel;

/**
 * One instance holds a whole provisioning result. k, ctr and the per-set arrays keep their
 * contents across calls on the same instance, so a second configuration response on the same
 * object adds sets after the ones already stored instead of starting again at slot zero.
 */
public class IncomingInformation {
    /**
     * Media child counts and packets per port for the originating and terminating sides. They are
     * filled from the ORG_ and TER_ attributes and passed as they are to
     * SettingsTunnel.sendGlobalSettings.
     */
    int orgPacketPerPort,orgMediaChildCount,orgPacketPerPortSignal,orgSignalCallMode;
    int randomPacketPerOrgChild,randomPacketPerTerChild;
    int terPacketPerPort,terMediaChildCount,terPacketPerPortSignal,terSignalChildCount,terSignalCallMode,terCallMode;
    /**
     * Packet layout options for RTP. seq_pos and seq_inc start at 1, which lies inside their
     * checked ranges of 1–4 and 1–3, so a response that leaves these attributes out still sends
     * values that pass those checks.
     */
    int payload_random=0,payload_jumble=0,seq_pos=1,seq_inc=1;
    int org_jitter_buffer;
    int org_send_packet_multiplier,ter_send_packet_multiplier;
    int org_payload_frame_count,ter_payload_frame_count;
    /**
     * call_mode selects the media transport values in the CALL_MODE branch. diff_ip is passed as
     * the last argument of sendModesSettings.
     */
    int call_mode,diff_ip=0;
    /**
     * Values from an error-details response; only the handler message posted beside them is acted
     * on in this class.
     */
    int err_inv_opcode,err_inv_client,err_inv_act;
    /**
     * These four are static, so the balance server address, port, protocol and the latest balance
     * text are shared by every instance and can be read without holding one.
     */
    public static String balance_ip;
    public static int bs_bal_server_port;
    public static String balance;
    public static int balanceProtocol;
    int bs_sig_ena_flag;
    static int counter=0;
    /**
     * Set to true when a signalling or terminating-call attribute fails its check; while it is
     * true, LOAD_SCREEN and START_APPLICATION are not posted. It is static and this class only
     * ever sets it to true, so once set it also holds for later calls and other instances.
     */
    static boolean stopProcess;
    /**
     * Index of the signalling set that setSettingsAgain applies next. processInformation
     * overwrites it with checkSettings' result before the first apply.
     */
    public int ctr=0;
    /**
     * The per-set arrays declared from here on have ten slots. Parsing writes slot k, and applying
     * reads slot ctr. Attributes for which isSignallingAttribute is true are skipped once k
     * reaches the array length, so no slot past the end is written.
     */
    public int tp_mode[] = new int[10] ;
    public String bss_ip[] = new String[10];
    public int bs_sig_port_start []=new int[10];
    public int bs_sig_port_end []=new int[10];
    public int bs_sig_port3 []= new int[10];
    public int bs_sig_port4 []=new int[10];
    public int bs_sig_port5 []=new int[10];
    public int enc_type []=new int[10];
    public String enc_key []=new String[10];
    public int bs_sig_app_mode [] = new int[10];
    // number of signalling sets received so far
    public int k;
    /**
     * A value of 1 makes setSettingsAgain hand the start and end ports over as a range; any other
     * value, including the default 0, hands all five ports over one by one.
     */
    public int bs_sig_range [] = new int[10];
    int bs_sig_enc;
    /**
     * Defaults to 1 when the response has no RTP_ENCRYPTION_ENABLED attribute; it is passed to
     * sendModesSettings.
     */
    int rtp_enc_enabled=1;
    int transportType_media,transportMode_media;
    int bs_med_rtp_sin_send_single_rec;
    int rtp_application_proto;
    /**
     * Defaults to 1 and is overwritten by CONFIG_SILENCE_SUPPRESSION in either the configuration
     * or the switch-details response.
     */
    int silenceSuppression=1;
    public int signallingChildCount [] = new int [10];
    public int signallingPacketsPerChild [] = new int [10];
    public int signallingMode [] = new int [10];
    int bs_sig_priority [] = new int [10];
    public int switch_port;
    String configProvIp;
    public String brandName,header,footer;
    /**
     * Default IVR value. It is written to the preference pref_key_ivr after every handled message
     * type, so it is stored even when the response does not carry CONFIG_IVR.
     */
    String ivr = "101";
    /**
     * Default encoder ptime of 40. ENCODING_PTIME overwrites it directly, while CONFIG_FRAME_COUNT
     * sets it to frames × 20.
     */
    int encodingPtime=40;
    /**
     * Static flag: true once a configuration response is parsed, false once a switch-details
     * response is parsed.
     */
    public static boolean isBsEnabled=false;
    /**
     * Default tunnel version 3. It is also used when CONFIG_TUNNEL_VERSION carries -1.
     */
    int tunnelVersion=3;
    /**
     * Per-set registration and dummy-packet options, read as attributes 38 to 44. setSettingsAgain
     * replaces out-of-range values with defaults and writes them back into these arrays.
     */
    public int [] portSelection = new int [10];
    public int [] perPortRegCount = new int [10];
    public int [] regInterval = new int [10];
    public int [] dummyPacketFlag = new int [10];
    public int [] dummyInterval = new int [10];
    public int [] dummyPacketLengthStart = new int [10];
    public int [] dummyPacketLengthEnd = new int [10];
    int frameCount;
    int rtpEncryption=0;
    int[][] portsSend;


    int bs_med_rtp_enc;
    int bs_med_rtp_ran_payload;

    int pay_enc;
    String pay_enc_key;
    int pac_enc;
    String pac_enc_key;
    int rtp_header;
    String rtp_header_key;
    int rtp_header_max_len;
    int rtp_footer;
    String rtp_footer_key;
    int rtp_footer_max_len;

    /**
     * Helper used for every two-byte read from the buffer, both attribute headers and numeric
     * values.
     */
    PacketStructure packet_structure = new PacketStructure();


    /**
     * arraySize is used only by the decrypt call. The attribute parse is bounded by messageLength
     * and bytesArray.length, so a buffer with unused bytes past arraySize is still read by its own
     * length field.
     */
    public void processInformation(byte[] bytesArray, int arraySize) {
        // Saves Transport_Type.ipNumber minus one, wrapping below zero to 6. For example, ipNumber
        // 3 stores 2 and ipNumber 0 stores 6. This happens before decryption, so even a packet
        // that cannot be decoded updates shIpNum.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv).edit();
        int num = Transport_Type.ipNumber;
        num--;
        if (num < 0) {
            num = 6;
        }
        editor.putInt("shIpNum", num);
        editor.commit();
        Log.d("ng", "ipNumber at storing" + Transport_Type.ipNumber);
        Log.d("ng", "Provisioning Infocessing---");
        // A result of zero or less ends the call before any header is read, and no field or
        // setting is changed.
        int error = ContinuousEncryption.decrypt(bytesArray, arraySize);
        if (error <= 0) {
            Log.d("ng", "Not decoded");
            return;
        }
        Log.d("ng", "Provisioning Information Processing---");

        // The first two bytes give the message type and the next two give the message length. Both
        // are read from the buffer after decrypt has run over it.
        int messageType = packet_structure.twoByteToInt(bytesArray, 0);
        int messageLength = packet_structure.twoByteToInt(bytesArray, 2);
        Log.d("ng", "Provisioning Response Message Length received: " + messageLength);

        // Attribute parsing starts just past the header. Because i is compared with messageLength,
        // the length counts bytes from the start of the buffer, header included.
        int i = PacketStructure.MINIMUM_PACKET_LENGTH;

        // A message no longer than the header skips everything below. No settings are sent and no
        // preference other than shIpNum is written.
        if (messageLength <= PacketStructure.MINIMUM_PACKET_LENGTH) {
            Log.d("ng", "Provisioning Response Packet Length:4. Ignoring Packet");
        } else {

            // each attribute: 2-byte type, 2-byte length, then the value
            switch (messageType) {

                // isBsEnabled is set before any attribute is read, so it becomes true even if the
                // attribute loop stops early.
                case ConfigurationConstants.CONFIGURATION_RESPONSE_ID:
                    isBsEnabled = true;
                    Log.d("ng", "Provisioning Response id:CONFIGURATION_RESPONSE_ID");
                    while (i < messageLength ) {

                        // At least four bytes must remain for the type and length of the next
                        // attribute. If fewer remain, the loop ends and the values already parsed
                        // are kept.
                        if (i > bytesArray.length - 4) {
                            break;
                        }
                        int attribute_type = packet_structure.twoByteToInt(bytesArray, i);
                        i = i + 2;
                        int attribute_len = packet_structure.twoByteToInt(bytesArray, i);
                        i = i + 2;
                        // tempI keeps the start of the value, because i is moved past the value
                        // before the switch. Every case therefore reads from tempI.
                        int tempI = i;
                        // If the declared length would run past the buffer, the loop ends here and
                        // nothing further is read. Attributes parsed before this point keep their
                        // values.
                        if (!fitsAttribute(bytesArray, tempI, attribute_len)) {
                            break;
                        }
                        // i moves on by the declared length whatever the type is. A type with no
                        // case is skipped silently, and so are the signalling types skipped just
                        // below.
                        i = i + attribute_len;

                        // Once all ten set slots are filled, further signalling attributes are
                        // dropped. Global attributes such as call mode or RTP options are still
                        // parsed. Because BYTESAVER_SIGNALLING_PRIORITY is also dropped then, k
                        // never rises above ten.
                        if (k >= bss_ip.length && isSignallingAttribute(attribute_type)) {
                            continue;
                        }

                        switch (attribute_type) {

                            // Decoded with the platform default charset over exactly attribute_len
                            // bytes and stored in the static field, so it replaces any earlier
                            // balance address.
                            case ConfigurationConstants.BYTESAVER_BALANCE_SERVER_IP:
                                balance_ip = new String(bytesArray, tempI, attribute_len);
                                Log.d("ng", "BYTESAVER_BALANCE_SERVER_IP is" + balance_ip);
                                if (balance_ip == null) {
                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.BALANCE_ERROR);
                                    m.sendToTarget();
                                }
                                break;

                            case ConfigurationConstants.BYTESAVER_BALANCE_SERVER_PORT:
                                // An out-of-range port is still stored; only BALANCE_ERROR is
                                // posted. stopProcess is not set, so the application can still
                                // start.
                                bs_bal_server_port = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "BYTESAVER_BALANCE_SERVER_PORT is " + bs_bal_server_port);
                                if (bs_bal_server_port < 1 || bs_bal_server_port > 65535) {

                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.BALANCE_ERROR);
                                    m.sendToTarget();
                                }
                                break;
                            case ConfigurationConstants.BALANCE_PROTOCOL:
                                // An accepted protocol is 1 to 4. Any other value is kept but
                                // posts BALANCE_ERROR.
                                balanceProtocol = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "BALANCE_PROTOCOL is " + balanceProtocol);
                                if (balanceProtocol < 1 || balanceProtocol > 4) {

                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.BALANCE_ERROR);
                                    m.sendToTarget();
                                }
                                break;
                            case ConfigurationConstants.CONFIG_SILENCE_SUPPRESSION:
                                silenceSuppression = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","CONFIG_SILENCE_SUPPRESSION is "+silenceSuppression);
                                break;
                            case ConfigurationConstants.CONFIG_IVR:

                                ivr = new String(bytesArray, tempI, attribute_len);
                                Log.d("ng", "CONFIG_IVR: " + ivr);
                                break;

                            // The priority attribute closes the current set: it is stored in slot
                            // k, and then k moves on. For example, IP, ports and modes for the
                            // first set fill slot 0, its priority makes k 1, and the next
                            // attributes fill slot 1. Attributes that belong to a set must
                            // therefore come before its priority.
                            case ConfigurationConstants.BYTESAVER_SIGNALLING_PRIORITY:
                                bs_sig_priority[k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "BYTESAVER_SIGNALLING_PRIORITY is " + bs_sig_priority[k]);
                                k++;
                                counter = 0;
                                break;
                            case ConfigurationConstants.BYTESAVER_SIGNALLING_TRANSPORT_MODE:
                                // Accepted transport modes are 1 and 2. Any other value is stored
                                // but sets stopProcess and posts PROVISIONING_INCORRECT, which
                                // blocks the start messages.
                                tp_mode[k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "BYTESAVER_SIGNALLING_TRANSPORT_MODE is " + tp_mode[k]);
                                if (tp_mode[k] < 1 || tp_mode[k] > 2) {
                                    stopProcess = true;
                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_INCORRECT);
                                    m.sendToTarget();
                                }
                                break;


                            case ConfigurationConstants.BYTESAVER_SIGNALLING_APPLICATION_MODE:
                                bs_sig_app_mode[k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "BYTESAVER_SIGNALLING_APPLICATION_MODE is " + bs_sig_app_mode[k]);
                                break;

                            case ConfigurationConstants.BYTESAVER_SIGNALLING_IP:
                                // The signalling IP of set k. checkSettings compares it, ignoring
                                // case, with the preference nameKey, and sendModesSettings
                                // receives it for the chosen set.
                                bss_ip[k] = new String(bytesArray, tempI, attribute_len);
                                Log.d("ng", "BYTESAVER_SIGNALLING_IP is " + bss_ip[k]);
                                if (bss_ip[k] == null) {
                                    stopProcess = true;
                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_INCORRECT);
                                    m.sendToTarget();
                                }
                                break;


                            case ConfigurationConstants.BYTESAVER_SIGNALLING_RANGEFLAG:
                                // Read by setSettingsAgain for the set at ctr to choose between a
                                // port range and single ports.
                                bs_sig_range[k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","BYTESAVER_SIGNALLING_RANGEFLAG is "+bs_sig_range[k]);
                                break;

                            case ConfigurationConstants.BYTESAVER_SIGNALLING_PORT_START:
                                // Each of the five signalling ports must be in 1..65535. A failing
                                // value is stored but sets stopProcess and posts
                                // PROVISIONING_INCORRECT. Zero also fails here, although
                                // setSettingsAgain can later fill a zero start or end from the
                                // other one.
                                bs_sig_port_start[k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "BYTESAVER_SIGNALLING_PORT_START is " + bs_sig_port_start[k]);
                                if (bs_sig_port_start[k] < 1 || bs_sig_port_start[k] > 65535) {
                                    stopProcess = true;

                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_INCORRECT);
                                    m.sendToTarget();
                                }
                                break;


                            case ConfigurationConstants.BYTESAVER_SIGNALLING_PORT_END:
                                bs_sig_port_end[k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "BYTESAVER_SIGNALLING_PORT_END is " + bs_sig_port_end[k]);
                                if (bs_sig_port_end[k] < 1 || bs_sig_port_end[k] > 65535) {
                                    stopProcess = true;

                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_INCORRECT);
                                    m.sendToTarget();
                                }
                                break;


                            case ConfigurationConstants.BYTESAVER_SIGNALLING_PORT3:
                                bs_sig_port3[k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "BYTESAVER_SIGNALLING_PORT3 is " + bs_sig_port3[k]);
                                if (bs_sig_port3[k] < 1 || bs_sig_port3[k] > 65535) {
                                    stopProcess = true;

                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_INCORRECT);
                                    m.sendToTarget();
                                }
                                break;


                            case ConfigurationConstants.BYTESAVER_SIGNALLING_PORT4:
                                bs_sig_port4[k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "BYTESAVER_SIGNALLING_PORT4 is " + bs_sig_port4[k]);
                                if (bs_sig_port4[k] < 1 || bs_sig_port4[k] > 65535) {
                                    stopProcess = true;

                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_INCORRECT);
                                    m.sendToTarget();
                                }
                                break;


                            case ConfigurationConstants.BYTESAVER_SIGNALLING_PORT5:
                                bs_sig_port5[k] = packet_structure.twoByteToInt(bytesArray, tempI);

                                Log.d("ng", "BYTESAVER_SIGNALLING_PORT5 is " + bs_sig_port5[k]);

                                if (bs_sig_port5[k] < 1 || bs_sig_port5[k] > 65535) {
                                    stopProcess = true;

                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_INCORRECT);
                                    m.sendToTarget();
                                }
                                break;


                            case ConfigurationConstants.CONFIG_SIGNALLING_MODE:

                                // Mode 18 with a child count of 0 is changed to 64 children in
                                // setSettingsAgain.
                                signallingMode[k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "CONFIG_SIGNALLING_MODE is " + signallingMode[k]);
                                break;

                            case ConfigurationConstants.CONFIG_SIGNALLING_CHILD_COUNT:
                                // A child count of 0 is left as it is by setSettingsAgain unless
                                // the set's signalling mode is 18.
                                signallingChildCount[k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","CONFIG_SIGNALLING_CHILD_COUNT is "+signallingChildCount[k]);
                                break;
                            case ConfigurationConstants.CONFIG_SIGNALLING_PACKETS_PER_CHILD:
                                // A value of zero or less is raised to 1 in setSettingsAgain
                                // before it is sent.
                                signallingPacketsPerChild[k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","CONFIG_SIGNALLING_PACKETS_PER_CHILD is "+signallingPacketsPerChild[k]);
                                break;






                            case ConfigurationConstants.ENCRYPTION_TYPE:
                                // Encryption type and key of set k. checkSettings compares both
                                // with the stored preferences, and a set whose key was never sent
                                // matches any stored key.
                                enc_type[k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "ENCRYPTION_TYPE is " + enc_type[k]);
                                break;

                            case ConfigurationConstants.ENCRYPTION_KEY:

                                enc_key[k] = new String(bytesArray, tempI, attribute_len);
                                Log.d("ng", "ENCRYPTION_KEY is " + enc_key[k]);

                                break;




                            case ConfigurationConstants.CONFIG_TUNNEL_VERSION:
                                // A value of -1 falls back to the default 3. Every other value is
                                // kept and sent through set_tunnel_version by setSettingsAgain.
                                tunnelVersion = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","CONFIG_TUNNEL_VERSION is "+tunnelVersion);

                                if(tunnelVersion==-1)
                                {
                                    tunnelVersion=3;
                                }

                                break;

                            // Attributes 38 to 44 are matched by number and are also inside the
                            // range that isSignallingAttribute skips once ten sets are held.
                            case 38:
                                perPortRegCount [k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","CONFIG_PPRC is "+perPortRegCount [k]);
                                break;

                            case 39:
                                regInterval [k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","CONFIG_REG_INTERVAL is "+regInterval [k]);
                                break;

                            case 40:
                                portSelection [k] = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","CONFIG_PORT_SELECTION is "+portSelection [k]);
                                break;



                            case ConfigurationConstants.CONFIG_PROVISIONING_STRING:
                                // The provisioning string is kept in configProvIp and also saved
                                // through FileManager.storeData right away, while the loop is
                                // still running.
                                configProvIp = new String(bytesArray,tempI,attribute_len);
                                Log.d("ng","CONFIG_PROVISIONING_STRING is "+configProvIp);

                                FileManager fm=new FileManager(MainActivity.conProv);
                                fm.storeData(configProvIp);

                                break;


                            case ConfigurationConstants.BRAND_NAME:
                                brandName = new String(bytesArray,tempI,attribute_len);
                                Log.d("ng","BRAND_NAME is "+brandName);
                                break;

                            case ConfigurationConstants.HEADER:
                                header = new String(bytesArray,tempI,attribute_len);
                                Log.d("ng","HEADER is "+header);
                                break;
                            case ConfigurationConstants.FOOTER:
                                footer = new String(bytesArray,tempI,attribute_len);
                                Log.d("ng","FOOTER is "+footer);
                                break;


                            case ConfigurationConstants.ENCODING_PTIME:
                                encodingPtime = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "ENCODING_PTIME is " + encodingPtime);
                                break;


                            case ConfigurationConstants.CALL_MODE:
                                // Each known call mode sets the three media values. For example,
                                // CALLMODE_UDP_SR_MS gives transport type 2, mode 6 and protocol
                                // 0. They are read later by sendModesSettings.
                                call_mode = packet_structure.twoByteToInt(bytesArray, tempI);
                                if (call_mode == ConfigurationConstants.CALLMODE_UDP_SRS) {
                                    transportType_media = 2;
                                    transportMode_media = 1;
                                    rtp_application_proto = 0;
                                    Log.d("ng", "Test CALL_MODE is " + call_mode);

                                } else if (call_mode == ConfigurationConstants.CALLMODE_UDP_SR_SS)
                                {
                                    transportType_media = 2;
                                    transportMode_media = 0;
                                    rtp_application_proto = 0;
                                    Log.d("ng", "Test CALL_MODE is " + call_mode);

                                } else if (call_mode == ConfigurationConstants.CALLMODE_UDP_SR_MS)
                                {
                                    transportType_media = 2;
                                    transportMode_media = 6;
                                    rtp_application_proto = 0;
                                    Log.d("ng", "Test CALL_MODE is " + call_mode);
                                } else if (call_mode == ConfigurationConstants.CALLMODE_UDP_MR_SS)
                                {
                                    transportType_media = 2;
                                    transportMode_media = 4;
                                    rtp_application_proto = 0;
                                    Log.d("ng", "Test CALL_MODE is " + call_mode);
                                } else if (call_mode == ConfigurationConstants.CALLMODE_UDP_MR_MS)
                                {
                                    transportType_media = 2;
                                    transportMode_media = 2;
                                    rtp_application_proto = 0;
                                    Log.d("ng", "Test CALL_MODE is " + call_mode);
                                } else if (call_mode == ConfigurationConstants.CALLMODE_UDP_MRS)
                                {
                                    transportType_media = 2;
                                    transportMode_media = 3;
                                    rtp_application_proto = 0;
                                    Log.d("ng", "Test CALL_MODE is " + call_mode);

                                } else if (call_mode == ConfigurationConstants.CALLMODE_UDP_SRS_DU)
                                {
                                    transportType_media = 2;
                                    transportMode_media = 18;
                                    rtp_application_proto = 0;
                                    Log.d("ng", "Test CALL_MODE is " + call_mode);

                                } else if (call_mode == 22)
                                {
                                    transportType_media = 1;
                                    transportMode_media = 22;
                                    rtp_application_proto = 1;
                                    Log.d("ng", "Test CALL_MODE is " + call_mode);

                                } else {
                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_RTP_INCORRECT);
                                    m.sendToTarget();
                                }

                                Log.d("ng", "CALL_MODE is " + call_mode);

                                break;

                            case ConfigurationConstants.TER_CALL_MODE:
                                terCallMode = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "TER_CALL_MODE is " + terCallMode);
                                // Since && binds tighter than ||, the accepted values are 11 to 18
                                // and 22. For example, 20 fails because it is above 18 and not 22,
                                // while 22 passes.
                                if (terCallMode < 11 || terCallMode > 18 && terCallMode != 22) {
                                    stopProcess = true;

                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_INCORRECT);
                                    m.sendToTarget();
                                }
                                break;

                            case ConfigurationConstants.RTP_ENCRYPTION_ENABLED:
                                // Passed to sendModesSettings for every set. It defaults to 1 if
                                // the attribute is absent.
                                rtp_enc_enabled = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","RTP_ENCRYPTION_ENABLED is "+rtp_enc_enabled);
                                break;

                            case ConfigurationConstants.PAYLOAD_ENCRYPTION:
                                // The RTP checks that follow only post PROVISIONING_RTP_INCORRECT
                                // and keep the value. They never set stopProcess, so a bad RTP
                                // option does not stop the application from starting.
                                pay_enc=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","PAYLOAD_ENCRYPTION is "+pay_enc);

                                if(pay_enc<0 || pay_enc>3)
                                    Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_RTP_INCORRECT).sendToTarget();

                                break;


                            case ConfigurationConstants.PAYLOAD_ENCRYPTION_KEY:
                                pay_enc_key=  new String(bytesArray, tempI,attribute_len);
                                Log.d("ng","PAYLOAD_ENCRYPTION_KEY is "+pay_enc_key);

                                if(pay_enc_key==null)
                                    Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_RTP_INCORRECT).sendToTarget();

                                break;

                            case ConfigurationConstants.RTP_HEADER:
                                // Header mode 0 to 2. After parsing, mode 1 sends the key's own
                                // length and mode 2 sends rtp_header_max_len as the header length.
                                rtp_header=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","RTP_HEADER is "+rtp_header);

                                if(rtp_header<0 || rtp_header>2)
                                    Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_RTP_INCORRECT).sendToTarget();

                                break;

                            case ConfigurationConstants.RTP_HEADER_KEY:
                                rtp_header_key=  new String(bytesArray, tempI,attribute_len);
                                Log.d("ng","RTP_HEADER_KEY is "+rtp_header_key);

                                if(rtp_header_key==null)
                                    Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_RTP_INCORRECT).sendToTarget();

                                break;

                            case ConfigurationConstants.RTP_HEADER_MAX_LEN:
                                // Accepted maximum lengths are 0 to 128. In header mode 2 this
                                // value becomes the length sent with the header key.
                                rtp_header_max_len=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","RTP_HEADER_MAX_LEN is "+rtp_header_max_len);

                                if(rtp_header_max_len<0 || rtp_header_max_len>128)
                                    Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_RTP_INCORRECT).sendToTarget();

                                break;

                            case ConfigurationConstants.RTP_FOOTER:
                                // Works like RTP_HEADER: footer mode 1 sends the key length, and
                                // mode 2 sends rtp_footer_max_len.
                                rtp_footer=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","RTP_FOOTER is "+rtp_footer);

                                if(rtp_footer<0 || rtp_footer>2)
                                    Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_RTP_INCORRECT).sendToTarget();

                                break;

                            case ConfigurationConstants.RTP_FOOTER_KEY:
                                rtp_footer_key=  new String(bytesArray, tempI,attribute_len);
                                Log.d("ng","RTP_FOOTER_KEY is "+rtp_footer_key);

                                if(rtp_footer_key==null)
                                    Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_RTP_INCORRECT).sendToTarget();

                                break;

                            case ConfigurationConstants.RTP_FOOTER_MAX_LEN:
                                rtp_footer_max_len=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","RTP_FOOTER_MAX_LEN is "+rtp_footer_max_len);

                                if(rtp_footer_max_len<0 || rtp_footer_max_len>128)
                                    Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_RTP_INCORRECT).sendToTarget();

                                break;

                            case ConfigurationConstants.PACKET_ENCRYPTION:
                                pac_enc=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","PACKET_ENCRYPTION is "+pac_enc);

                                if(pac_enc<0 || pac_enc>3)
                                    Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_RTP_INCORRECT).sendToTarget();

                                break;

                            case ConfigurationConstants.PACKET_ENCRYPTION_KEY:
                                pac_enc_key=  new String(bytesArray, tempI,attribute_len);
                                Log.d("ng","PACKET_ENCRYPTION_KEY is "+pac_enc_key);

                                if(pac_enc_key==null)
                                    Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_RTP_INCORRECT).sendToTarget();

                                break;
                            case ConfigurationConstants.SEQUENCE_POSITION:
                                // Accepted positions are 1 to 4, and accepted increments, checked
                                // below, are 1 to 3.
                                seq_pos=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","SEQUENCE_POSITION is "+seq_pos);

                                if(seq_pos<1 || seq_pos>4)
                                    Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_RTP_INCORRECT).sendToTarget();

                                break;

                            case ConfigurationConstants.SEQUENCE_INCREMENT:
                                seq_inc=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","SEQUENCE_INCREMENT is "+seq_inc);

                                if(seq_inc<1 || seq_inc>3)
                                    Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_RTP_INCORRECT).sendToTarget();

                                break;

                            case ConfigurationConstants.PAYLOAD_JUMBLE:
                                payload_jumble=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","PAYLOAD_JUMBLE is "+payload_jumble);

                                if(payload_jumble<0 || payload_jumble>3)
                                    Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_RTP_INCORRECT).sendToTarget();

                                break;

                            case ConfigurationConstants.PAYLOAD_RANDOM:
                                // payload_random has no range check and goes straight into
                                // sendRTPSettings.
                                payload_random=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","PAYLOAD_RANDOM is "+payload_random);
                                break;



                            case ConfigurationConstants.DIFF_IP_FOR_SEND_RECV:
                                // diff_ip has no range check and is passed as the last argument of
                                // sendModesSettings.
                                diff_ip=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","DIFF_IP_FOR_SEND_RECV is "+diff_ip);
                                break;


                            case ConfigurationConstants.BYTESAVER_MEDIA_RTP_SINGLE_SEND_SINGLE_RECEIVE:
                                bs_med_rtp_sin_send_single_rec=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","BYTESAVER_MEDIA_RTP_SINGLE_SEND_SINGLE_RECEIVE is "+bs_med_rtp_sin_send_single_rec);
                                break;



                            case ConfigurationConstants.ORG_PAYLOAD_FRAME_COUNT:
                                // The frame counts, send multipliers and jitter buffer below are
                                // collected only to be passed to sendRTPSettings after parsing.
                                org_payload_frame_count=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","ORG_PAYLOAD_FRAME_COUNT is "+org_payload_frame_count);
                                break;
                            case ConfigurationConstants.ORG_SEND_PACKET_MULTIPLIER:
                                org_send_packet_multiplier=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","ORG_SEND_PACKET_MULTIPLIER is "+org_send_packet_multiplier);
                                break;
                            case ConfigurationConstants.TER_PAYLOAD_FRAME_COUNT:
                                ter_payload_frame_count=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","TER_PAYLOAD_FRAME_COUNT is "+ter_payload_frame_count);
                                break;
                            case ConfigurationConstants.TER_SEND_PACKET_MULTIPLIER:
                                ter_send_packet_multiplier=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","TER_SEND_PACKET_MULTIPLIER is "+ter_send_packet_multiplier);
                                break;
                            case ConfigurationConstants.ORG_JITTER_BUFFER:
                                org_jitter_buffer=packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","ORG_JITTER_BUFFER is "+org_jitter_buffer);
                                break;

                            case ConfigurationConstants.ORG_NUMOFPORTS:
                                // ORG_NUMOFPORTS fills orgMediaChildCount, and TER_NUMOFPORTS
                                // below fills terMediaChildCount. Both go to sendGlobalSettings.
                                orgMediaChildCount = packet_structure.twoByteToInt(bytesArray,tempI);
                                Log.d("ng","ORG_NUMOFPORTS is "+orgMediaChildCount);
                                break;
                            case ConfigurationConstants.ORG_PACKET_PER_PORT:
                                orgPacketPerPort = packet_structure.twoByteToInt(bytesArray,tempI);
                                Log.d("ng","ORG_PACKET_PER_PORT is "+orgPacketPerPort);
                                break;
                            case ConfigurationConstants.CONFIG_RANDOM_PACKET_PER_ORGCHILD:
                                // The random packet counts per child are stored but not passed to
                                // any call made in this class.
                                randomPacketPerOrgChild = packet_structure.twoByteToInt(bytesArray,tempI);
                                Log.d("ng","CONFIG_RANDOM_PACKET_PER_ORGCHILD is "+randomPacketPerOrgChild);
                                break;

                            case ConfigurationConstants.TER_NUMOFPORTS:
                                terMediaChildCount = packet_structure.twoByteToInt(bytesArray,tempI);
                                Log.d("ng","TER_NUMOFPORTS is "+terMediaChildCount);
                                break;
                            case ConfigurationConstants.TER_PACKET_PER_PORT:
                                terPacketPerPort = packet_structure.twoByteToInt(bytesArray,tempI);
                                Log.d("ng","TER_PACKET_PER_PORT is "+terPacketPerPort);
                                break;
                            case ConfigurationConstants.CONFIG_RANDOM_PACKET_PER_TERCHILD:
                                randomPacketPerTerChild = packet_structure.twoByteToInt(bytesArray,tempI);
                                Log.d("ng","CONFIG_RANDOM_PACKET_PER_TERCHILD is "+randomPacketPerTerChild);
                                break;


                            case 41:
                                // The dummy-packet options of set k are used by setSettingsAgain
                                // only when this flag is 1.
                                dummyPacketFlag [k]= packet_structure.twoByteToInt(bytesArray,tempI);
                                Log.d("ng","CONFIG_DUMMY_PACKET is "+dummyPacketFlag [k]);
                                break;
                            case 42:
                                dummyInterval [k]= packet_structure.twoByteToInt(bytesArray,tempI);
                                Log.d("ng","CONFIG_DUMMY_PACKET_INTERVAL is "+dummyInterval [k]);
                                break;
                            case 43:
                                dummyPacketLengthStart [k]= packet_structure.twoByteToInt(bytesArray,tempI);
                                Log.d("ng","CONFIG_DUMMY_PACKET_START is "+dummyPacketLengthStart [k]);
                                break;
                            case 44:
                                dummyPacketLengthEnd [k]= packet_structure.twoByteToInt(bytesArray,tempI);
                                Log.d("ng","CONFIG_DUMMY_PACKET_END is "+dummyPacketLengthEnd [k]);
                                break;

                        }


                    }
                    break;


                case ConfigurationConstants.CONFIGURATION_RESPONSE_ID_SWITCH_DETAILS:
                    // A switch-details response turns isBsEnabled off and does not close any
                    // signalling set, since it has no priority attribute and k is not changed.
                    isBsEnabled=false;
                    Log.d("ng","Provisioning Response id:CONFIGURATION_RESPONSE_ID_SWITCH_DETAILS");
                    while (i < messageLength ) {
                        if (i > bytesArray.length - 4) {
                            break;
                        }
                        int attributeType =  packet_structure.twoByteToInt(bytesArray, i);
                        Log.d("ng","Attribute Type is "+attributeType);
                        i = i + 2;
                        int attributeLen = packet_structure.twoByteToInt(bytesArray, i);
                        i = i + 2;

                        int tempI = i;
                        if (!fitsAttribute(bytesArray, tempI, attributeLen)) {
                            break;
                        }
                        i = i + attributeLen;
                        switch (attributeType) {

                            case ConfigurationConstants.SWITCH_IP:
                                // This loop does not skip by isSignallingAttribute, so the bound
                                // check here stops slot k from being written once ten sets are
                                // already held.
                                if (k < bss_ip.length) {
                                    bss_ip[k] = new String(bytesArray,tempI,attributeLen);
                                    Log.d("ng","SWITCH_IP: "+bss_ip[k]);
                                }
                                break;
                            case ConfigurationConstants.SWITCH_PORT:
                                switch_port = packet_structure.twoByteToInt(bytesArray,tempI);
                                Log.d("ng","SWITCH_PORT: "+switch_port);
                                break;

                            case ConfigurationConstants.BYTESAVER_BALANCE_SERVER_IP:
                                balance_ip = new String(bytesArray, tempI, attributeLen);
                                Log.d("ng", "BYTESAVER_BALANCE_SERVER_IP is" + balance_ip);
                                if (balance_ip == null) {
                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.BALANCE_ERROR);
                                    m.sendToTarget();
                                }
                                break;

                            case ConfigurationConstants.BYTESAVER_BALANCE_SERVER_PORT:
                                bs_bal_server_port = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "BYTESAVER_BALANCE_SERVER_PORT is " + bs_bal_server_port);
                                if (bs_bal_server_port < 1 || bs_bal_server_port > 65535) {

                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.BALANCE_ERROR);
                                    m.sendToTarget();
                                }
                                break;
                            case ConfigurationConstants.BALANCE_PROTOCOL:
                                balanceProtocol = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng", "BALANCE_PROTOCOL is " + balanceProtocol);
                                if (balanceProtocol < 1 || balanceProtocol > 4) {

                                    Message m = Message.obtain(MainActivity.handler_, MainActivity.BALANCE_ERROR);
                                    m.sendToTarget();
                                }
                                break;
                            case ConfigurationConstants.CONFIG_SILENCE_SUPPRESSION:
                                silenceSuppression = packet_structure.twoByteToInt(bytesArray, tempI);
                                Log.d("ng","CONFIG_SILENCE_SUPPRESSION is "+silenceSuppression);
                                break;
                            case ConfigurationConstants.CONFIG_IVR:
                                ivr = new String(bytesArray,tempI,attributeLen);
                                Log.d("ng", "ivr: " + ivr);
                                break;
                            case ConfigurationConstants.CONFIG_FRAME_COUNT:
                                frameCount = packet_structure.twoByteToInt(bytesArray, tempI);
                                // A frame count above zero sets the ptime to 20 per frame; for
                                // example, 3 frames give 60. Zero or a negative count leaves the
                                // earlier ptime unchanged.
                                if(frameCount>0) {
                                    encodingPtime = frameCount * 20;
                                }
                                Log.d("ng", "CONFIG_FRAME_COUNT is " + frameCount);
                                break;
                            case ConfigurationConstants.BRAND_NAME:
                                brandName = new String(bytesArray,tempI,attributeLen);
                                Log.d("ng","BRAND_NAME is "+brandName);
                                break;

                            case ConfigurationConstants.HEADER:
                                header = new String(bytesArray,tempI,attributeLen);
                                Log.d("ng","HEADER is "+header);
                                break;

                            case ConfigurationConstants.FOOTER:
                                footer = new String(bytesArray,tempI,attributeLen);
                                Log.d("ng","FOOTER is "+footer);
                                break;
                        }

                    }

                    // The start messages are posted here for switch details. The code after the
                    // switch then stores ptime and IVR and turns the native BS mode off.
                    if (!stopProcess) {
                        Message m = Message.obtain(MainActivity.handler_, MainActivity.LOAD_SCREEN);
                    m.sendToTarget();
                        Message m1 = Message.obtain(MainActivity.handler_, MainActivity.START_APPLICATION);
                    m1.sendToTarget();
                    }
                    break;

                case ConfigurationConstants.CONFIGURATION_RESPONSE_ID_ERROR_DETAILS:

                    Log.d("ng","Provisioning Response CONFIGURATION_RESPONSE_ID_ERROR_DETAILS");
                    while (i < messageLength ) {

                        if (i > bytesArray.length - 4) {
                            break;
                        }
                        int attribute_type = packet_structure.twoByteToInt(bytesArray, i);
                        Log.d("ng","Attribute Type is "+attribute_type);
                        i = i + 2;
                        int attribute_len = packet_structure.twoByteToInt(bytesArray, i);
                        i = i + 2;
                        int tempI = i;
                        if (!fitsAttribute(bytesArray, tempI, attribute_len)) {
                            break;
                        }
                        i = i + attribute_len;

                        switch (attribute_type) {

                            // Each error attribute posts its own message. An error response
                            // holding both attributes therefore posts INVALID_OPCODE and
                            // PROVISIONING_FAILED in the order they appear.
                            case ConfigurationConstants.ERROR_INVAILD_OPCODE:
                                err_inv_opcode = packet_structure.twoByteToInt(bytesArray,tempI);
                                Log.d("ng","ERROR_INVAILD_OPCODE is "+err_inv_opcode);
                                Message m1 = Message.obtain(MainActivity.handler_, MainActivity.INVALID_OPCODE);
                                m1.sendToTarget();
                                break;
                            case ConfigurationConstants.ERROR_INVALID_REQUEST:
                                err_inv_client = packet_structure.twoByteToInt(bytesArray,tempI);
                                Log.d("ng","ERROR_INVALID_REQUEST is "+err_inv_client);
                                Message m = Message.obtain(MainActivity.handler_, MainActivity.PROVISIONING_FAILED);
                                m.sendToTarget();
                                break;

                        }

                    }


                    break;

                case ConfigurationConstants.CONFIG_RESPONSE_BRAND_EXPIRED:

                    Log.d("jdoe","Provisioning Response CONFIG_RESPONSE_BRAND_EXPIRED");
                    // Only BRAND_NAME is taken from a brand-expired response, and other attribute
                    // types are passed over. After the switch only LOAD_SCREEN is posted.
                    while (i < messageLength ) {

                        if (i > bytesArray.length - 4) {
                            break;
                        }
                        int attribute_type = packet_structure.twoByteToInt(bytesArray, i);
                        Log.d("jdoe","Attribute Type is "+attribute_type);
                        i = i + 2;
                        int attribute_len = packet_structure.twoByteToInt(bytesArray, i);
                        i = i + 2;
                        int tempI = i;
                        if (!fitsAttribute(bytesArray, tempI, attribute_len)) {
                            break;
                        }
                        i = i + attribute_len;

                        switch (attribute_type) {
                            case ConfigurationConstants.BRAND_NAME:
                                brandName = new String(bytesArray,tempI,attribute_len);
                                Log.d("jdoe","BRAND_NAME is "+brandName);
                                break;
                        }

                    }



                    break;


                // An unknown message type returns at once, so neither ptime nor IVR is stored and
                // makeBsEnable is not called.
                default:
                    Log.d("ng", "Invalid Message Type");
                    return;

            }
            // Ptime and IVR are applied for every handled message type, including error and
            // brand-expired responses, using the defaults when the response did not carry them.
            SettingsTunnel.setEncoderPtime(encodingPtime);
            SharedPreferences.Editor ivrEditor = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv).edit();
            ivrEditor.putString("pref_key_ivr",ivr);
            ivrEditor.commit();
            // The remaining steps run only after a configuration response: RTP settings, BS on,
            // choice and apply of a signalling set, audio levels, and then the start messages.
            if(messageType==ConfigurationConstants.CONFIGURATION_RESPONSE_ID){
                int key_header_len=0,key_footer_len=0,key_packet_len = 0,keypayload_len = 0;
                // In header mode 1 the length sent is the key's char count, not attribute_len.
                // After default-charset decoding these differ when the key bytes are not
                // single-byte characters.
                if(rtp_header_key!=null && rtp_header==1){
                    key_header_len=rtp_header_key.length();
                }

                // In header mode 2 the length sent is rtp_header_max_len, whatever the key holds.
                // For example, a maximum of 64 sends 64.
                if(rtp_header==2){
                    for(int j=1;j<=rtp_header_max_len;j++)
                    {
                        rtp_header_key=""+rtp_header_key;
                    }
                    key_header_len=rtp_header_max_len;
                }
                // The footer length is chosen the same way as the header length above: key length
                // in mode 1, rtp_footer_max_len in mode 2, and 0 otherwise.
                if(rtp_footer_key!=null && rtp_footer==1){
                    key_footer_len=rtp_footer_key.length();
                }
                if(rtp_footer==2){
                    for(int j=1;j<=rtp_footer_max_len;j++)
                    {
                        rtp_footer_key=""+rtp_footer_key;
                    }
                    key_footer_len=rtp_footer_max_len;
                }

                // A missing packet or payload key is sent with length 0; otherwise its char count
                // is sent.
                if(pac_enc_key==null)
                {
                    key_packet_len=0;
                }else
                {
                    key_packet_len=pac_enc_key.length();
                }
                if(pay_enc_key==null)
                {
                    keypayload_len=0;
                }else
                {
                    keypayload_len=pay_enc_key.length();
                }


                // The argument order is fixed by sendRTPSettings. Each key is followed by the
                // length worked out above.
                SettingsTunnel.sendRTPSettings(payload_random,org_payload_frame_count,ter_payload_frame_count,payload_jumble,seq_pos,
                        seq_inc,pay_enc,rtp_header,rtp_footer,pac_enc,rtp_header_key,key_header_len,rtp_footer_key,key_footer_len,
                        pac_enc_key,key_packet_len,pay_enc_key,keypayload_len,org_send_packet_multiplier,ter_send_packet_multiplier,org_jitter_buffer);
                // BS mode is switched on only for a configuration response; switch-details and
                // error responses switch it off in the final else branch.
                SettingsTunnel.makeBsEnable(1);
                // Applies the saved signalling set first, or the first one when none matches; each
                // call moves ctr on by one.
                ctr = checkSettings();
                // setSettingsAgain receives this object and uses its ctr, so the set it applies is
                // the one chosen by checkSettings on the line above.
                setSettingsAgain(this);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv);
                // The microphone and speaker levels come from saved preferences through
                // SettingsActivity.getAudioLevel, not from the response.
                double loudMic = SettingsActivity.getAudioLevel(MainActivity.conProv,"pref_key_mic_level");
                double loudSpeak = SettingsActivity.getAudioLevel(MainActivity.conProv,"pref_key_speaker_level");

                SettingsTunnel.setLoudnessValue(loudMic, loudSpeak);


                // The debug preference, false by default, is sent as 1 or 0 to turn jitter
                // analysis on or off.
                boolean pref_key_enable_jitter_buffer_statistics = sharedPreferences.getBoolean("pref_key_debug", false);
                SettingsTunnel.setJitterAnalysis(pref_key_enable_jitter_buffer_statistics?1:0);

                // Suppressed when any signalling, port or terminating-call check failed in this or
                // an earlier call, because stopProcess stays set.
                if (!stopProcess) {
                    Message m = Message.obtain(MainActivity.handler_, MainActivity.LOAD_SCREEN);
                    m.sendToTarget();
                    Message m1 = Message.obtain(MainActivity.handler_, MainActivity.START_APPLICATION);
                    m1.sendToTarget();
                }
            }
            else if(messageType==ConfigurationConstants.CONFIG_RESPONSE_BRAND_EXPIRED)
            {
                // A brand-expired response shows the load screen but does not start the
                // application and does not change BS mode.
                Message m = Message.obtain(MainActivity.handler_, MainActivity.LOAD_SCREEN);
                m.sendToTarget();

            }

            else
            {
               // Reached for switch-details and error-details responses, since unknown types
               // returned earlier.
               SettingsTunnel.makeBsEnable(0);
            }

        }

    }

    /**
     * Checks that a value of len bytes fits from offset, and also that at least two bytes are
     * available, because the numeric cases read two bytes whatever the declared length. For
     * example, with 20 bytes and offset 16, lengths 1 to 4 pass while 5 fails. A negative length
     * also fails.
     */
    private static boolean fitsAttribute(byte[] bytes, int offset, int len) {
        return len >= 0 && offset <= bytes.length - Math.max(len, 2);
    }

    /**
     * Types 21 to 36 and 38 to 44 count as per-set attributes; 37 does not. These types are
     * dropped once ten sets are stored.
     */
    private static boolean isSignallingAttribute(int type) {
        return (type >= 21 && type <= 36) || (type >= 38 && type <= 44);
    }

    /**
     * Returns the index of the first received set whose values all equal the saved ones, or k when
     * none does. For example, with k = 3 and a match at set 1 it returns 1. With no match it
     * returns 3, and setSettingsAgain then wraps to set 0.
     */
    public int checkSettings()
    {

        // The defaults " " and 11 apply when a preference was never saved. A set matches them only
        // if it holds exactly those values.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.conProv);
        String ip = prefs.getString("nameKey", " ");
        String sig_enc_key = prefs.getString("enc_key", " ");
        int sig_port_start = prefs.getInt("bs_sig_port_start", 11);
        int sig_port_end = prefs.getInt("bs_sig_port_end", 11);
        int sig_port3 = prefs.getInt("bs_sig_port3", 11);
        int sig_port4 = prefs.getInt("bs_sig_port4", 11);
        int sig_port5 = prefs.getInt("bs_sig_port5", 11);
        int sig_enc_type = prefs.getInt("enc_type", 11);
        int sig_app_mode = prefs.getInt("bs_sig_app_mode", 11);
        int sig_signallingChildCount = prefs.getInt("signallingChildCount", 11);
        int sig_signallingPacketsPerChild = prefs.getInt("signallingPacketsPerChild", 11);
        int sig_signallingMode = prefs.getInt("signallingMode", 11);
        int sig_tp_mode = prefs.getInt("tp_mode",11);

        Log.d("ng","IP=  "+ ip+" sig_enc_key "+sig_enc_key+sig_port_start+"   "+sig_port_end+"   "+sig_port3+"   "+sig_port4+"   "+sig_port5+"   "+sig_enc_type+"   "+sig_app_mode+"   "+sig_signallingChildCount+"   "+sig_signallingPacketsPerChild+"   "+sig_signallingMode+"   "+sig_tp_mode);
        // index of the first signalling set matching the stored settings, or k if none matches
        int x;
        for (x = 0; x < k; x++) {
            // Every field must be equal; the IP and key are compared ignoring case. A set with no
            // encryption key matches any saved key, so only its other fields decide.
            if (((bss_ip[x].compareToIgnoreCase(ip) == 0)) && (enc_key[x] == null || (enc_key[x].compareToIgnoreCase(sig_enc_key)) == 0) && sig_port_start == bs_sig_port_start[x] && sig_port_end == bs_sig_port_end[x] && sig_port3 == bs_sig_port3[x] && sig_port4 == bs_sig_port4[x] && sig_port5 == bs_sig_port5[x] && sig_enc_type == enc_type[x] && sig_app_mode == bs_sig_app_mode[x] && sig_signallingChildCount == signallingChildCount[x] && sig_signallingPacketsPerChild == signallingPacketsPerChild[x] && sig_signallingMode == signallingMode[x] && sig_tp_mode == tp_mode[x]) {
                break;
            }
        }
        return x;
    }

    /**
     * Parses a balance reply the same way as processInformation: decrypt, a two-value header, then
     * attributes bounded by messageLength and fitsAttribute. It accepts only
     * CONFIGURATION_BALANCE.
     */
    public void processBalanceInformation(byte[] bytesArray, int arraySize) {

        int error = ContinuousEncryption.decrypt(bytesArray, arraySize);

        if (error <= 0) {
            Log.d("ng", "Not decoded");
            return;
        }

        int messageType = packet_structure.twoByteToInt(bytesArray, 0);
        int messageLength = packet_structure.twoByteToInt(bytesArray, 2);
        Log.d("ng", "Balance Response Message Length received: " + messageLength);


        int i = PacketStructure.MINIMUM_PACKET_LENGTH;


        if (messageLength <= PacketStructure.MINIMUM_PACKET_LENGTH) {
            Log.d("ng", "Balance Response Packet Length:4. Ignoring Packet");
        } else {

            if (messageType == ConfigurationConstants.CONFIGURATION_BALANCE) {
                Log.d("ng", "Balance Response CONFIGURATION_BALANCE");
                while (i < messageLength) {

                    if (i > bytesArray.length - 4) {
                        break;
                    }
                    int attribute_type = packet_structure.twoByteToInt(bytesArray, i);
                    i = i + 2;
                    int attribute_len = packet_structure.twoByteToInt(bytesArray, i);
                    i = i + 2;
                    int tempI = i;
                    if (!fitsAttribute(bytesArray, tempI, attribute_len)) {
                        break;
                    }
                    i = i + attribute_len;

                    switch (attribute_type) {

                        case ConfigurationConstants.BALANCE:
                            // The balance text goes into the static field and DISPLAY_STATUS is
                            // posted, so the handler can read it without this instance. A later
                            // BALANCE attribute replaces it and posts the message again.
                            balance = new String(bytesArray, tempI,attribute_len);
                            Log.d("ng", "PIN: " + balance);
                            if(balance!=null)
                            {
                                Message m = Message.obtain(MainActivity.handler_, MainActivity.DISPLAY_STATUS);
                                m.sendToTarget();
                            }

                            break;
                        // Any attribute type other than BALANCE ends the method at once, so
                        // attributes after it, including a later BALANCE, are not read.
                        default:
                            Log.d("ng", "Invalin PIN ATTRIBUTE: ");
                            return;
                    }


                }



            } else
                Log.d("ng", "Wrong response for balance");

        }
    }

        /**
         * Applies set ob.ctr to the tunnel, filling defaults into ob's arrays first so the stored
         * values match what was sent, and then moves ctr on. tunnelVersion and bs_sig_range are
         * read from this object rather than from ob; the two are the same when it is called as
         * setSettingsAgain(this).
         */
        public void setSettingsAgain(IncomingInformation ob)
    {
        // Wraps to the first set once every set has been applied. For example, with k = 2, three
        // calls apply sets 0, 1 and then 0 again. With k = 0 the index stays at 0 and slot 0 is
        // used as it is.
        if (ob.ctr >= ob.k) {
            ob.ctr = 0;
        }
        Log.d("ng", "KArara "+tunnelVersion);
        SettingsTunnel.set_tunnel_version(tunnelVersion);

        // Signalling mode 18 with no child count gets 64 children. This is written back into the
        // array, so later passes see 64 too.
        if (ob.signallingMode[ob.ctr] == 18 && ob.signallingChildCount[ob.ctr] == 0) {
            ob.signallingChildCount[ob.ctr] = 64;
        }
        if (ob.signallingPacketsPerChild[ob.ctr] <= 0) {
            ob.signallingPacketsPerChild[ob.ctr] = 1;
        }
        // Sends the child counts and packets per child, mixing the chosen set's signalling values
        // with the global media and terminating values parsed from the response.
        SettingsTunnel.sendGlobalSettings(ob.signallingChildCount[ob.ctr],ob.orgMediaChildCount,ob.terSignalChildCount,ob.terMediaChildCount,ob.signallingPacketsPerChild[ob.ctr],ob.orgPacketPerPort,ob.terPacketPerPort,ob.terPacketPerPortSignal,ob.terCallMode);

        // sendModesSettings receives the start port as parsed, before the zero-filling below. A
        // set that gave only an end port sends 0 here, while the port calls below get the filled
        // value.
        SettingsTunnel.sendModesSettings(ob.tp_mode[ob.ctr],ob.signallingMode [ob.ctr],1,ob.bs_sig_app_mode[ob.ctr],ob.transportType_media,ob.transportMode_media,ob.rtp_enc_enabled,ob.rtp_application_proto,ob.bss_ip[ob.ctr],ob.bs_sig_port_start [ob.ctr],ob.diff_ip);

        // A missing start or end port is copied from the other one. For example, start 0 with end
        // 5060 makes both 5060. If both are 0, both stay 0.
        if (ob.bs_sig_port_start [ob.ctr] == 0) {
            ob.bs_sig_port_start [ob.ctr] = ob.bs_sig_port_end[ob.ctr];
        }
        if (ob.bs_sig_port_end[ob.ctr] == 0) {
            ob.bs_sig_port_end[ob.ctr] = ob.bs_sig_port_start [ob.ctr];
        }
        // In range mode the ports are passed lower first. For example, start 6000 and end 5000 are
        // sent as 5000, 6000.
        if (bs_sig_range[ob.ctr] == 1) {

            if (ob.bs_sig_port_start [ob.ctr] <= ob.bs_sig_port_end[ob.ctr]) {

                SettingsTunnel.setPortsRangeOn(ob.bs_sig_port_start [ob.ctr], ob.bs_sig_port_end[ob.ctr]);
            } else {

                SettingsTunnel.setPortsRangeOn(ob.bs_sig_port_end[ob.ctr], ob.bs_sig_port_start [ob.ctr]);
            }
        } else {

            // Outside range mode the five ports are sent as they are; ports 3 to 5 get no
            // zero-filling.
            SettingsTunnel.setPortsRangeOff(ob.bs_sig_port_start [ob.ctr], ob.bs_sig_port_end[ob.ctr], ob.bs_sig_port3[ob.ctr], ob.bs_sig_port4[ob.ctr],ob.bs_sig_port5[ob.ctr]);
        }

        // A negative registration count is raised to 0, so zero and below both send 0.
        if(ob.perPortRegCount[ob.ctr]<=0)
        {
            ob.perPortRegCount[ob.ctr]=0;
        }
        // An interval of zero or less becomes 30, and a port selection outside 1–2 becomes 1
        // below.
        if(ob.regInterval[ob.ctr]<=0)
        {
            ob.regInterval[ob.ctr]=30;
        }
        if(ob.portSelection[ob.ctr]<1 || ob.portSelection[ob.ctr]>2)
        {
            ob.portSelection[ob.ctr]=1;
        }


        SettingsTunnel.setNewSigSettings(ob.perPortRegCount[ob.ctr],ob.regInterval[ob.ctr],ob.portSelection[ob.ctr]);


        // With the flag at 1, missing values get defaults (interval 25, start length 200, end
        // length 300) and large ones are capped at 900 and 1000. Start and end are not reordered,
        // so a start of 900 with no end gives 900 and 300.
        if(ob.dummyPacketFlag [ob.ctr]==1)
        {
            if(ob.dummyInterval[ob.ctr] <=0)
            {
                ob.dummyInterval[ob.ctr] = 25;
            }
            if(ob.dummyPacketLengthStart[ob.ctr] <=0) {
                ob.dummyPacketLengthStart[ob.ctr]  = 200;
            }
            if(ob.dummyPacketLengthStart[ob.ctr] >900)
            {
                ob.dummyPacketLengthStart[ob.ctr] =900;
            }
            if(ob.dummyPacketLengthEnd[ob.ctr] <=0)
            {
                ob.dummyPacketLengthEnd[ob.ctr] =300;
            }
            if(ob.dummyPacketLengthEnd[ob.ctr] >1000)
            {
                ob.dummyPacketLengthEnd[ob.ctr] =1000;
            }



            SettingsTunnel.setDummySettings(ob.dummyInterval[ob.ctr],ob.dummyPacketLengthStart[ob.ctr],ob.dummyPacketLengthEnd[ob.ctr]);

        }




        // Moves on to the next set, so the next call without a new checkSettings applies the
        // following set, wrapping at k as shown above.
        ob.ctr++;





    }

}
