/*
 * Holds a handle to a native settings object and forwards tunnel, RTP, port and audio settings to
 * native code through pjsua2JNI. An instance that owns its handle frees the native object once,
 * through an explicit delete or from finalize, and afterwards keeps a zero handle so further
 * deletes do nothing. The static methods need no instance: each passes its arguments unchanged to
 * the matching pjsua2JNI function and returns that function's result, if any.
 */
package org.pjsip.pjsua2;

public class SettingsTunnel {
  /**
   * Native address of the wrapped object; 0 means none or already released.
   */
  private long swigCPtr;
  /**
   * True when this wrapper must free the native object itself.
   */
  protected boolean swigCMemOwn;
  
  /**
   * Wraps an existing native pointer; with cMemoryOwn false the native object is freed elsewhere
   * and delete only drops the reference.
   */
  protected SettingsTunnel(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * Turns a null wrapper into a 0 pointer so native calls can receive a null object.
   */
  protected static long getCPtr(SettingsTunnel obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * Runs when the object is garbage-collected; calling delete here is harmless after an explicit
   * delete because the handle is already 0.
   */
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized so an explicit call and the finalizer cannot both free the object; ownership is
   * cleared before the native free, and the pointer is zeroed even for non-owning wrappers.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_SettingsTunnel(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  /**
   * Allocates a new native object that this wrapper owns and frees on delete.
   */
  public SettingsTunnel() {
    this(pjsua2JNI.new_SettingsTunnel(), true);
  }
  
  /**
   * Each key string is paired with an explicit length argument; nothing on the Java side ties that
   * length to the string.
   */
  public static void sendRTPSettings(int p_isRandomPayloadOn, int p_org_payload_frame_count, int p_ter_payload_frame_count, int p_jumbleType, int p_seqPosType, int p_seqIncType, int p_payloadEncryptType, int p_rtpHeaderType, int p_rtpFooterType, int p_pktEncryptType, String p_rtp_header_key, int p_rtp_header_key_length, String p_rtp_footer_key, int p_rtp_footer_key_length, String p_packet_encryption_key, int p_packet_encryption_key_length, String p_payload_encryption_key, int p_payload_encryption_key_length, int p_org_duplicate, int p_ter_duplicate, int p_org_jitter_buffer) {
    pjsua2JNI.SettingsTunnel_sendRTPSettings(p_isRandomPayloadOn, p_org_payload_frame_count, p_ter_payload_frame_count, p_jumbleType, p_seqPosType, p_seqIncType, p_payloadEncryptType, p_rtpHeaderType, p_rtpFooterType, p_pktEncryptType, p_rtp_header_key, p_rtp_header_key_length, p_rtp_footer_key, p_rtp_footer_key_length, p_packet_encryption_key, p_packet_encryption_key_length, p_payload_encryption_key, p_payload_encryption_key_length, p_org_duplicate, p_ter_duplicate, p_org_jitter_buffer);
  }
  
  /**
   * Signalling values come before media values, in the order the native function takes them.
   */
  public static void sendModesSettings(int transportType_signalling, int transportMode_signalling, int encryptionInfo_signalling, int appLayerModeInfo_signalling, int transportType_media, int transportMode_media, int encryptionInfo_media, int appLayerModeInfo_media, String bss_ip, int bss_port, int diff_ip) {
    pjsua2JNI.SettingsTunnel_sendModesSettings(transportType_signalling, transportMode_signalling, encryptionInfo_signalling, appLayerModeInfo_signalling, transportType_media, transportMode_media, encryptionInfo_media, appLayerModeInfo_media, bss_ip, bss_port, diff_ip);
  }
  
  public static void setLoudnessValue(double p_mic_loudness, double p_speaker_loudness) {
    pjsua2JNI.SettingsTunnel_setLoudnessValue(p_mic_loudness, p_speaker_loudness);
  }
  
  public static void setJitterAnalysis(int p_jitter_statistics) {
    pjsua2JNI.SettingsTunnel_setJitterAnalysis(p_jitter_statistics);
  }
  
  /**
   * Returns the double computed natively for the given time, unchanged.
   */
  public static double sendUploadBandwidth(double time) {
    return pjsua2JNI.SettingsTunnel_sendUploadBandwidth(time);
  }
  
  public static double sendDownloadBandwidth(double time) {
    return pjsua2JNI.SettingsTunnel_sendDownloadBandwidth(time);
  }
  
  /**
   * The address length is passed separately from the string and is not derived from it here.
   */
  public static void updateMediaSocket(String ip, int ip_len) {
    pjsua2JNI.SettingsTunnel_updateMediaSocket(ip, ip_len);
  }
  
  public static void createSignalTunnelAgain() {
    pjsua2JNI.SettingsTunnel_createSignalTunnelAgain();
  }
  
  /**
   * Returns the string produced on the native side.
   */
  public static String getUserName() {
    return pjsua2JNI.SettingsTunnel_getUserName();
  }
  
  public static void setEncoderPtime(int p_encoding_ptime) {
    pjsua2JNI.SettingsTunnel_setEncoderPtime(p_encoding_ptime);
  }
  
  public static void set_tunnel_version(int p_tunnelVersion) {
    pjsua2JNI.SettingsTunnel_set_tunnel_version(p_tunnelVersion);
  }
  
  public static void sendGlobalSettings(int p_org_signal_child_count, int p_org_media_child_count, int p_ter_signal_child_count, int p_ter_media_child_count, int p_signal_org_num_packets, int p_media_org_num_packets, int p_signal_ter_num_packets, int p_media_ter_num_packets, int p_ter_call_mode) {
    pjsua2JNI.SettingsTunnel_sendGlobalSettings(p_org_signal_child_count, p_org_media_child_count, p_ter_signal_child_count, p_ter_media_child_count, p_signal_org_num_packets, p_media_org_num_packets, p_signal_ter_num_packets, p_media_ter_num_packets, p_ter_call_mode);
  }
  
  public static void makeBsEnable(int p_bsEnable) {
    pjsua2JNI.SettingsTunnel_makeBsEnable(p_bsEnable);
  }
  
  public static int playRBT() {
    return pjsua2JNI.SettingsTunnel_playRBT();
  }
  
  public static void exchangeDialerInfo(String p_imei, String p_dialer_version, String p_os_version, String p_network_connectivity, int p_record, int p_capture) {
    pjsua2JNI.SettingsTunnel_exchangeDialerInfo(p_imei, p_dialer_version, p_os_version, p_network_connectivity, p_record, p_capture);
  }
  
  public static void setCallerId(String p_caller_id) {
    pjsua2JNI.SettingsTunnel_setCallerId(p_caller_id);
  }
  
  public static void setPortsRangeOn(int p_port1, int p_port2) {
    pjsua2JNI.SettingsTunnel_setPortsRangeOn(p_port1, p_port2);
  }
  
  /**
   * Takes five ports, unlike the two taken by setPortsRangeOn.
   */
  public static void setPortsRangeOff(int p_port1, int p_port2, int p_port3, int p_port4, int p_port5) {
    pjsua2JNI.SettingsTunnel_setPortsRangeOff(p_port1, p_port2, p_port3, p_port4, p_port5);
  }
  
  public static void setNewSigSettings(int p_perPortRegCount, int p_regInterval, int p_portSelection) {
    pjsua2JNI.SettingsTunnel_setNewSigSettings(p_perPortRegCount, p_regInterval, p_portSelection);
  }
  
  /**
   * The three values are forwarded in the given order.
   */
  public static void setDummySettings(int p_dummyInterval, int p_dummyPacketLengthStart, int p_DummyPacketLengthEnd) {
    pjsua2JNI.SettingsTunnel_setDummySettings(p_dummyInterval, p_dummyPacketLengthStart, p_DummyPacketLengthEnd);
  }
  
}
