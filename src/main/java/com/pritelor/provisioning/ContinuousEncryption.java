/*
 * Scrambles and restores a byte buffer in place, using a key taken from the buffer itself. encrypt
 * pads short input, XORs each byte outside a randomly placed key window with the cycling key
 * bytes, and appends a three-byte trailer (key start, key length, padding length); it then XORs
 * everything with the total length. decrypt undoes the length XOR, reads the trailer and repeats
 * the window XOR. This restores the data because the key bytes were never changed.
 */
package com.pritelor.provisioning;

import android.util.Log;

import java.security.SecureRandom;

public class ContinuousEncryption {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The double modulo keeps the offset in [0, |number|), and a zero range gives NaN, which casts
     * to 0. Because nextDouble()*100 stays below 100, the offset never exceeds 99. For example,
     * startIdx 5 with key_length 10 picks 5 to 9, while startIdx 4 with key_length 2 always
     * returns 4.
     */
    static public  int getRandomNum(int startIdx, int key_length)
    {
        //returns number between startIdx and key_length
        int number = key_length - startIdx;
        int randomindex = (int) (RANDOM.nextDouble()*100 % number);
        int orgIndex = startIdx;
        orgIndex += randomindex;
        if(orgIndex < key_length)
        {
            return orgIndex;
        }
        return startIdx;
    }
    static public int encrypt(byte[] origData,int length)
    {
        byte key_start_index,key_length,rnd_padding_len=0;

        // Rejects null, empty input, and any length that leaves fewer than four bytes after the
        // data; three of those bytes hold the trailer.
        if (origData == null || length >= (origData.length-3) || length <= 0 ) return -1; //minimum length

        //Apply some random Padding
        if(length < 10)
        {
            // minimum length
            rnd_padding_len = (byte) ((int)(RANDOM.nextDouble()*10) + (byte) 10);

            // Input shorter than 10 bytes gets 10 to 19 extra bytes, clamped so that data, padding
            // and trailer still fit; the padding keeps whatever the buffer already held.
            if(origData.length < length + 3 + rnd_padding_len)
                rnd_padding_len = (byte) (origData.length - (length+3));

            length = length+rnd_padding_len;
            origData[length+2] = rnd_padding_len;
        }
        else
        {
            origData[length+2] = 0;
        }

        int _start = length/2;
        // With length 40, _start is 20, so the key starts at 10 to 19 and is 4 to 9 bytes long.
        // The 0x7F mask keeps both values in 0 to 127, so they store as non-negative bytes.
        key_start_index = (byte) (getRandomNum(_start/2,_start) & 0x7F);
        key_length = (byte) (getRandomNum(4, _start/2) & 0x7F);

        //XORing with key starting from key_start_index to key_start_index+key_length(circular)
        int present_key_index = 0;
        // Bytes inside the key window are skipped and stay in clear, which is what lets decrypt
        // reuse them.
        for(int i=0; i<length; i++)
        {
            if(i == key_start_index)
            {
                // skipping the key contents itself
                i += (key_length-1);
                continue;
            }
            origData[i] = (byte) (origData[i] ^ origData[key_start_index+present_key_index]);
            present_key_index++;
            present_key_index = present_key_index%key_length;
        }

        // The trailer is key start, then key length, then the padding byte written earlier; the
        // third increment only counts that byte.
        origData[length] = key_start_index;
        length++;
        origData[length] = key_length;
        length++;
        // padding length byte stays in place
        length++;
        //master encryption
        for(int i=0;i<length;i++)
            origData[i] = (byte) (origData[i] ^ length);

        return length;
    }

    static public int decrypt(byte[] origData,int length)
    {
        byte key_len = 0x00,key_start_index = 0x00;
        if (origData == null || length <= 3 || length > origData.length) {
            return -1; //minimum length
        }

        //remove master encryption
        for(int i=0;i<length;i++)
            origData[i] = (byte) (origData[i] ^ length);
        Log.d("ng", "Decryption with length -" + length);

        //padding length
        int rnd_padding_len = origData[length-1];
        // Each trailer byte is zeroed after it is read.
        origData[length-1] = 0;

        //key start index
        key_start_index = origData[length-3];
        origData[length-3] = 0;

        //key len
        key_len = origData[length-2];
        origData[length-2] = 0;

        int _length = length - 3;
        // Rejects a negative padding byte (stored value 128 or more), a non-positive key length,
        // or a key window running past data plus padding. The return of -1 comes after the length
        // XOR has already been undone in the buffer.
        if (rnd_padding_len < 0 || rnd_padding_len > _length
                || key_len <= 0 || key_start_index < 0
                || key_start_index + key_len > _length) {
            return -1;
        }
        if(rnd_padding_len > 0)
            _length=_length - rnd_padding_len;// encryption logic: ignore random padding.

        // The window check uses the length with padding because the key may lie in the padding,
        // which is still in the buffer; the loop itself stops at the data length.
        int present_key_index = 0;
        for(int i=0; i< _length ; i++)
        {
            if(i == key_start_index)
            {
                // skipping the key contents itself
                i += (key_len-1);
                continue;
            }
            origData[i] = (byte) (origData[i] ^ origData[key_start_index+present_key_index]);
            present_key_index++;
            present_key_index = present_key_index%key_len;
        }

        Log.d("ng", "Decryption with key -" + _length);

        // Returns the data length, without padding or trailer.
        return _length;

    }

}
