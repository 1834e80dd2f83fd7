/*
 * Encodes a message as a 2-byte big-endian type and a 2-byte big-endian total length that includes
 * the header, followed by type-length-value attributes. The length field doubles as the write
 * cursor, so prepareMessage must run first and each addAttribute appends where the last one
 * stopped. The caller must size the buffer, since a write past its end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.app.provisioning;

public class PacketStructure
{

	public static final int MINIMUM_PACKET_LENGTH = 0x0004;

	public int prepareMessage(byte[] message, int Message_type)
	{

		message[0] = (byte) (Message_type >> 8 & 0xFF);
		message[1] = (byte) (Message_type & 0xFF);
		/* Packet Length */
		message[2] = 0x0;
		message[3] = 0x4;
		return MINIMUM_PACKET_LENGTH;
	}

	public int addAttribute(int attributeType, byte attrValue[], byte[] message)
	{

		// Example: after prepareMessage the length is 4; a 3-byte value then fills bytes 4 to 10
		// and the length becomes 11.
		int totalLength = twoByteToInt(message, 2);

		message[totalLength++] = (byte) (attributeType >> 8 & 0xFF);
		message[totalLength++] = (byte) (attributeType  & 0xFF);
		message[totalLength++] = (byte) (attrValue.length >> 8 & 0xFF);
		message[totalLength++] = (byte) (attrValue.length  & 0xFF);
		for (int i = 0; i < attrValue.length; i++)
			message[totalLength + i] = attrValue[i];

		totalLength += attrValue.length;
		message[2] = (byte) (totalLength >> 8 & 0xFF);
		message[3] = (byte) (totalLength  & 0xFF);
		return totalLength;
	}

	public int twoByteToInt(byte[] data, int offset)
	{
		// Masking with 0xFF stops sign extension, so bytes 0x01 and 0x90 give 400 rather than a
		// negative number.
		int value = (data[offset])&0xFF;
		value = (value << 8) | ((int)data[(offset + 1)]&0xFF);
		return value;
	}

	public int addAttribute(int attributeType, int attrValue, byte[] message)
	{
		int totalLength = twoByteToInt(message, 2);
		message[totalLength++] = (byte) (attributeType >> 8 & 0xFF);
		message[totalLength++] = (byte) (attributeType & 0xFF);
		// The integer form always declares length 2 and keeps only the low 16 bits of the value:
		// 0x12345 is written as 23 45.
		message[totalLength++] = (byte) (2 >> 8 & 0xFF);
		message[totalLength++] = (byte) (2 & 0xFF);
		message[totalLength++] = (byte) (attrValue >> 8 & 0xFF);
		message[totalLength++] = (byte) (attrValue & 0xFF);

		message[2] = (byte) (totalLength >> 8 & 0xFF);
		message[3] = (byte) (totalLength & 0xFF);
		return totalLength;

	}

	public String bytesToHex(byte[] bytes)
	{
		final char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++)
		{
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);

	}

}
