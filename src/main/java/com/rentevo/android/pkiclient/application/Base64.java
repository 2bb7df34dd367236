package com.rentevo.android.pkiclient.application;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Base64 encoder/decoder.
 * <p>
 * Usage is very straightforward:<br>
 *
 * <pre>
 * String encoded = Base64.encode( byte32 );
 * // ...or decoding is:
 * byte32 = Base64.decode( encoded );
 * </pre>
 */
public class Base64 {

    public static final String base64String = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    /**
     * The 64 base64 digits followed by the padding character.
     */
    public static final char base64Digits[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

    /**
     * Maps a character code to its digit value: 'A'..'Z' give 0..25, 'a'..'z' 26..51, '0'..'9'
     * 52..61, '+' 62, '/' 63 and '=' 64. Every other code maps to -1. A size of 125 covers 'z'
     * (122), the highest code used.
     */
    public static byte[] getBase64Values() {
        int maxChar = 125;
        byte[] indexes = new byte[maxChar];
        Arrays.fill(indexes, (byte) -1);
        for (byte i = 0; i < base64Digits.length; ++i) {
            indexes[base64Digits[i]] = i;
        }
        return indexes;
    }

    public static final byte[] base64Values = getBase64Values();

    static final byte[] TEST_DATA = {1, 2, 3, 0, 0, 0, -1, -1, -1, -1};

    int MAX_LINE_LENGTH = 72;

    private static ByteArrayOutputStream getBAOS(int size) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
        return baos;
    }

    private static void releaseBAOS(ByteArrayOutputStream baos) {
        try {
            baos.close();
        } catch (IOException e) {
        }
    }

    private static StringBuffer getStringBuffer(int size) {
        StringBuffer sb = new StringBuffer(size);
        return sb;
    }

    private static void releaseStringBuffer(StringBuffer sb) {
    }

    /**
     * Decode the string passed in
     *
     * @param encodedString the encoded string
     * @return the decoded bytes
     */
    public static byte[] decode(String encodedString) {

        // Only a capacity estimate: 4 characters give 4*6/8+3 = 6, enough for the 3 bytes they
        // decode to.
        int bufferSize = encodedString.length() * 6 / 8 + 3;
        ByteArrayOutputStream ouput = getBAOS(bufferSize);
        int bits = 0;
        int nBits = 0;

        for (int i = 0; i < encodedString.length(); ++i) {

            char c = encodedString.charAt(i);
            // Characters past the table, and those mapped to -1 such as CR and LF, are skipped, so
            // line-broken output decodes.
            if (c >= base64Values.length) {
                continue;
            }
            byte value = base64Values[c];
            if (value < 0) {
                continue;
            }
            // '=' (value 64) ends decoding, and any fewer than 8 leftover bits are dropped.
            if (value >= 64) {
                break;
            }
            // Older bits shift out of the int, but only the low nBits are ever read. For example,
            // "TWFu" yields 24 bits and so three bytes.
            bits = (bits << 6) | value;
            nBits += 6;
            if (nBits >= 8) {
                ouput.write((bits >> (nBits - 8)) & 0xFF);
                nBits -= 8;
            }
        }

        byte result[] = ouput.toByteArray();
        releaseBAOS(ouput);
        return result;
    }

    /**
     * Encode bytes.
     *
     * @param bytes bytes to be encoded
     * @param noBreaks false to break the lines
     * @return the encoded string
     */
    public static String encode(byte[] bytes, boolean noBreaks) {

        int bits = 0;
        StringBuffer output = new StringBuffer();
        int nBits = 0;
        int nGroups = 0;

        for (int i = 0; i < bytes.length; ++i) {

            // mask the byte to its unsigned value before appending it to the bit buffer
            bits = (bits << 8) | (bytes[i] & 0xFF);
            nBits += 8;
            // Each full 6 bits becomes one digit. A single input byte yields one digit here and
            // leaves 2 bits over.
            while (nBits >= 6) {
                int index = 0x3F & (bits >> (nBits - 6));
                output.append(base64Digits[index]);
                nBits -= 6;
                nGroups += 1;
                // After every 72 digits a CRLF is added unless noBreaks is set. nGroups restarts
                // at 0, and because 72 is a multiple of 4 the padding count below is unaffected.
                if (nGroups >= 72) {
                    if (!noBreaks) {
                        output.append("\r\n");
                    }
                    nGroups = 0;
                }
            }
        }

        if (nBits > 0) { // incomplete group
            // The remaining bits are left-aligned and zero-filled into one last digit.
            int index = 0x3F & (bits << (6 - nBits));
            output.append(base64Digits[index]);
            nGroups += 1;
        }

        // pad padding
        switch (nGroups % 4) {
            // A remainder of 2 means one byte past a multiple of three, and 3 means two bytes. For
            // example, 10 bytes give 14 digits plus "==".
            case 1:
                output.append("===");
                break;

            case 2:
                output.append("==");
                break;

            case 3:
                output.append("=");
                break;

            default:
                break;
        }

        String s = output.toString();
        releaseStringBuffer(output);
        return s;
    }

    /**
     * Encode the bytes to Base64 with line break
     *
     * @param bytes bytes to be encoded
     * @return base64 encoded string of the bytes
     */
    public static String encode(byte[] bytes) {
        return encode(bytes, false);
    }

    /**
     * Testing and example
     *
     * @param args paths of files to encode
     */
    public static void main(String[] args) {

        try {

            System.out.println("running " + Base64.class + ".main()");

            System.out.println("argc=" + args.length);

            for (int i = 0; i < args.length; i++) {
                System.out.println("   [" + i + "] " + args[i]);
                byte fileData[] = readBinaryContent(args[i]);
                String s = encode(fileData);
                System.out.println(s);
                if (Arrays.equals(decode(s), fileData)) {
                    System.out.println("\nPASS!!");
                } else {
                    System.out.println("\n### FAIL: testData != TEST_DATA!!");
                }
                System.out.println("\n\n");
            }
            System.out.println("\n\nTEST_DATA");
            // TEST_DATA is 10 bytes, so it encodes to 14 digits plus "==" and must decode back to
            // the same bytes.
            byte testData[] = TEST_DATA;
            String s = encode(testData);
            System.out.println(s);
            byte retrievedData[] = decode(s);
            System.out.println("\n\n");
            if (Arrays.equals(retrievedData, testData)) {
                System.out.println("PASS!!");
            } else {
                System.out.println("### FAIL: testData != TEST_DATA!!");
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
    } // end main

    /**
     * Read the file content in the path passed in
     *
     * @param path the file path
     * @return the file content as byte array
     * @throws java.io.IOException
     */
    public static byte[] readBinaryContent(String path) throws IOException {
        return readBinaryContent(new File(path));
    }

    /**
     * Read the file content of the file passed in
     *
     * @param file the file
     * @return the file content as byte array
     * @throws java.io.IOException
     */
    public static byte[] readBinaryContent(File file) throws IOException {
        byte[] b = new byte[(int) file.length()];
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
        is.read(b);
        is.close();
        return b;
    }

} // end class Base64
