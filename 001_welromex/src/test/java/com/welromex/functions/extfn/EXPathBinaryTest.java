/*
 * Runs the binary functions through real queries and compares each result, turned into text, with
 * one expected string. Binary results pass through local:o, which joins their octets with dots,
 * and queryString joins the query's items with spaces. Each space-separated field therefore
 * matches one call, in order.
 */
package com.welromex.functions.extfn;

import static com.welromex.EngineRunner.assertError;
import static com.welromex.EngineRunner.queryString;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.sf.saxon.s9api.SaxonApiException;

class EXPathBinaryTest {

    /** Runs a query in which local:o gives the octets of a binary value. */
    private static String run(String query) throws SaxonApiException {
        return queryString("declare function local:o($b) { string-join(bin:to-octets($b), '.') }; " + query);
    }

    @Test
    void buildAndConvert() throws SaxonApiException {
        // An odd-length hex string gets a leading zero, so 'abc' reads as 0abc, giving octets 10
        // and 188. Binary '1000000001' pads to two octets, 2.1, and octal 777 is 511, which is
        // 1.255.
        assertEquals("10.188 2.1 1.255 1.255 3 1 0", run("local:o(bin:hex('abc')), local:o(bin:bin('1000000001')),"
                + " local:o(bin:octal('777')), local:o(bin:from-octets((1, 255))), bin:length(bin:hex('010203')),"
                + " bin:version(), bin:length(bin:from-octets(()))"));
    }

    @Test
    void sliceAndSearch() throws SaxonApiException {
        // Offsets count from 0: part(01020304, 1, 2) takes octets 2 and 3, and find from offset 2
        // skips the match at 1 and returns 3. pad-left fills with the given 255, and pad-right
        // fills with zeros.
        assertEquals("2.3 3.4 1.2.3 1.2.3.4 255.255.1 1.0.0 1 3 0", run("local:o(bin:part(bin:hex('01020304'), 1, 2)),"
                + " local:o(bin:part(bin:hex('01020304'), 2)), local:o(bin:join((bin:hex('01'), bin:hex('0203')))),"
                + " local:o(bin:insert-before(bin:hex('0104'), 1, bin:hex('0203'))),"
                + " local:o(bin:pad-left(bin:hex('01'), 2, 255)), local:o(bin:pad-right(bin:hex('01'), 2)),"
                + " bin:find(bin:hex('0102030203'), 0, bin:hex('0203')), bin:find(bin:hex('0102030203'), 2, bin:hex('0203')),"
                + " count(bin:find(bin:hex('0102'), bin:hex('09')))"));
    }

    @Test
    void text() throws SaxonApiException {
        // The four-argument form decodes 2 octets from offset 1 of 'abcd', giving 'bc'. Encoding
        // 'aé' as UTF-8 gives 97, then the two octets 195.169 for é.
        assertEquals("abc ab bc 97.195.169 aé", run("bin:decode-string(bin:hex('616263')),"
                + " bin:decode-string(bin:hex('00610062'), 'UTF-16'), bin:decode-string(bin:hex('61626364'), 'utf-8', 1, 2),"
                + " local:o(bin:encode-string('aé')), bin:decode-string(bin:encode-string('aé', 'ISO-8859-1'), 'ISO-8859-1')"));
    }

    @Test
    void numbersInBothByteOrders() throws SaxonApiException {
        // 1.5 as a double is 3FF8 followed by six zero octets, reversed under 'LE'; 'LE' and
        // 'little-endian' both select little-endian order. pack-integer(-2, 3) gives the two's
        // complement FFFFFE, and nine FF octets read unsigned as 2^72 - 1 but signed as -1.
        assertEquals("63.248.0.0.0.0.0.0 0.0.0.0.0.0.248.63 1.5 1.5 63.192.0.0 1.5"
                        + " 1.2 2.1 255.255.254 -2 65534 258 4722366482869645213695 -1",
                run("local:o(bin:pack-double(1.5)), local:o(bin:pack-double(1.5, 'LE')),"
                        + " bin:unpack-double(bin:pack-double(1.5), 0), bin:unpack-double(bin:pack-double(1.5, 'LE'), 0, 'little-endian'),"
                        + " local:o(bin:pack-float(1.5)), bin:unpack-float(bin:pack-float(xs:float(1.5)), 0),"
                        + " local:o(bin:pack-integer(258, 2)), local:o(bin:pack-integer(258, 2, 'LE')), local:o(bin:pack-integer(-2, 3)),"
                        + " bin:unpack-integer(bin:hex('fffe'), 0, 2), bin:unpack-unsigned-integer(bin:hex('fffe'), 0, 2),"
                        + " bin:unpack-integer(bin:hex('0201'), 0, 2, 'LE'),"
                        + " bin:unpack-unsigned-integer(bin:hex('ffffffffffffffffff'), 0, 9),"
                        + " bin:unpack-integer(bin:hex('ffffffffffffffffff'), 0, 9)"));
    }

    @Test
    void bitwise() throws SaxonApiException {
        // A positive shift moves bits left and a negative one moves them right, across octet
        // boundaries. 0181 shifted by 1 is 0302 and by -1 is 00C0, while a right shift by 9 on two
        // octets clears them.
        assertEquals("15.240 0.240 240.240 240 3.2 0.192 2.0 0.0 0.16", run("local:o(bin:or(bin:hex('0f00'), bin:hex('00f0'))),"
                + " local:o(bin:and(bin:hex('0ff0'), bin:hex('00ff'))), local:o(bin:xor(bin:hex('ff00'), bin:hex('0ff0'))),"
                + " local:o(bin:not(bin:hex('0f'))), local:o(bin:shift(bin:hex('0181'), 1)), local:o(bin:shift(bin:hex('0181'), -1)),"
                + " local:o(bin:shift(bin:hex('0102'), 8)), local:o(bin:shift(bin:hex('0102'), -9)), local:o(bin:shift(bin:hex('8001'), 4))"));
    }

    @Test
    void errorsCarryTheirBinaryCodes() {
        assertError("index-out-of-range", () -> run("bin:part(bin:hex('0102'), 3)"));
        assertError("index-out-of-range", () -> run("bin:unpack-double(bin:hex('0102'), 0)"));
        assertError("non-numeric-character", () -> run("bin:hex('0g')"));
        assertError("non-numeric-character", () -> run("bin:octal('8')"));
        assertError("octet-out-of-range", () -> run("bin:from-octets(256)"));
        assertError("differing-length-arguments", () -> run("bin:xor(bin:hex('01'), bin:hex('0102'))"));
        assertError("unknown-significance-order", () -> run("bin:pack-integer(1, 2, 'middle')"));
        assertError("conversion-error", () -> run("bin:decode-string(bin:hex('ff'))"));
        assertError("unknown-encoding", () -> run("bin:encode-string('a', 'EBCDIC')"));
        assertError("negative-size", () -> run("bin:pack-integer(1, -1)"));
    }
}
