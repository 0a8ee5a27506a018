package com.solvilio.mxconnect.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class PayloadParser {

    /**
     * XOR with one key is its own inverse, so the same method both encodes and decodes.
     */
    private static byte[] xorBytes(final byte[] bytes) {
        byte[] decodedBytes = new byte[bytes.length];
        for (int idx = 0; idx < bytes.length; idx++) {
            decodedBytes[idx] = (byte) (bytes[idx] ^ 0x0D);
        }

        return decodedBytes;
    }

    /**
     * Checks if the payload starts with the expected magic bytes.
     *
     * @return true if rawBytes starts with the magic bytes.
     */
    private static boolean hasHeaderMagic(byte[] rawBytes) {
        // Eight bytes are needed because readLength reads bytes 4 to 7 after the 4-byte magic.
        if (rawBytes.length < 8) {
            return false;
        }

        final byte[] magicBytes = new byte[]{0x4E, 0x4A, 0x43, 0x55};
        byte[] headerMagicBytes = Arrays.copyOfRange(rawBytes, 0, 4);

        return (Arrays.equals(magicBytes, headerMagicBytes));
    }

    /**
     * Decodes the hex-encoded payload length stored in bytes 4 to 8.
     */
    private static int readLength(byte[] rawBytes) {
        byte[] xoredBytes = xorBytes(Arrays.copyOfRange(rawBytes, 4, 8));
        String xoredStr = new String(xoredBytes, StandardCharsets.UTF_8);
        // Bytes 4 to 7 hold four hex digits after XOR. For example, the text "0080" gives 128.
        // Non-hex text throws NumberFormatException.
        return Integer.parseInt(xoredStr, 16);
    }

    private static String parseFields(final byte[] rawBytes) {
        int length;
        try {
           length = readLength(rawBytes);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return null;
        }
        // The data portion runs from byte 9 to length, which must lie within the payload.
        if (length < 9 || length > rawBytes.length) {
            return null;
        }

        byte[] variableDataPortionBytes = Arrays.copyOfRange(rawBytes, 9, length);
        byte[] variableDataPortionDecodedBytes = xorBytes(variableDataPortionBytes);
        String variableDataPortionStr = new String(variableDataPortionDecodedBytes, StandardCharsets.UTF_8);

        if (variableDataPortionStr.contains("|")) {
            // Fields are split on '|'. Index 1 is returned, so at least three fields are required.
            String[] fields = variableDataPortionStr.split("\\|");
            // We need at least 3 fields
            if (fields.length < 3) {
                return null;
            }
            String checksum = fields[1];
            String lotCode = fields[2];
            return checksum;
        }
        return null;
    }

    public static String parse(final byte[] rawBytes) {
        // Null input and anything shorter than 128 bytes return null before the header is read.
        if (rawBytes == null || rawBytes.length < 128) {
            return null;
        }
        return hasHeaderMagic(rawBytes) ? parseFields(rawBytes) : null;
    }
}
