package app.net;

import android.util.Log;

import java.util.HashMap;

/**
 * Encodes and decodes strings with a 64-character alphabet and a pad character, turning each 3
 * characters into 4 symbols.
 */
public class Base64Codec {
    private String alphabet = null;
    private char padChar;
    private HashMap decodeMap = null;

    public Base64Codec(String alphabet, char padChar) {

        // Any alphabet not exactly 64 characters long is replaced by the standard one, and the
        // given pad character is then replaced by '=' as well.
        if ((alphabet == null) || (alphabet.length() != 64)) {

            this.alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
            this.padChar = '=';
        } else {
            this.alphabet = alphabet;
            this.padChar = padChar;
        }

        //We create a reverse lookup table
        //for the decode function
        decodeMap = new HashMap();
        for (int i = 0; i < 64; i++) {
            // Keys are boxed Character values, so decode must look them up by char. If a character
            // appears twice in the alphabet, the later index wins.
            decodeMap.put(this.alphabet.charAt(i), i);
        }

        //Padding character is zero
        decodeMap.put(this.padChar, 0);
    }

    public String encode(String plainText) {
        //First we see how many byte we have to add
        //as padding
        //Base64 needs to encode 3 bytes in a block
        //If our string length isn't a multiple of 3
        //we need to add up to two bytes
        int bytesToAdd = 3 - (plainText.length() % 3);
        // A length that is already a multiple of 3 gives 3 here, which means no padding.
        if (bytesToAdd == 3) {
            bytesToAdd = 0;
        }
        //Add padding
        for (int i = 0; i < bytesToAdd; i++) {
            // NUL characters fill out the last block. Their output symbols are cut off below and
            // replaced by padChar.
            plainText = plainText + (char) 0;
        }

        //result stores the encoded string
        String result = "";
        for (int i = 0; i < plainText.length(); i = i + 3) {

            //We take 3 byte blocks
            int[] block = new int[3];
            // Each char is treated as one byte, so only its low 8 bits reach the output.
            block[0] = (int) plainText.charAt(i);
            block[1] = (int) plainText.charAt(i + 1);
            block[2] = (int) plainText.charAt(i + 2);

            //Convert to bytes
            byte[] bitBlock = new byte[3];

            for (int j = 0; j < 3; j++) {
                bitBlock[j] = (byte) block[j];
            }

            //These 6-bit blocks are encoded with the same indeces
            //given by the lookup table
            int[] lookupTableIndices = new int[4];

            // Example: "Man" (77, 97, 110) gives indices 19, 22, 5, 46, which is "TWFu". The masks
            // drop the bits that a signed byte shift copies in.
            lookupTableIndices[0] = (bitBlock[0] >> 2) & 0x3f;
            lookupTableIndices[1] = ((bitBlock[0] & 0x3) << 4) | ((bitBlock[1] >> 4) & 0xf);
            lookupTableIndices[2] = ((bitBlock[1] & 0xf) << 2) | (((bitBlock[2]) >> 6) & 0x3);
            lookupTableIndices[3] = bitBlock[2] & 0x3f;

            char[] encodedSet = new char[4];
            encodedSet[0] = alphabet.charAt(lookupTableIndices[0]);
            encodedSet[1] = alphabet.charAt(lookupTableIndices[1]);
            encodedSet[2] = alphabet.charAt(lookupTableIndices[2]);
            encodedSet[3] = alphabet.charAt(lookupTableIndices[3]);

            result = result + encodedSet[0] + encodedSet[1] + encodedSet[2] + encodedSet[3];
        }

        //Remove padding
        result = result.substring(0, result.length() - bytesToAdd);
        //Add the padding char
        for (int i = 0; i < bytesToAdd; i++) {
            // Example: "Ma" encodes to "TWEA", drops the last symbol and becomes "TWE=".
            result = result + padChar;
        }


        return result;
    }

    /**
     * Returns "" for empty input. Returns null, with a debug log, when the length is not a
     * multiple of four.
     */
    public String decode(String encoded) {
        if (encoded.length() == 0) {
            return "";
        }
        if ((encoded.length() % 4) != 0) {
            Log.d("DCPController", "base64 decode error");
            return null;
        }
        int bLength = encoded.length();
        if (bLength < 2) {
            Log.d("DCPController", "base64 decode error");
            return null;
        }
        int bytesToIgnore = 0;
        //Work out how many bytes to ignore
        if (encoded.charAt(bLength - 2) == padChar) {
            bytesToIgnore = 2;
        } else if (encoded.charAt(bLength - 1) == padChar) {
            bytesToIgnore = 1;
        } else {
            bytesToIgnore = 0;
        }

        //The decoded string should be 3/4 the length of the encoded one
        byte[] result = new byte[3 * (encoded.length() / 4)];
        //Decode in blocks of 4
        for (int i = 0; i < encoded.length(); i = i + 4) {

            //Get each 6-bit code
            byte[] codeBlock = new byte[4];

            // A character outside the alphabet and the pad character has no map entry, so unboxing
            // it throws NullPointerException.
            codeBlock[0] = ((Integer) decodeMap.get(encoded.charAt(i))).byteValue();
            codeBlock[1] = ((Integer) decodeMap.get(encoded.charAt(i + 1))).byteValue();
            codeBlock[2] = ((Integer) decodeMap.get(encoded.charAt(i + 2))).byteValue();
            codeBlock[3] = ((Integer) decodeMap.get(encoded.charAt(i + 3))).byteValue();

            byte decoded[] = new byte[3];
            // Lookup values are 0..63 and therefore non-negative, so the right shifts bring in
            // zeros.
            decoded[0] = (byte) ((codeBlock[0] << 2) | ((codeBlock[1] >> 4)));
            decoded[1] = (byte) (((codeBlock[1] & 0xf) << 4) | ((codeBlock[2] >> 2) & 0xf));
            decoded[2] = (byte) (((codeBlock[2] & 0x3) << 6) | codeBlock[3]);

            result[i / 4 * 3] = decoded[0];
            result[i / 4 * 3 + 1] = decoded[1];
            result[i / 4 * 3 + 2] = decoded[2];
        }
        // Bytes become a String in the platform default charset. The trim below then counts chars,
        // not bytes.
        String res = new String(result);
        res = res.substring(0, res.length() - bytesToIgnore);


        return res;
    }
}
