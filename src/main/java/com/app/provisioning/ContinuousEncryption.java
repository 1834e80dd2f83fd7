/*
 * Scrambles a packet in place by XORing it with a key read from a run of its own bytes. It then
 * appends a three-byte trailer of key start, key length and padding length, and XORs everything
 * with the new total length. decrypt undoes these steps in reverse order.
 */
package com.app.provisioning;

import android.util.Log;

public class ContinuousEncryption
{

	public static int getRandomNum(int smallest, int largest)
	{
		if (smallest >= largest)
			return smallest;

		// The result lies in [smallest, largest), but because the random base is below 100 it is
		// never more than smallest + 99.
		return smallest + (int) ((Math.random() * 100) % (largest - smallest));
	}

	public static int encrypt(byte[] packet, int packetLength)
	{
		
		
		int length = -1;

		// The data must leave room for the trailer: a packetLength of 20 needs a buffer of at
		// least 24 bytes.
		if ((packet == null) || (packetLength >= (packet.length - 3)) || packetLength <= 0)
			return -1;
		else
		{
			length = packetLength;
			if (length < 10)
			{
				// Packets under 10 bytes grow by 10 to 19 bytes of whatever the buffer already
				// holds, or by as much as fits.
				byte paddingLength = (byte) (10 + (byte) (10 * Math.random()));

				if (packet.length >= (length + 3 + paddingLength))
				{
					length += paddingLength;
					packet[length + 2] = paddingLength;
				} else
				{
					paddingLength = (byte) (packet.length - (length + 3));
					length += paddingLength;
					packet[length + 2] = paddingLength;
				}
			} else
				packet[packetLength + 2] = 0;

			// Example: a length of 18 gives max 9 and min 4, so the key starts somewhere from 4 to
			// 8 and is 4 bytes long.
			int max = (int) (length / 2);
			int min = (int) (max / 2);

			byte key_start_index = (byte) (getRandomNum(min, max) & 0x7f);
			byte key_length = (byte) (getRandomNum(4, min) & 0x7f);
			int present_key_index = 0;

			for (int i = 0; i < length; i++)
			{
				// The key bytes are stepped over and left unchanged, so decrypt can read the same
				// key back and running this loop again undoes it.
				if (i == key_start_index)
					i += (key_length - 1);
				else
				{
					packet[i] ^= packet[(key_start_index + present_key_index)];
					present_key_index = (present_key_index + 1) % key_length;
				}
			}
			packet[length] = key_start_index;
			packet[length + 1] = key_length;

			length = length + 3;
			// The XOR uses the low eight bits of the total length; decrypt removes it first, since
			// the total length is all it knows before reading the trailer.
			for (int i = 0; i < length; i++)
				packet[i] ^= length;
		}
		return length;
	}

	public static int decrypt(byte[] packet, int packetLength)
	{
		/* check parameters */
		if ((packet == null) || (packetLength <= 3) || (packetLength > packet.length))
			return -1;

		for (int i = 0; i < packetLength; i++)
			packet[i] ^= packetLength;
		
		Log.d("ng", "Decryption with length -"+packetLength);

		/* get padding length */
		byte padding_length = packet[packetLength - 1];
		packet[packetLength - 1] = 0;

		/* get key index */
		byte key_start_index = packet[packetLength - 3];
		packet[packetLength - 3] = 0;

		/* get key length */
		byte key_length;
		key_length = packet[packetLength - 2];
		packet[packetLength - 2] = 0;

		/**	
		 * get real packet data length to de-crypt only real data and not
		 * padding
		 */
		packetLength -= 3;
		if ((padding_length < 0) || (padding_length > packetLength) || (key_length <= 0)
				|| (key_start_index < 0) || (key_start_index + key_length > packetLength))
			return -1;
		if (padding_length > 0)
			packetLength -= padding_length;

		/* de-crypt the packet */
		int present_key_index = 0;
		for (int i = 0; i < packetLength; i++)
		{
			if (i == key_start_index)
				i += (key_length - 1);
			else
			{
				packet[i] ^= packet[(key_start_index + present_key_index)];
				present_key_index = (present_key_index + 1) % key_length;
			}
		}
		
		Log.d("ng", "Decryption with key -"+packetLength);

		return packetLength;
	}
}
