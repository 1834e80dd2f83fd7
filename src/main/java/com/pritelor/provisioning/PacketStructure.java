/*
 * Writes packets into a caller-supplied buffer: a 4-byte header of big-endian message type and
 * total length, then attributes made of a 2-byte type, a 2-byte value length and the value. Bytes
 * 2-3 double as the write cursor, which each addAttribute reads, appends after and updates, so
 * prepareMessage must run first.
 */
package com.pritelor.provisioning;

public class PacketStructure 
{
	public static final int MINIMUM_PACKET_LENGTH = 4;
	public int prepareMessage(byte[] message, int Message_type)
	{
		message[0] = (byte) ((Message_type>>8)&0xFF);
		message[1] = (byte) ((Message_type) &0xFF);
		message[2] = 0;
		message[3] =  (byte)MINIMUM_PACKET_LENGTH;
		
		return MINIMUM_PACKET_LENGTH;
	}
	
	/**
	 * E.g. "ABC" as type 0x0201 after prepareMessage writes 02 01 00 03 41 42 43 from index 4 and
	 * sets the length to 11.
	 */
	public int addAttribute(int attributeType, byte[] value, byte[] message)
	{
		int packet_length = 0;
		int index = twoByteToInt(message, 2);
		message[index++]			= (byte) ((attributeType>>8)&0xFF);
		message[index++]			= (byte) ((attributeType) &0xFF);
		message[index++]			= (byte) ((value.length>>8)&0xFF);
        message[index++]			= (byte) ((value.length) &0xFF);
        
        for(int c = 0; c < value.length; c++)
             message[index+c] 	= value[c];
         
        packet_length 				= index + value.length;
        message[2] 					= (byte) ((packet_length >> 8) & 0xFF);
        message[3] 					= (byte) ((packet_length) & 0xFF);
        
		return packet_length;
     }
	
	/**
	 * Masks both bytes to unsigned, so 0x01 0xF4 reads as 500 and the range is 0-65535.
	 */
	public int twoByteToInt(byte[] packetBuffer, int position)
    {
        int first_byte = packetBuffer[position]& 0xff;
        int second_byte= packetBuffer[position + 1]& 0xff;
        int Value =  (first_byte<<8) | (second_byte);
       return Value;
    }
    
	/**
	 * Always adds 6 bytes and keeps only the low 16 bits of value.
	 */
	public int addAttribute(int attributeType, int value, byte[] message)
	{
		 int packet_length = 0;
		 int index = twoByteToInt(message, 2);
		 message[index++]			= (byte) ((attributeType>>8)&0xFF);
		 message[index++]			= (byte) ((attributeType) &0xFF);
		 // attribute length: two bytes of value
		 message[index++]			= 0;
		 message[index++]			= 2;
		 message[index++]			= (byte) ((value>>8)&0xFF);
		 message[index++]			= (byte) ((value) &0xFF);
        
        packet_length				= index;
        message[2] = (byte) ((packet_length >> 8) & 0xFF);
		message[3] = (byte) ((packet_length) & 0xFF);
        
        		return packet_length;
	}
	
	/**
	 * Two uppercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF".
	 */
	public String bytesToHex(byte[] bytes) 
	{
	    final char[] hexArray = "0123456789ABCDEF".toCharArray();
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) 
	    {
	        v = bytes [j] & 0xFF;
	        hexChars [j * 2] = hexArray [v>>>4];
	        hexChars [j * 2 + 1] = hexArray [v & 0x0F];
	    }
	    return new String(hexChars);
	}

}
