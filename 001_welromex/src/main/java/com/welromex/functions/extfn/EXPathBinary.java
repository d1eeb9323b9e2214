package com.welromex.functions.extfn;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;
import java.nio.charset.UnmappableCharacterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.om.One;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ZeroOrMore;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

/**
 * Implementation of the functions of the EXPath binary module.
 */
public class EXPathBinary {
    /*
     * Constants for the function library
     */
    public static final double VERSION = 1.0;
    public final static String NAMESPACE = "http://expath.org/ns/binary";
    public final static String PREFIX = "bin";

    public final static String ERROR_NAMESPACE = "http://expath.org/ns/binary";
    public final static String ERROR_PREFIX = "bin";

    private static final String defaultEndianness = "BE";
    /*
     * Constant error names
     */
    private static final String ERROR_DIFFERENT_LENGTH_ARGUMENTS = "differing-length-arguments";
    private static final String ERROR_INDEX_BEFORE_START         = "index-out-of-range";
    private static final String ERROR_INDEX_AFTER_END            = "index-out-of-range";
    private static final String ERROR_NEGATIVE_SIZE              = "negative-size";
    private static final String ERROR_EMPTY_SEARCH_ITEM          = "empty-search-item";
    private static final String ERROR_OCTET_RANGE                = "octet-out-of-range";
    private static final String ERROR_NON_NUMERIC_CHAR           = "non-numeric-character";
    private static final String ERROR_UNKNOWN_ENCODING           = "unknown-encoding";
    private static final String ERROR_CONVERSION                 = "conversion-error";
    private static final String ERROR_SIGNIFICANCE_ORDER         = "unknown-significance-order";

    /**
     * Utility function to construct an exception.
     * @param message
     * @param code Name of the error
     * @throws XPathException
     */
    private static void error(String message, String code)
          throws XPathException {
        // The error code is a QName in the binary module's namespace, built from one of the
        // constant error names.
        XPathException e = new XPathException(message);
        e.setErrorCodeQName(new StructuredQName(ERROR_PREFIX, ERROR_NAMESPACE, code));
        throw e;
    }

    /**
     * Output a single binary item
     * @param result The EXPath binary item
     * @return The xdm item
     */
    private static One<Base64BinaryValue> one(byte[] result)
    {
        // Wraps the array without copying it here, so callers always pass a freshly built array.
        return new One<Base64BinaryValue>(new Base64BinaryValue(result));
    }

    /*
     * ------------------------------------------------------------------
     * Error checkers
     * ------------------------------------------------------------------
     */

    /** <p>Check that a request to access a portion of a binary data item is valid.
     * The call is invalid if either
     * <ul><li>the index is negative</li>
     * <li>the length is negative</li>
     * <li>the index is not less than the length of the binary value</li>
     * <li>the index plus length is bigger than the length of the binary value</li>
     * </ul>
     * <p>This variant of check fails if the requested index points to precisely the end of the binary value being
     * accessed.
     * @param value The binary value being accessed
     * @param offset The portion index
     * @param length The length of the requested portion
     * @throws XPathException Reports invalid arguments
     */
    private static void checkIndex(Base64BinaryValue value, int offset, int length)
            throws XPathException {
        if (offset < 0) {
            error("Attempting to retrieve data before the start of a binary data type",
                  ERROR_INDEX_BEFORE_START);
        }
        int len = value.getLengthInOctets();
        if (length < 0)
            error("Requested length of binary section is negative", ERROR_NEGATIVE_SIZE);
        // Strict check: an offset equal to the length fails even for a zero length.
        if (offset >= len)
            error("Attempting to retrieve data beyond the end of a binary data type; index:" + offset +
                    " data:" + len, ERROR_INDEX_AFTER_END);
        // Also covers a section that runs past the end, for example offset 6 with length 4 on 8
        // octets.
        if (offset + length > len)
            error("Attempting to retrieve data beyond the end of a binary data type; index:" + (offset+length) +
                    " data:" + len, ERROR_INDEX_AFTER_END);
    }

    /** <p>Check that a request to access a portion of a binary data item is valid.
     * The call is invalid if either
     * <ul><li>the index is negative</li>
     * <li>the length is negative</li>
     * <li>the index is bigger than the length of the binary value</li>
     * <li>the index plus length is bigger than the length of the binary value</li>
     * </ul>
     * <p>This variant of check is designed for use in the case when it is valid for the requested portion
     * to be 0 length, so fails only if the requested index points beyond the end of the binary value being
     * accessed.
     * @param value The binary value being accessed
     * @param offset The portion index
     * @param length The length of the requested portion
     * @throws XPathException Reports invalid arguments
     */
    private static void checkIndexInclusive(Base64BinaryValue value, int offset, int length)
            throws XPathException {
        if (offset < 0) {
            error("Attempting to retrieve data before the start of a binary data type",
                  ERROR_INDEX_BEFORE_START);
        }
        int len = value.getLengthInOctets();
        if (length < 0)
            error("Requested length of binary section is negative", ERROR_NEGATIVE_SIZE);
        // Offset equal to the length is allowed, which permits zero-length access at the end.
        if (offset > len)
            error("Attempting to retrieve data beyond the end of a binary data type; index:" + offset +
                    " data:" + len, ERROR_INDEX_AFTER_END);
        // That caters for the offset always saying 'at least' one beyond the end
        if (offset + length > len)
            error("Attempting to retrieve data beyond the end of a binary data type; index:" + (offset+length) +
                    " data:" + len, ERROR_INDEX_AFTER_END);
    }

    /**
     * Check items are the same length
     * @param value1
     * @param value2
     * @throws XPathException
     */
    private static void checkSameLength(ZeroOrOne<Base64BinaryValue> value1, ZeroOrOne<Base64BinaryValue> value2)
            throws XPathException {
        // When either argument is empty, no length error is raised. The bitwise callers then
        // return the empty sequence.
        if (value1.head() == null || value2.head() == null)
            return;

        if (value1.head().getLengthInOctets() != value2.head().getLengthInOctets())
            error("The arguments to a bitwise operation are differing lengths", ERROR_DIFFERENT_LENGTH_ARGUMENTS);
    }

    /**
     * Utility to parse the numeric representation string into an endian sense.
     * @param value An EXPath description
     * @return true only if BigEndian.
     * @throws XPathException
     */
    private static boolean endianness(One<StringValue> value) throws XPathException {
        String s = value.getStringValue();

        // Matching ignores case, and each byte order has three accepted spellings.
        if (s.equalsIgnoreCase("BE") || s.equalsIgnoreCase("most-significant-first") || s.equalsIgnoreCase("big-endian")) {
            return true;
	} else if (s.equalsIgnoreCase("LE") || s.equalsIgnoreCase("least-significant-first") || s.equalsIgnoreCase("little-endian")) {
            return false;
        } else error("Unrecognized octet-order request:" + s, ERROR_SIGNIFICANCE_ORDER);

        // Unreachable in practice, because error() always throws; the return only satisfies the
        // compiler.
        return false;
    }

    /**
     * The core constructor - decode a string of numeric representations into 1 byte each
     * @param s String to decode
     * @param base Base of the representation (2,16)
     * @param bitLength Length of each character (1,4)
     * @return Unpacked binary
     * @throws XPathException
     */
    private static One<Base64BinaryValue> inputNumber(String s, int base, int bitLength)
            throws XPathException {
        // Total bit count of the digits, for example 3 hex digits times 4 bits gives 12.
        int bits = s.length()*bitLength;
        // How many characters will make up one octet?
        int charsPerOctet = 8/bitLength;
        // How long will the result be?
        int octetLength = (bits+7)/8;
        // If there are not enough characters to make the last octet (which might be the only one!)
        int padLength = bits%8;
        // Rounded up to whole octets, so 12 bits need 2 octets and 0 characters give an empty
        // array.
        byte[] result = new byte[octetLength];

        // The number of characters to make the first octet; extra padding is allowed at the beginning
        int offset = 0;
        // Leading characters that don't fill a whole octet form the first octet on their own, so
        // short input is padded at the front. For example, hex "abc" gives 12 bits and two octets:
        // "a" becomes 0x0A, then "bc" becomes 0xBC.
        int end    = ((padLength == 0) ? charsPerOctet : (padLength/bitLength));
        int b = 0;
        try {
            // Every pass after the first consumes exactly charsPerOctet characters, since the
            // first chunk absorbed any remainder.
            while(offset < s.length()) {
                String substring = s.substring(offset,end);

                // If the substring is not valid, Java will throw an Exception; a sign is no digit
                if (substring.startsWith("+") || substring.startsWith("-")) {
                    throw new NumberFormatException(substring);
                }
                result[b++] = (byte)(Integer.parseInt(substring, base) & 0xFF);
                offset = end;
                end = offset + charsPerOctet;
            }
        } catch (NumberFormatException nfe) {
            // error() throws, so the partly filled result is never returned.
            error("Wrong character in base "+base+" binary constructor string:"+s, ERROR_NON_NUMERIC_CHAR);
        }

        return one(result);
    }


    /*
     * ------------------------------------------------------------------
     *               THE FUNCTIONS TO IMPLEMENT 
     * ------------------------------------------------------------------
     */

    /**
     * The version of the Binary libraries.
     * @return VERSION
     */
    public static One<BigDecimalValue> version() {
        try {
            // The 1.0 double converts exactly, so the ValidationException branch is not expected
            // to run.
            return new One<BigDecimalValue>(new BigDecimalValue(VERSION));
        } catch (ValidationException ve) {
            ve.printStackTrace();
        }
        return null;
    }

    /**
     * Input a list of numbers in Base 16
     * @param s String of hex values
     * @return Binary octets
     * @throws XPathException
     */
    public static ZeroOrOne<Base64BinaryValue> hex(ZeroOrOne<StringValue> s)
          throws XPathException {
        if (s.head() == null)
            return ZeroOrOne.empty();

        return inputNumber(s.getStringValue(), 16, 4);
    }

    /**
     * Input a list of numbers in Base 2
     * @param s String of binary representations
     * @return Binary octets
     * @throws XPathException
     */
    public static ZeroOrOne<Base64BinaryValue> bin(ZeroOrOne<StringValue> s)
          throws XPathException {
        if (s.head() == null)
            return ZeroOrOne.empty();

        return inputNumber(s.getStringValue(), 2, 1);
    }

    /**
     * Input a list of numbers in Base 8.
     * <p>This is done in a very a simple minded manner.</p>
     * <p>Each character is checked for being '0'-'7'.
     * If so, it is turned into 3 '0' and '1' digits in binary then
     * appended to the rest of the string.
     * An alternative would be to use Integer.parseInt() with base 8, then format in binary.
     * @param s String of octal values
     * @return Binary octets
     * @throws XPathException
     */
    public static ZeroOrOne<Base64BinaryValue> octal(ZeroOrOne<StringValue> s)
            throws XPathException {
        if (s.head() == null)
            return ZeroOrOne.empty();

        String binary = "";
        for(char c : s.getStringValue().toCharArray()) {
            if (c < '0' || c > '7') {
                error("Wrong character in base 8 binary constructor string:"+ c, ERROR_NON_NUMERIC_CHAR);
            }

            // The characters '0' to '7' share their low three bits with the digit values, so
            // masking the char code gives the octal digit's bits. For example, '5' gives 101.
            binary += ((c & 4) == 0) ? "0" : "1";
            binary += ((c & 2) == 0) ? "0" : "1";
            binary += ((c & 1) == 0) ? "0" : "1";
        }
        // Each octal digit adds 3 bits, so the bit string is rarely a multiple of 8. inputNumber
        // pads it at the front, so "17" (001111) becomes the single octet 0x0F.
        return inputNumber(binary, 2, 1);
    }

    /**
     * The number of bytes in the argument
     * @param value
     * @return The length of the binary value
     */
    public static One<IntegerValue> length(One<Base64BinaryValue> value) {
        return One.integer(value.head().getLengthInOctets());
    }

    /**
     * Turn a binary arg into an array of numbers 0-255
     * @param value
     * @return An array of numbers 0-255 representing the bytes
     */
    public static ZeroOrMore<IntegerValue> toOctets(One<Base64BinaryValue> value) {
        List<IntegerValue> result = new ArrayList<IntegerValue>();
        for(byte b : value.head().getBinaryValue()) {
            // Masking with 0xFF maps signed bytes to 0-255. For example, byte -1 becomes 255.
            result.add(new Int64Value(b & 0xFF));
        }
        return new ZeroOrMore<IntegerValue>(result);
    }

    /**
     * Turn an array of numbers 0-255 into a binary array
     * @param value An array of numbers 0-255 representing the bytes
     * @return A binary value
     * @throws XPathException
     */
    public static One<Base64BinaryValue> fromOctets(ZeroOrMore<IntegerValue> value)
    throws XPathException {
        // An empty sequence gives a zero-length binary value, not the empty sequence.
        if (value.head() == null)
            return one(new byte[0]);

        // Use an dynamic Array to store the information
        ArrayList<Byte> ba = new ArrayList<Byte>();
        for (IntegerValue iv : value) {
            long v = iv.longValue();
            // Values outside 0-255 are rejected rather than truncated, so 256 raises an error
            // instead of becoming 0.
            if (0 > v || v > 0xFF) {
                error("Integer outside octet range in binary constructor:" + v, ERROR_OCTET_RANGE);
            }

            ba.add((byte)(v));
        }

        // Now load into a static array for Saxon
        byte br[] = new byte[ba.size()];
        int i = 0;
        for (Byte b : ba) {
            br[i++] = b;
        }

        return one(br);
    }

    /**
     * Concatenate binary arguments
     * @param value An array of byte arrays
     * @return A byte array
     * @throws XPathException
     */
    public static One<Base64BinaryValue> join(ZeroOrMore<Base64BinaryValue> value)
            throws XPathException {

        // First get the length of all arrays
        int len = 0;
        SequenceIterator si = value.iterate();
        Base64BinaryValue bv;
        // Two passes over the sequence: the first sums the lengths so the result is allocated
        // once, and the second copies each value in order.
        while((bv = (Base64BinaryValue)si.next()) != null) {
            len += bv.getLengthInOctets();
        }

        byte[] result = new byte[len];

        // Then concatenate them
        int i = 0;
        si = value.iterate();
        while((bv = (Base64BinaryValue)si.next()) != null) {
            int lb = bv.getLengthInOctets();
            System.arraycopy(bv.getBinaryValue(), 0, result, i, lb);
            i+= lb;
        }

        return one(result);
    }

    /**
     * Insert byte array B into array A at offset O
     * @param value Byte array A
     * @param offset O
     * @param extra Byte array B
     * @return Modified byte array A
     * @throws XPathException
     */
    public static ZeroOrOne<Base64BinaryValue> insertBefore(ZeroOrOne<Base64BinaryValue> value, One<IntegerValue> offset, ZeroOrOne<Base64BinaryValue> extra)
            throws XPathException {

        // Input array
        if (value.head() == null)
            return ZeroOrOne.empty();

        int valLen = value.head().getLengthInOctets();
        // The offset is narrowed to int. Values outside the int range wrap before the range check
        // sees them.
        int off = (int)offset.head().longValue();

        // When extra is empty, the input is returned unchanged and offset is not checked.
        if (extra.head() == null)
            return value;

        // Check index within value
        checkIndexInclusive(value.head(), off, 0);

        // Get length of extra
        int extraLen = extra.head().getLengthInOctets();

        // The result is exactly the two lengths added, so the three copies below fill it with no
        // gaps.
        byte[] result = new byte[valLen+extraLen];

        // Copy bytes from value until offset
        System.arraycopy(value.head().getBinaryValue(), 0, result, 0, off);

        // Copy extra in
        System.arraycopy(extra.head().getBinaryValue(), 0, result, off, extraLen);

        // Copy bytes from value from offset to end
        System.arraycopy(value.head().getBinaryValue(), off, result, off+extraLen, valLen-off);

        return one(result);
    }

    /**
     * Copy a portion of a byte array to a new array
     * @param value Byte array
     * @param start Offset of portion
     * @return Section from offset to end of value array
     * @throws XPathException
     */
    public static ZeroOrOne<Base64BinaryValue> part(ZeroOrOne<Base64BinaryValue> value, One<IntegerValue> start)
            throws XPathException {
        if (value.head() == null)
            return ZeroOrOne.empty();

        // Clamped to 0, so a start at or past the end asks for an empty portion.
        // checkIndexInclusive still rejects a start beyond the end.
        int len = Math.max(0, (int)(value.head().getLengthInOctets() - start.head().longValue()));

        return part(value, start, One.integer(len));
    }

    /**
     * Copy a portion of a byte array into a new array
     * @param value Byte array
     * @param start Offset of selection area
     * @param length Length of area
     * @return A newly allocated byte array containing the selected area
     * @throws XPathException
     */
    public static ZeroOrOne<Base64BinaryValue> part(ZeroOrOne<Base64BinaryValue> value, One<IntegerValue> start, One<IntegerValue> length)
            throws XPathException {
        if (value.head() == null)
            return ZeroOrOne.empty();

        int off = (int)start.head().longValue();
        int len = (int)length.head().longValue();

        // Check the arguments
        checkIndexInclusive(value.head(), off, len);

        // A request covering the whole value returns the argument itself rather than a copy.
        if (off == 0 && len == value.head().getLengthInOctets())
            return value;

        byte[] result = new byte[len];

        // Copy a portion of the original array to a new array
        System.arraycopy(value.head().getBinaryValue(), off, result, 0, len);

        return one(result);
    }

    /**
     * Return the index in the byte array value where the byte string starts
     * @param value Byte array to search
     * @param search Search pattern
     * @return The offset into value, or the empty sequence
     * @throws XPathException
     */
    public static ZeroOrOne<IntegerValue> find(ZeroOrOne<Base64BinaryValue> value, One<Base64BinaryValue> search)
            throws XPathException {
        return find(value, One.integer(0), search);
    }

    /**
     * Return the index in the byte array value where the byte string starts, starting at an optional index.
     * <p>This is implemented using the KMP search.</p>
     * <p>The KMP is useful if the search pattern is compiled (using #computeFailure(byte[] pattern)) then applied
     * to different data. Otherwise, the simpler brute force pattern detection algorithm may be better, as it
     * does not have the overhead of setting up the pattern for searching.</p>
     * @param value Byte array to search
     * @param search Search pattern
     * @param offset The offset to start searching
     * @return The offset into value, or the empty sequence
     * @throws XPathException
     */
    public static ZeroOrOne<IntegerValue> find(ZeroOrOne<Base64BinaryValue> value, One<IntegerValue> offset, One<Base64BinaryValue> search)
            throws XPathException {
        if (value.head() == null)
            return ZeroOrOne.empty();

        // The main byte array
        byte[] in = value.head().getBinaryValue();

        // convert from One to int
        int off = (int)offset.head().longValue();

        // If an empty pattern, just return the offset provided
        if (search.head().getLengthInOctets() == 0)
            return offset;

        // Check for errors
        checkIndex(value.head(), off, 0);

        // The search pattern
        byte[] s = search.head().getBinaryValue();

        // Call KMP search
        int i = find(in, s, off);

        // Search pattern not found
        if (i == -1)
            return ZeroOrOne.empty();

        return One.integer(i);
    }

    /**
     * Find the start position of the pattern within the byte array.
     * Implemented using the Knuth-Morris-Pratt algorithm.
     * @param data Bytes to search
     * @param pattern Pattern to locate
     * @param offset Staring offset
     * @return The offset within the data array, or -1 if not found
     */
    private static int find(byte[] data, byte[] pattern, int offset) {
        int[] failure = computeFailure(pattern);

        int j = 0;
        if (data.length == 0)
            return -1;
        // Standard KMP scan. j counts how many pattern bytes currently match, and a mismatch falls
        // back through the failure table without moving back in the data.
        for (int i = offset; i < data.length; i++) {
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) {
                j++;
            }
            if (j == pattern.length) {
                // i is the index of the last matched byte, so the match started pattern.length - 1
                // bytes earlier.
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    /**
     * Computes the failure function using a boot-strapping process,
     * where the pattern is matched against itself.
     * Implemented using the Knuth-Morris-Pratt algorithm.
     * @param pattern Pattern to locate
     * @return Array of failures
     */
    private static int[] computeFailure(byte[] pattern) {
        int[] failure = new int[pattern.length];

        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            // failure[i] is the length of the longest proper prefix of pattern[0..i] that is also
            // a suffix of it. For example, "ABAB" gives [0,0,1,2].
            while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            failure[i] = j;
        }

        return failure;
    }

    /**
     * Look at the encoding and make sure it is supported.
     * <p>It turns out that Java supports more than is required,
     * but allows UTF-8 UTF-16 US-ASCII ASCII ISO-8859-1
     * @param encoding
     * @throws XPathException
     */
    private static void checkEncoding(One<StringValue> encoding) throws XPathException {
        // Upper-casing makes the comparison ignore case, so "utf-8" is accepted.
        String se = encoding.getStringValue().toUpperCase();

        if (!(se.equals("UTF-8") || se.equals("UTF-16") || se.equals("US-ASCII") || se.equals("ASCII") || se.equals("ISO-8859-1"))) {
            error("Unsupported encoding in binary encode/decode:" + encoding.getStringValue(), ERROR_UNKNOWN_ENCODING);
        }
    }

    /** Decode a binary array to a String using "UTF-8"
     * @param value the array of bytes to convert
     * @return The String representation
     * @throws XPathException Loosely-bound encoding
     * @throws UnsupportedEncodingException Incorrect encoding name
     */
    public static ZeroOrOne<StringValue> decodeString(ZeroOrOne<Base64BinaryValue> value)
            throws XPathException, UnsupportedEncodingException {
        return decodeString(value, One.string("UTF-8"), One.integer(0));
    }

    /** Decode a binary array to a String using the given encoding
     * @param value the array of bytes to convert
     * @param encoding The encoding scheme used
     * @return
     * @throws XPathException
     * @throws UnsupportedEncodingException
     */
    public static ZeroOrOne<StringValue> decodeString(ZeroOrOne<Base64BinaryValue> value, One<StringValue> encoding)
            throws XPathException, UnsupportedEncodingException {
        return decodeString(value, encoding, One.integer(0));
    }

    /** Decode a binary array to a String using the given encoding
     * @param value the array of bytes to convert
     * @param encoding The encoding scheme used
     * @param offset Where to start decoding
     * @return
     * @throws UnsupportedEncodingException
     * @throws XPathException
     */
    public static ZeroOrOne<StringValue> decodeString(ZeroOrOne<Base64BinaryValue> value, One<StringValue> encoding, One<IntegerValue> offset)
            throws UnsupportedEncodingException, XPathException {
        if (value.head() == null)
            return ZeroOrOne.empty();

        // The count of bytes from offset to the end. A negative value, from an offset past the
        // end, is rejected by the range check that follows.
        int len = (int)(value.head().getLengthInOctets() - offset.head().longValue());

        return decodeString(value, encoding, offset, One.integer(len));
    }

    /**<p>Decode a portion of a binary array to a String using the given encoding.
     * Malformed or unmappable input is reported as a conversion error.</p>
     * @param value the array of bytes to convert
     * @param encoding The encoding scheme used
     * @param offset Where to start decoding
     * @param size The length to decode
     * @return
     * @throws UnsupportedEncodingException
     * @throws XPathException
     */
    public static ZeroOrOne<StringValue> decodeString(ZeroOrOne<Base64BinaryValue> value, One<StringValue> encoding, One<IntegerValue> offset, One<IntegerValue> size)
            throws UnsupportedEncodingException, XPathException {
        if (value.head() == null)
            return ZeroOrOne.empty();

        // Check the encoding used
        checkEncoding(encoding);

        int off = (int)offset.head().longValue();
        int len = (int)size.head().longValue();

        // Check the arguments
        checkIndexInclusive(value.head(), off, len);

        // If the x-length is zero, just return empty string
        if (len == 0) {
            return One.string("");
        }

        // Prepare the decoder
        Charset charSet = Charset.forName(encoding.getStringValue());
        CharsetDecoder decoder = charSet.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.REPORT);

        // Set the input and output buffers
        ByteBuffer in = ByteBuffer.wrap(value.head().getBinaryValue(), off, len);

        // For the accepted encodings, each decoded char uses at least one input byte, so len chars
        // are enough capacity.
        char[] outChars = new char[len];
        CharBuffer out = CharBuffer.wrap(outChars);

        // Do the work
        CoderResult res = decoder.decode(in, out, true);
        // Passing true marks the end of input, so a truncated multi-byte sequence at the end is
        // reported as malformed.
        if (res.isError()) {
            if (res.isMalformed()) error("Malformed input in decoding", ERROR_CONVERSION);
            if (res.isUnmappable()) error("Unmappable input in decoding", ERROR_CONVERSION);
            error("Other error in decoding", ERROR_CONVERSION);
        }
        // Only the chars the decoder actually wrote are kept. For example, 4 bytes of UTF-16 give
        // 2 chars.
        char[] resChars = new char[out.position()];
        System.arraycopy(outChars, 0, resChars, 0, out.position());
        return One.string(new String(resChars));
    }

    /** Encode a String into a byte array using the UTF-8 encoding.
     * @param value String to convert
     * @return Resultant byte array
     * @throws XPathException
     * @throws UnsupportedEncodingException
     */
    public static ZeroOrOne<Base64BinaryValue> encodeString(ZeroOrOne<StringValue> value)
            throws XPathException, UnsupportedEncodingException {
        return encodeString(value, One.string("UTF-8"));
    }

    /**
     * Encode a String into a byte array using the given encoding.
     * This produces a sensible result when using ASCII as the encoding. Produces UNICODE if UTF-8 or UTF-16
     * are used as the encoding
     * @param value String to convert
     * @param encoding Which encoding to use (takes the StringValue)
     * @return The resulting byte array
     * @throws XPathException
     * @throws UnsupportedEncodingException
     */
    public static ZeroOrOne<Base64BinaryValue> encodeString(ZeroOrOne<StringValue> value, One<StringValue> encoding)
            throws XPathException, UnsupportedEncodingException {
        if (value.head() == null)
            return ZeroOrOne.empty();

        // Check the encoding used
        checkEncoding(encoding);

        // Prepare the encoder in the correct charset
        Charset charSet = Charset.forName(encoding.getStringValue());
        CharsetEncoder encoder = charSet.newEncoder();
        encoder.onMalformedInput(CodingErrorAction.REPORT);

        // Set the input and output buffers
        String s = value.head().getStringValue();

        CharBuffer in = CharBuffer.wrap(s);
        ByteBuffer out = null;
        
        // May throw Exceptions
        try {
            out = encoder.encode(in);
        } catch (MalformedInputException e) {
            error("Malformed input in encoding:"+e, ERROR_CONVERSION);
        } catch (UnmappableCharacterException e) {
            error("Unmappable input in encoding:"+e, ERROR_CONVERSION);
        } catch (CharacterCodingException e) {
            error("Character code problem in encoding:"+e, ERROR_CONVERSION);
        }

        // The encoder's buffer may have spare capacity, so only the bytes up to limit are copied.
        byte[] data = new byte[out.limit()];
        System.arraycopy(out.array(), 0, data, 0, out.limit());
        return one(data);
    }

    /**
     * Convert the contents of a (long) value into a byte array.
     * @param in Long to pack
     * @param length The number of bytes to use to store the result
     * @param big Set to big-endian if true
     * @return Octets derived from in
     */
    private static One<Base64BinaryValue> pack(long in, int length, boolean big) {
        byte[] result = new byte[length];

        if (big) {
            while (length > 0) {
                // Fills from the last index backwards, so the least significant byte ends up last.
                // For example, 0x0102 with length 2 gives [01 02].
                length--;
                // Get the least significant octet and store in result
                result[length] = (byte)(in & 0xFF);
                // Shift by a byte
                in >>= 8;
            }
        } else {
            int i = 0;
            // Little-endian puts the least significant byte first, so 0x0102 with length 2 gives
            // [02 01].
            while (length-- > 0) {
                // Get the least significant octet and store in result
                result[i++] = (byte)(in & 0xFF);
                // Shift by a byte
                in >>= 8;
            }
        }
        return one(result);
    }

    /**
     * Convert (long) bytes from a byte array into a long.
     * @param in Byte array to unpack to long
     * @param offset Offset to start converting
     * @param length How long to unpack (assumed max length is same or less that sizeof(long)
     * @param big Set to big-endian if true
     * @return Long composed of extracted bytes
     */
    private static long unpack(byte[] in, int offset, int length, boolean big) {
        long result = 0;

        if (big) {
            while (length-- > 0)
                // Insert the new byte by shifting the accumulated value left 8 bits
                // Mask of the byte (Java automatically sign extends it)
                result = (result << 8) + (in[offset++] & 0xFF);
        } else {
            // For little-endian, reading starts from the last byte so that the most significant
            // byte is shifted in first. For example, [01 02] becomes 0x0201.
            int off = offset+length;

            while (length-- > 0) {
                // Insert the new byte by shifting the accumulated value left 8 bits                
                // Mask of the byte (Java automatically sign extends it)
                result = (result << 8) + (in[--off] & 0xFF);
            }
        }
        return result;
    }

    /**
     * Copy a portion of a byte array into a buffer, in a specified endianness,
     * supporting an optional sign byte.
     * Used to prepare the bytes for constructing a BigInteger.
     * @param in Byte array to copy from
     * @param offset Offset to start copying
     * @param length How many bytes to copy
     * @param big Set to big-endian if true
     * @param unsigned Set to true if a sign byte should be prepended to the resulting byte array.
     * @return Byte array
     */
    private static byte[] unpackBytes(byte[] in, int offset, int length, boolean big, boolean unsigned) {
        // An extra leading zero byte makes BigInteger read the bytes as unsigned. For example,
        // [FF] becomes [00 FF], which is 255 rather than -1.
        byte[] out = new byte[length+(unsigned ? 1 : 0)];

        int i = unsigned ? 1 : 0;

        if (big) {
            while (length-- > 0)
                // Copy the bytes in their original order
                out[i++] = in[offset++];
        } else {
            int off = offset+length;

            while (length-- > 0) {
                // Copy the bytes in reverse order
                out[i++] = in[--off];
            }
        }
        return out;
    }
    

    /**
     * Convert 8 bytes from the argument into a double.
     * Uses big-endian format (default)
     * @param value 8 bytes to treat as an IEEE 64-bit double
     * @param offset Start offset
     * @return Double representation
     * @throws XPathException
     */
    public static One<DoubleValue> unpackDouble(One<Base64BinaryValue> value, One<IntegerValue> offset)
            throws XPathException {
        return unpackDouble(value, offset, One.string(defaultEndianness));
    }

    /**
     * Convert 8 bytes from the argument into a double.
     * Uses specified endianness
     * @param value 8 bytes to treat as an IEEE 64-bit double
     * @param offset Start offset
     * @param endian Byte order to use
     * @return Double representation
     * @throws XPathException
     */
    public static One<DoubleValue> unpackDouble(One<Base64BinaryValue> value, One<IntegerValue> offset, One<StringValue> endian)
            throws XPathException {
        int off = (int)offset.head().longValue();
        byte[] in = value.head().getBinaryValue();
        int len = 8;

        checkIndex(value.head(), off, len);

        long bits = unpack(in, off, len, endianness(endian));

        // Convert the 64 bit output to a double
        Double d = Double.longBitsToDouble(bits);

        // Fudge the double's representation
        return new One<DoubleValue>(new DoubleValue(d.isNaN() ? Double.NaN : d.doubleValue()));
    }

    /**
     * Convert 4 bytes from the argument into a float.
     * Uses big-endian format (default)
     * @param value 4 bytes to treat as an IEEE 32-bit float
     * @param offset Start offset
     * @return Float representation
     * @throws XPathException
     */
    public static One<FloatValue> unpackFloat(One<Base64BinaryValue> value, One<IntegerValue> offset)
            throws XPathException {
        return unpackFloat(value, offset, One.string(defaultEndianness));
    }

    /**
     * Convert 4 bytes from the argument into a float.
     * Uses specified endianness
     * @param value 4 bytes to treat as an IEEE 32-bit float
     * @param offset Start offset
     * @param endian Byte order to use
     * @return Float representation
     * @throws XPathException
     */
    public static One<FloatValue> unpackFloat(One<Base64BinaryValue> value, One<IntegerValue> offset, One<StringValue> endian)
            throws XPathException {
        int off = (int)offset.head().longValue();
        byte[] in = value.head().getBinaryValue();
        int len = 4;

        checkIndex(value.head(), off, len);

        long bits = unpack(in, off, len, endianness(endian));

        // Convert the 32 bit output to a float
        Float f = Float.intBitsToFloat((int)bits);

        // Fudge the float's representation
        return new One<FloatValue>(new FloatValue(f.isNaN() ? Float.NaN : f.floatValue()));
    }

    /**
     * Convert an array of byte to a BigInteger. The number will be unsigned as only one is needed.
     * Uses big-endian format (default)
     * @param value Byte array to convert to integer
     * @param offset The offset to startr reading from
     * @param length The number of bytes to read
     * @return Unpacked integer
     * @throws XPathException
     */
    public static One<IntegerValue> unpackUnsignedInteger(One<Base64BinaryValue> value, One<IntegerValue> offset, One<IntegerValue> length)
            throws XPathException {
        return unpackUnsignedInteger(value, offset, length, One.string(defaultEndianness));
    }

    /**
     * Convert an array of bytes to an Integer. The number will be unsigned as only one is needed.
     * Uses specified endianness
     * @param value Byte array to convert to integer
     * @param offset The offset to start reading from
     * @param length The number of bytes to read
     * @param endian Byte order to use
     * @return Unpacked integer
     * @throws XPathException
     */
    public static One<IntegerValue> unpackUnsignedInteger(One<Base64BinaryValue> value, One<IntegerValue> offset, One<IntegerValue> length, One<StringValue> endian)
            throws XPathException {
        boolean bigEnd = endianness(endian);
        int off = (int)offset.head().longValue();
        int len = (int)length.head().longValue();
        byte[] in = value.head().getBinaryValue();


        // Check arguments
        checkIndex(value.head(), off, len);

        // Simple case of zero length
        if (len == 0)
            return One.integer(0);

        // If the length is larger than a Java Long can hold, use a BigInteger
        if (len > 7) {
            // The +1 allows a sign byte, as BigInteger takes 2's complement
            BigInteger big = new BigInteger(unpackBytes(in, off, len, bigEnd, true));
            return new One<IntegerValue>(new BigIntegerValue(big));
        }
        // At most 7 bytes is at most 56 bits, so the long is always non-negative and needs no sign
        // handling.
        long result = unpack(in, off, len, bigEnd);

        return One.integer(result);
    }

    /**
     * Convert an array of byte to a BigInteger.
     * Uses big-endian format (default)
     * @param value Byte array to convert to integer
     * @param offset The offset to startr reading from
     * @param length The number of bytes to read
     * @return Unpacked integer
     * @throws XPathException
     */
    public static One<IntegerValue> unpackInteger(One<Base64BinaryValue> value, One<IntegerValue> offset, One<IntegerValue> length)
            throws XPathException {
        return unpackInteger(value, offset, length, One.string(defaultEndianness));
    }

    /**
     * Convert an array of bytes to an Integer.
     * Uses specified endianness
     * @param value Byte array to convert to integer
     * @param offset The offset to start reading from
     * @param length The number of bytes to read
     * @param endian Byte order to use
     * @return Unpacked integer
     * @throws XPathException
     */
    public static One<IntegerValue> unpackInteger(One<Base64BinaryValue> value, One<IntegerValue> offset, One<IntegerValue> length, One<StringValue> endian)
            throws XPathException {
        boolean bigEnd = endianness(endian);
        int off = (int)offset.head().longValue();
        int len = (int)length.head().longValue();
        byte[] in = value.head().getBinaryValue();

        // Check arguments
        checkIndex(value.head(), off, len);

        // Simple case of zero length
        if (len == 0)
            return One.integer(0);


        // If the first sign bit is set, the number in Java must be sign extended
        boolean negative = (in[bigEnd ? off : off+len-1] & 0x80) != 0;

        // If the length is larger than a Java Long can hold, use a BigInteger
        if (len > 7) {
            // BigInteger takes 2's complement, so no sign byte is added
            BigInteger big = new BigInteger(unpackBytes(in, off, len, bigEnd, false));
            return new One<IntegerValue>(new BigIntegerValue(big));
        }

        // Sets every bit above the unpacked bytes so the long keeps the sign. For example, len 2
        // with a negative value gives ~0xFFFF, which is 0xFFFF...FFFF0000. OR-ing it with 0x8001
        // then yields -32767.
        long signExt = negative ? ~((1L<<(8*len)) - 1L) : 0L;

        // The raw value holds only len*8 bits and is non-negative here, because len is at most 7.
        long result = unpack(in, off, len ,bigEnd);

        // For a non-negative value, signExt is 0 and the OR leaves the result unchanged.
        return One.integer(result | signExt);
    }

    /**
     * Convert a double into a 64 bit byte array.
     * Uses big-endian format (default)
     * @param value double to convert to bytes
     * @return Binary value of double
     * @throws XPathException
     */
    public static One<Base64BinaryValue> packDouble(One<DoubleValue> value)
            throws XPathException {
        return packDouble(value, One.string(defaultEndianness));
    }

    /**
     * Convert a double into a 64 bit byte array.
     * Uses specified endianness
     * @param value double to convert to bytes
     * @param endian Byte order to use
     * @return Binary value of double
     * @throws XPathException
     */
    public static One<Base64BinaryValue> packDouble(One<DoubleValue> value, One<StringValue> endian)
            throws XPathException {
        // Raw bits keep the exact NaN payload in the packed bytes.
        return pack(Double.doubleToRawLongBits(value.head().getDoubleValue()), 8, endianness(endian));
    }

    /**
     * Convert a float into a byte array
     * Uses big-endian format (default)
     * @param value float to convert to bytes
     * @return Binary value of float
     * @throws XPathException
     */
    public static One<Base64BinaryValue> packFloat(One<FloatValue> value)
            throws XPathException {
        return packFloat(value, One.string(defaultEndianness));
    }

    /**
     * Convert a float into a byte array
     * Uses specified endianness
     * @param value float to convert to bytes
     * @param endian Byte order to use
     * @return Binary value of float
     * @throws XPathException
     */
    public static One<Base64BinaryValue> packFloat(One<FloatValue> value, One<StringValue> endian)
            throws XPathException {
        return pack(Float.floatToRawIntBits(value.head().getFloatValue()), 4, endianness(endian));
    }

    /**
     * Convert an integer into a fixed length byte array.
     * If the requested length is larger than required, the leading bytes are set to 0xF..F if the integer arg is negative
     * If the requested length is smaller than required, only trailing bytes are stored.
     * Uses big-endian format (default).
     * @param value Integer to store
     * @param length Number of bytes to store in
     * @return A byte array
     * @throws XPathException
     */
    public static One<Base64BinaryValue> packInteger(One<IntegerValue> value, One<IntegerValue> length)
            throws XPathException {
        return packInteger(value, length, One.string(defaultEndianness));
    }

    /**
     * Convert an integer into a fixed length byte array.
     * If the requested length is larger than required, the leading bytes are set to 0xF..F if the integer arg is negative
     * If the requested length is smaller than required, only trailing bytes are stored.
     * Uses specified endianness
     * @param value Integer to store
     * @param length Number of bytes to store in
     * @param endian String specifying the byte ordering
     * @return A byte array
     * @throws XPathException
     */
    public static One<Base64BinaryValue> packInteger(One<IntegerValue> value, One<IntegerValue> length, One<StringValue> endian)
            throws XPathException {
        // The sign is checked before narrowing, because a negative size cannot be used as an array
        // length.
        if (length.head().signum() == -1) {
            error("Requested length of integer packing is negative", ERROR_NEGATIVE_SIZE);
        }

        int requestedLength = (int)length.head().longValue();

        BigInteger big = value.head().asBigInteger();
        
        // toByteArray gives the minimal big-endian two's complement form. For example, 255 gives
        // [00 FF] and -1 gives [FF].
        byte[] in = big.toByteArray();
        byte[] result = new byte[requestedLength];

         // Might need to pad the result
        if (big.signum() == -1)
            // Negative value: set any padding to 0xFF
            Arrays.fill(result, (byte)0xFF);

        // Length of the Java two's complement representation
        int suppliedLength = in.length;

        // See if endianness is required to be modified
        if (endianness(endian)) {
            // Copy the bytes to the end of the result reading from its end
            int bytesToCopy = Math.min(suppliedLength, requestedLength);
            // Keeps the least significant bytes when the value is longer than requested. For
            // example, 0x010203 packed into 2 bytes gives [02 03].
            System.arraycopy(in, suppliedLength-bytesToCopy, result, requestedLength-bytesToCopy, bytesToCopy);
        } else {
            // Copy the bytes to the start of the result reading from its end
            // and stop if either the required length is matched or the supplied length is exhausted.
            int i = 0;
            // Writes the bytes reversed, least significant first. The loop stops at the requested
            // length, or when the supplied bytes run out, leaving padding at the end.
            while (i < requestedLength && suppliedLength > 0)
                result[i++] = in[--suppliedLength];
        }

        return one(result);
    }

    /**
     * Add a number of octets of a specified value at the start of the byte array.
     * <p>If the pad size is 0, the original is returned.</p>
     * <p>Pad value defaults to 0</p>
     * @param value ZeroOrOne of array of bytes to work on
     * @param size Number of octets to add
     * @return The padded array
     * @throws XPathException
     */
    public static ZeroOrOne<Base64BinaryValue> padLeft(ZeroOrOne<Base64BinaryValue> value, IntegerValue size)
            throws XPathException {
        return padLeft(value, size, Int64Value.ZERO);
    }

    /**
     * Add a number of octets of a specified value at the start of the byte array.
     * <p>If the pad size is 0, the original is returned.</p>
     * @param value ZeroOrOne of array of bytes to work on
     * @param sizeIV Number of octets to add
     * @param octet 0-255 to pad with
     * @return The padded array
     * @throws XPathException
     */
    public static ZeroOrOne<Base64BinaryValue> padLeft(ZeroOrOne<Base64BinaryValue> value, IntegerValue sizeIV, IntegerValue octet)
            throws XPathException {
        
        if (value.head() == null)
            return ZeroOrOne.empty();

        int size = (int)sizeIV.longValue();
        int oct = (int)octet.longValue();

        if (size < 0)
            error("Pad size is negative", ERROR_NEGATIVE_SIZE);

        // The octet range is checked on the narrowed int, so it must be 0 to 255 after narrowing.
        if (oct < 0 || oct > 0xFF)
            error("Integer outside octet range in padding:" + oct, ERROR_OCTET_RANGE);

        // A zero pad returns the argument itself.
        if (size == 0)
            return value;

        int len         = value.head().getLengthInOctets();
        byte[] in       = value.head().getBinaryValue();

        byte[] result = new byte[len + size];

        // Fill at the start if not all zeros
        if (oct != 0) {
            // Newly allocated arrays are already zero, so only a non-zero octet needs filling.
            Arrays.fill(result, 0, size, (byte)oct);
        }

        // Copy into the 'end'
        System.arraycopy(in, 0, result, size, len);

        return one(result);
    }

    /**
     * Add a number of null bytes at the end of the byte array.
     * @param value Byte array to pad
     * @param size Number of octets to add
     * @return The padded array, or the original array
     * @throws XPathException
     */
    public static ZeroOrOne<Base64BinaryValue> padRight(ZeroOrOne<Base64BinaryValue> value, One<IntegerValue> size)
            throws XPathException {
        return padRight(value, size, One.integer(0));
    }

    /**
     * Add a number of octets of a specified value at the end of the byte array.
     * @param value Byte array to pad
     * @param sizeIV Number of octets to add
     * @param octet Octet to fill with
     * @return The padded array, or the original array
     * @throws XPathException
     */
    public static ZeroOrOne<Base64BinaryValue> padRight(ZeroOrOne<Base64BinaryValue> value, One<IntegerValue> sizeIV, One<IntegerValue> octet)
            throws XPathException {
        if (value.head() == null)
            return ZeroOrOne.empty();

        // Unbox the size and octet arguments into primitives
        int size = (int)sizeIV.head().longValue();
        int oct = (int)octet.head().longValue();

        if (size < 0)
            error("Pad size is negative", ERROR_NEGATIVE_SIZE);

        if (oct < 0 || oct > 0xFF)
            error("Integer outside octet range in padding:" + oct, ERROR_OCTET_RANGE);

        // If there is nothing to add, just return original value
        if (size == 0)
            return value;

        int len         = value.head().getLengthInOctets();
        byte[] in       = value.head().getBinaryValue();
        byte[] result   = new byte[len+size];

        // Copy over the original data
        System.arraycopy(in, 0, result, 0, len);

        // Fill the extra space if not all zeros
        if (oct != 0)
            Arrays.fill(result, len, len+size, (byte)oct);

        // Return the result in EXPath format
        return one(result);
    }

    /**
     * Shift the contents of a byte array left or right. This operation does not change the length of an array.
     * So the start or end information may be 'shifted' into oblivion.
     * <p>Across the array, the data is shifted by bit.
     * <p>Arrays are considered positive numbers, so a shift right will be unsigned:
     * zero bits are introduced at the left.</p>
     * @param value Byte array, interpreted as a very large integer
     * @param bitsIV Number of bits to shift left (or right if negative)
     * @return The shifted byte array
     * @throws XPathException
     */
    public static ZeroOrOne<Base64BinaryValue> shift(ZeroOrOne<Base64BinaryValue> value, One<IntegerValue> bitsIV)
            throws XPathException {
        if (value.head() == null) {
            return ZeroOrOne.empty();
        }

        // Unbox the shift argument into a primitive
        int bits = (int)bitsIV.head().longValue();

        // A zero shift returns the argument itself.
        if (bits == 0) {
            return value;
        }

        // The input value
        int len   = value.head().getLengthInOctets();
        byte[] in = value.head().getBinaryValue();
        // Output byte array
        byte[] result = new byte[len];

        // Calculate how many octets to shift, and how many bits to shift within the octets
        int shift      = Math.abs(bits);
        // Splits the shift into whole octets and leftover bits. For example, a shift of 10 means 1
        // whole octet plus 2 bits.
        int byteShift = shift/8;
        int bitShift  = shift % 8;

        // Output index, input index and the bits carried between octets
        int i = 0;
        int offset = 0;
        byte part = 0;

        if (bits > 0) {
            // A left shift by whole octets reads input starting byteShift in, and leaves the last
            // byteShift output octets zero.
            offset = byteShift;

            // Shift left, collapsing to the left
            int partShift = 8-bitShift;

            // If only need  complete octets, don't mask
            if (bitShift == 0) {
                while (offset < len)
                    result[i++] = in[offset++];
            } else {
                for(; offset < len; offset++) {
                    // The low bits of the current output octet come from the top bitShift bits of
                    // the next input octet. The last octet has no successor, so zero bits enter on
                    // the right.
                    part = (byte)(offset == len-1 ? 0 : ((in[offset+1] & 0xFF) >>> partShift));
                    // The int shift is truncated back to a byte, which drops the bits shifted out
                    // of the top. For example, 0x81 shifted left by 1 with part 0 gives 0x02.
                    result[i] = (byte)((in[offset] << bitShift) | part);
                    i++;
                }
            }

        } else {
            // Shift right, the output starts byteShift octets in
            i = byteShift;
            int partShift = 8-bitShift;

            // The output starts byteShift octets in, and those leading octets stay zero. Input
            // octets that would land past the end are dropped.
            while (i < len) {
                // Masking with 0xFF stops sign extension, so zero bits come in on the left. The
                // low bits dropped by the previous octet arrive through part.
                result[i] = (byte)(((in[offset]&0xFF)>>>bitShift) | part);
                // Keeps the low bitShift bits of this octet, moved to the top, for OR-ing into the
                // next output octet. When bitShift is 0, partShift is 8 and the byte cast makes
                // part 0.
                part = (byte)((in[offset]&0xFF)<<partShift);
                i++;
                offset++;
            }
        }

        return one(result);
    }

    /**
     * A bitwise inversion of the bits in the argument.
     * @param value Value ZeroOrOne byte array
     * @return Bit inverse of the argument
     */
    public static ZeroOrOne<Base64BinaryValue> not(ZeroOrOne<Base64BinaryValue> value) {
        if (value.head() == null)
            return ZeroOrOne.empty();

        int len   = value.head().getLengthInOctets();
        byte[] in = value.head().getBinaryValue();
        // Output byte array
        byte[] result = new byte[len];

        int i = 0;
        while (i < len) {
            // i is incremented after it is used as the index, so each byte is inverted in place
            // position by position.
            result[i] = (byte)~in[i++];
        }

        return one(result);
    }

    /**
     * Super-position OR of the bits in two byte arrays.
     * The arrays must be of the same length.
     * @param value1 ZeroOrOne byte array
     * @param value2 ZeroOrOne byte array
     * @return Bitwise OR of the two arrays
     */
    public static ZeroOrOne<Base64BinaryValue> or(ZeroOrOne<Base64BinaryValue> value1, ZeroOrOne<Base64BinaryValue> value2)
          throws XPathException {
        // The length check comes first, so that unequal operands fail even though the loop indexes
        // both arrays up to len.
        checkSameLength(value1, value2);
        if (value1.head() == null || value2.head() == null)
            return ZeroOrOne.empty();


        int len   = value1.head().getLengthInOctets();
        byte[] in1 = value1.head().getBinaryValue();
        byte[] in2 = value2.head().getBinaryValue();

        // Create output array
        byte[] result = new byte[len];

        for (int i = 0; i < len; i++) {
            result[i] = (byte)(in1[i] | in2[i]);
        }

        return one(result);
    }

    /**
     * Set overlap AND function on two byte arrays.
     * The arrays must be of the same length.
     * @param value1 ZeroOrOne byte array
     * @param value2 ZeroOrOne byte array
     * @return Result of set-overlap
     * @throws XPathException
     */
    public static ZeroOrOne<Base64BinaryValue> and(ZeroOrOne<Base64BinaryValue> value1, ZeroOrOne<Base64BinaryValue> value2)
            throws XPathException {
        checkSameLength(value1, value2);
        if (value1.head() == null || value2.head() == null)
            return ZeroOrOne.empty();

        int len   = value1.head().getLengthInOctets();
        byte[] in1 = value1.head().getBinaryValue();
        byte[] in2 = value2.head().getBinaryValue();

        // Create output array
        byte[] result = new byte[len];

        for (int i = 0; i < len; i++) {
            result[i] = (byte)(in1[i] & in2[i]);
        }

        return one(result);
    }

    /**
     * XOR the arrays together
     * @param value1 ZeroOrOne byte array
     * @param value2 ZeroOrOne byte array
     * @return XOR of the arrays
     * @throws XPathException
     */
    public static ZeroOrOne<Base64BinaryValue> xor(ZeroOrOne<Base64BinaryValue> value1, ZeroOrOne<Base64BinaryValue> value2)
            throws XPathException {
        checkSameLength(value1, value2);
        if (value1.head() == null || value2.head() == null)
            return ZeroOrOne.empty();

        int len   = value1.head().getLengthInOctets();
        byte[] in1 = value1.head().getBinaryValue();
        byte[] in2 = value2.head().getBinaryValue();

        // Create output array
        byte[] result = new byte[len];

        for (int i = 0; i < len; i++) {
            result[i] = (byte)(in1[i] ^ in2[i]);
        }

        return one(result);
    }
}
