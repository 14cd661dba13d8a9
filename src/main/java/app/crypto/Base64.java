/*
 * Converts between bytes and standard Base64 text using the A–Z, a–z, 0–9, '+', '/' alphabet with
 * '=' padding. A static initializer fills the two lookup tables once, and encode and decode index
 * them directly. Encoding turns each whole 3-byte group into 4 characters, then pads a 1- or
 * 2-byte remainder. Decoding first compacts whitespace out of the input and decodes every group
 * but the last. It then handles the last group on its own, so padding is accepted only there, and
 * malformed input makes decode return null rather than throw.
 */
package app.crypto;

/**
 * Provides Base64 encoding and decoding functions.
 */
public final class Base64 {
    /**
     * The pad character to use if a partial byte group is encoded.
     */
    private static char PAD = '=';
    /**
     * Stores the decode table, used to decode the base64 characters.
     */
    private static byte[] DECODE_TABLE = new byte[128];
    /**
     * Stores the encode table, used to encode a base64 character.
     */
    private static char[] ENCODE_TABLE = new char[64];

    static {
        // Set default values of the decode table.
        for (int i = 0; i < 128; i++)
            DECODE_TABLE[i] = -1;


        // Set the decode table.
        for (int i = ('Z' - 'A' + 1) - 1; i >= 0; i--)
            DECODE_TABLE['A' + i] = (byte) (i);
        // Lowercase letters take 26 to 51, so 'a' is 26.
        for (int i = ('z' - 'a' + 1) - 1; i >= 0; i--)
            DECODE_TABLE['a' + i] = (byte) (i + 26);
        // Digits take 52 to 61, so '0' is 52, which leaves 62 and 63 for '+' and '/'.
        for (int i = ('9' - '0' + 1) - 1; i >= 0; i--)
            DECODE_TABLE['0' + i] = (byte) (i + 52);
        // Every entry still at -1, including '=' and whitespace, is rejected by isBase64Char.
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;


        // Set the encode table.
        for (int i = 0; i <= 25; i++)
            ENCODE_TABLE[i] = (char) ('A' + i);
        // Inverse of the decode table: index 26 becomes 'a' and index 52 becomes '0'.
        for (int i = 26, j = 0; i <= 51; i++, j++)
            ENCODE_TABLE[i] = (char) ('a' + j);
        for (int i = 52, j = 0; i <= 61; i++, j++)
            ENCODE_TABLE[i] = (char) ('0' + j);

        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }

    /**
     * Removes whitespace from the data in place.
     *
     * @param data the characters to compact.
     * @return the number of characters left at the start of the array.
     */
    private static int stripWhitespace(char[] data) {
        if (data == null) return 0;
        int newSize = 0;
        // Each kept character is written to the next free slot. newSize never passes the read
        // position, so nothing unread is overwritten, and characters past the returned count are
        // stale leftovers.
        for (char c : data) {
            // if not whitespace, add to out buffer
            if (!isWhitespace(c))
                data[newSize++] = c;
        }
        return newSize;
    }

    /**
     * Encodes a byte array into Base64 format. No blanks or line breaks are
     * inserted in the output.
     *
     * @param input An array containing the data bytes to be encoded.
     * @return A string containing the Base64 encoded data.
     */
    public static String encode(byte[] input) {
        if (input == null)
            return null;

        int bit_len = input.length * 8;

        if (bit_len == 0) {
            return "";
        }

        // Working in bits makes 24 (one 3-byte group) the unit, so mod is 0, 8 or 16 for zero, one
        // or two leftover bytes.
        int mod = bit_len % 24;

        int output_len = bit_len / 24;

        // A remainder gets a whole padded 4-character group, so 4 input bytes give 8 characters
        // and 3 give 4.
        char[] out = new char[(mod != 0 ? output_len + 1 : output_len) * 4];

        int in_pos = 0, out_pos = 0;
        for (int i = 0; i < output_len; i++) {
            // Example: "Man" (0x4D 0x61 0x6E) gives indices 19, 22, 5 and 46, that is "TWFu".
            byte i0 = input[in_pos++];
            byte i1 = input[in_pos++];
            byte i2 = input[in_pos++];

            // The low nibble of byte two and the low two bits of byte one are saved before i0 and
            // i1 are overwritten with shifted values.
            byte o0 = (byte) (i1 & 0x0f);
            byte o1 = (byte) (i0 & 0x03);

            // Bytes are signed, so shifting a negative value copies the sign into the top bits,
            // and the XOR clears the two copied bits. For 0x80, -128 >> 2 is -32, and after the
            // XOR and byte cast it is 0x20, the expected 32.
            i0 = (byte) ((i0 & 0x80) == 0
                    ? i0 >> 2
                    : (i0 >> 2) ^ 0xc0);

            // The same sign correction for a 4-bit shift leaves the high nibble of byte two, in
            // 0..15.
            i1 = (byte) ((i1 & 0x80) == 0
                    ? i1 >> 4
                    : (i1 >> 4) ^ 0xf0);

            // The top two bits of byte three, in 0..3.
            byte o2 = (byte) ((i2 & 0x80) == 0
                    ? i2 >> 6
                    : (i2 >> 6) ^ 0xfc);

            out[out_pos++] = ENCODE_TABLE[ i0];
            // Character two is the low two bits of byte one above the high nibble of byte two.
            // Character three is the low nibble of byte two above the top two bits of byte three.
            out[out_pos++] = ENCODE_TABLE[ i1 | (o1 << 4)];
            out[out_pos++] = ENCODE_TABLE[(o0 << 2) | o2];
            out[out_pos++] = ENCODE_TABLE[i2 & 0x3f];
        }

        // encodes the trailing one or two bytes, if there are any
        byte i0, i1, i2, i3;
        // One leftover byte gives two characters and two pads. For 0x4D the indices are 19, then
        // its low bits 01 shifted to 16, giving "TQ==".
        if (mod == 8) {
            byte bt = input[in_pos];
            byte o0 = (byte) (bt & 0x03);
            i0 = (byte) ((bt & 0x80) == 0
                    ? bt >> 2 : (bt >> 2) ^ 0xc0);
            i1 = (byte) (o0 << 4);
            out[out_pos++] = ENCODE_TABLE[i0];
            out[out_pos++] = ENCODE_TABLE[i1];
            out[out_pos++] = PAD;
            out[out_pos++] = PAD;
        } else if (mod == 16) {
            // Two leftover bytes give three characters and one pad. "Ma" encodes to "TWE=", where
            // the last index is the low nibble 1 of 0x61 shifted to 4.
            byte bt = input[in_pos++];
            byte bt2 = input[in_pos];

            byte o1 = (byte) (bt2 & 0x0f);
            byte o0 = (byte) (bt & 0x03);

            i0 = (byte) ((bt & 0x80) == 0 ?
                    bt >> 2 : (bt >> 2) ^ 0xc0);

            i1 = (byte) ((bt2 & 0x80) == 0
                    ? bt2 >> 4 : (bt2 >> 4) ^ 0xf0);
            i2 = (byte) (o0 << 4);
            i3 = (byte) (o1 << 2);
            out[out_pos++] = ENCODE_TABLE[i0];
            out[out_pos++] = ENCODE_TABLE[i1 | i2];
            out[out_pos++] = ENCODE_TABLE[i3];
            out[out_pos++] = PAD;
        }

        return new String(out);
    }

    private static boolean isBase64Char(char c) {
        // Characters at or above 128 are rejected before they index the 128-entry decode table.
        if (c >= 128)
            return false;
        return DECODE_TABLE[c] != -1;
    }

    /**
     * Decodes Base64 data into octects.
     *
     * @param in A string containing Base64 data
     * @return An array containing decoded data.
     */
    public static byte[] decode(String in) {
        if (in == null)
            return null;

        // toCharArray gives a fresh array, so compacting it in place leaves the caller's string
        // untouched.
        char[] data = in.toCharArray();
        // remove all whitespace
        int newSize = stripWhitespace(data);

        // must have 4 base64 chars in each group
        if (newSize % 4 != 0)
            return null;

        int groups = newSize / 4;

        // Empty or all-whitespace input decodes to an empty array, not null.
        if (groups == 0) {
            return new byte[0];
        }

        byte[] out = new byte[groups * 3];
        int in_pos = 0, out_pos = 0;
        // The loop stops one group short so that only the last group may carry padding. An '='
        // earlier fails isBase64Char and returns null.
        for (int i = 0; i < groups - 1; i++) {
            char b0, b1, b2, b3;

            b0 = data[in_pos++];
            if (!isBase64Char(b0))
                return null;

            b1 = data[in_pos++];
            if (!isBase64Char(b1))
                return null;

            b2 = data[in_pos++];
            if (!isBase64Char(b2))
                return null;

            b3 = data[in_pos++];
            if (!isBase64Char(b3))
                return null;

            byte o0 = DECODE_TABLE[b0];
            byte o1 = DECODE_TABLE[b1];
            byte o2 = DECODE_TABLE[b2];
            byte o3 = DECODE_TABLE[b3];

            // Each 6-bit value is in 0..63, so o1 >> 4 is its top two bits. The int result is
            // narrowed to a byte, keeping only the low eight bits, which (o2 << 6) | o3 relies on.
            out[out_pos++] = (byte) ((o0 << 2) | (o1 >> 4));
            out[out_pos++] = (byte) (((o1 & 0x0f) << 4) | ((o2 >> 2) & 0x0f));
            out[out_pos++] = (byte) ((o2 << 6) | o3);
        }


        // decodes the last group, which may have one or two pads
        char b0, b1, b2, b3;

        b0 = data[in_pos++];
        if (!isBase64Char(b0))
            return null;

        b1 = data[in_pos++];
        if (!isBase64Char(b1))
            return null;

        // The last two characters are read without validation so that pads can be recognised
        // below.
        b2 = data[in_pos];
        b3 = data[in_pos + 1];

        if (!isBase64Char(b2) || !isBase64Char(b3)) {

            // both must be pads if one is
            if (isPad(b2) && isPad(b3)) {
                // With two pads one byte remains, and the low four bits of the second character
                // must be zero. "TQ==" gives 0x4D, but "TR==" returns null.
                byte o0 = DECODE_TABLE[b0];
                byte o1 = DECODE_TABLE[b1];

                if ((o1 & 0x0f) != 0) return null;

                // The length is the full groups' bytes plus one. Copying out.length - 3 bytes
                // takes exactly those full groups, and out_pos is where they end.
                byte[] temp_out = new byte[out.length - 2];
                System.arraycopy(out, 0, temp_out, 0, out.length - 3);

                temp_out[out_pos] = (byte) ((o0 << 2) | (o1 >> 4));

                return temp_out;
            } else if (!isPad(b2) && isPad(b3)) {
                byte o0 = DECODE_TABLE[b0];
                byte o1 = DECODE_TABLE[b1];
                byte o2 = DECODE_TABLE[b2];

                // With one pad two bytes remain, and the low two bits of the third character must
                // be zero. "TWE=" gives 0x4D 0x61.
                if ((o2 & 0x03) != 0) return null;

                byte[] temp_out = new byte[out.length - 1];
                System.arraycopy(out, 0, temp_out, 0, out.length - 3);

                temp_out[out_pos] = (byte) ((o0 << 2) | (o1 >> 4));

                temp_out[out_pos + 1] = (byte) (((o1 & 0x0f) << 4) | ((o2 >> 2) & 0x0f));

                return temp_out;
            } else {
                // an invalid block of base64 been found.
                return null;
            }

        } else { // no pads.
            // With no pads the last group fills the final three bytes of out, and the whole array
            // is returned.
            byte o0 = DECODE_TABLE[b0];
            byte o1 = DECODE_TABLE[b1];
            byte o2 = DECODE_TABLE[b2];
            byte o3 = DECODE_TABLE[b3];

            out[out_pos++] = (byte) ((o0 << 2) | (o1 >> 4));
            out[out_pos++] = (byte) (((o1 & 0x0f) << 4) | ((o2 >> 2) & 0x0f));

            out[out_pos++] = (byte) ((o2 << 6) | o3);
        }

        return out;
    }

    /**
     * Returns whether the character is the pad character.
     *
     * @param c the character to test.
     * @return true if the character is the pad (=).
     */
    private static boolean isPad(char c) {
        return c == PAD;
    }

    /**
     * Returns whether or not the argument octet is a Base64 whitespace
     * character.
     *
     * @param octet The octet to test.
     * @return true if the given octet is a Base64 whitespace character, false
     * otherwise.
     */
    private static boolean isWhitespace(char octet) {
        // Only space, carriage return, line feed and tab are stripped. Any other control character
        // stays in the data and makes decode return null.
        return octet == 0x0020 || octet == 0x000d || octet == 0x000a
                || octet == 0x0009;
    }
}
