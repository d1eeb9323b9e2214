/*
 * Checks the engine's EXPath file functions against a fresh temporary folder per test. Each test
 * sets up files with java.nio and passes a query to run, which binds $d to the folder path plus
 * '/'. It then checks the string result, the bytes left on disk or the error code raised. Returned
 * paths use the platform separator, so expected strings are built from File.separator.
 */
package com.welromex.functions.extfn;

import static com.welromex.EngineRunner.assertError;
import static com.welromex.EngineRunner.queryString;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.sf.saxon.s9api.SaxonApiException;

class EXPathFileTest {

    private static final String NL = System.lineSeparator();

    /**
     * JUnit creates an empty folder for each test and removes it afterwards, so no test sees
     * another test's files.
     */
    @TempDir
    Path dir;

    /** Runs a query in which $d is the test's folder. */
    private String run(String query) throws SaxonApiException {
        // The path sits inside a single-quoted literal, and the parentheses let a comma-separated
        // list of calls form the whole return clause of the let.
        return queryString("let $d := '" + dir + "/' return (" + query + ")");
    }

    @Test
    void properties() throws Exception {
        Path file = Files.writeString(dir.resolve("a.txt"), "abc");
        // Instant.toString gives the file's own timestamp in UTC with a trailing Z, a form
        // xs:dateTime accepts, so eq compares the same moment.
        String modified = Instant.ofEpochMilli(file.toFile().lastModified()).toString();
        assertEquals("true true false true false 3 0 true", run(
                "file:exists($d || 'a.txt'), file:is-file($d || 'a.txt'), file:is-dir($d || 'a.txt'), file:is-dir($d),"
                        + " file:exists($d || 'none'), file:size($d || 'a.txt'), file:size($d),"
                        + " file:last-modified($d || 'a.txt') eq xs:dateTime('" + modified + "')"));
    }

    @Test
    void write() throws Exception {
        // Traced: t gets 'x', then 'é' as one ISO-8859-1 byte, and l gets a, b and c, one per
        // line. b starts as 00 01 02 03; the write at offset 3 overwrites the last byte with ff
        // ff, growing the file to five bytes, and 07 is appended. w.xml gets <a>1</a> with no
        // declaration, then 'z' written with the text method.
        run("file:write-text($d || 't', 'x'), file:append-text($d || 't', 'é', 'ISO-8859-1'),"
                + " file:write-text-lines($d || 'l', ('a', 'b')), file:append-text-lines($d || 'l', 'c'),"
                + " file:write-binary($d || 'b', bin:hex('00010203')), file:write-binary($d || 'b', bin:hex('ffff'), 3),"
                + " file:append-binary($d || 'b', bin:hex('07')),"
                + " file:write($d || 'w.xml', <a>1</a>, <output:serialization-parameters"
                + " xmlns:output='http://www.w3.org/2010/xslt-xquery-serialization'>"
                + "<output:omit-xml-declaration value='yes'/></output:serialization-parameters>),"
                + " file:append($d || 'w.xml', 'z', <output:serialization-parameters"
                + " xmlns:output='http://www.w3.org/2010/xslt-xquery-serialization'>"
                + "<output:method value='text'/></output:serialization-parameters>)");
        assertArrayEquals(new byte[] {'x', (byte) 0xe9}, Files.readAllBytes(dir.resolve("t")));
        assertEquals("a" + NL + "b" + NL + "c" + NL, Files.readString(dir.resolve("l")));
        assertArrayEquals(new byte[] {0, 1, 2, -1, -1, 7}, Files.readAllBytes(dir.resolve("b")));
        assertEquals("<a>1</a>z", Files.readString(dir.resolve("w.xml")));
        // write replaces what was there
        run("file:write($d || 'w.xml', <b/>)");
        // Default serialization may put an XML declaration at the start, so only the end is
        // compared.
        assertTrue(Files.readString(dir.resolve("w.xml")).endsWith("<b/>"));
    }

    @Test
    void read() throws Exception {
        Files.writeString(dir.resolve("t"), "one\ntwo\n");
        Files.write(dir.resolve("i"), new byte[] {'c', (byte) 0xe9});
        Files.write(dir.resolve("b"), new byte[] {1, 2, 3, 4});
        // Offsets count from zero: offset 1 with length 2 gives bytes 2 and 3, and offset 2 alone
        // reads to the end, giving 3 and 4.
        assertEquals("one\ntwo\n|one two|cé|2 3|3 4", run("string-join(("
                + " file:read-text($d || 't'), string-join(file:read-text-lines($d || 't'), ' '),"
                + " file:read-text($d || 'i', 'ISO-8859-1'),"
                + " string-join(bin:to-octets(file:read-binary($d || 'b', 1, 2)), ' '),"
                + " string-join(bin:to-octets(file:read-binary($d || 'b', 2)), ' ')), '|')"));
    }

    @Test
    void manage() throws Exception {
        // Copying folder a copies its content, since e/b/f.txt exists once c is renamed to e, and
        // delete with true() removes a with everything in it. Only the last call yields an item,
        // hence the single "true".
        assertEquals("true", run("file:create-dir($d || 'a/b'), file:write-text($d || 'a/b/f.txt', 'f'),"
                + " file:copy($d || 'a', $d || 'c'), file:copy($d || 'a/b/f.txt', $d || 'g.txt'),"
                + " file:move($d || 'g.txt', $d || 'h.txt'), file:move($d || 'c', $d || 'e'),"
                + " file:delete($d || 'a', true()), file:exists($d || 'e/b/f.txt')"));
        assertEquals("f", Files.readString(dir.resolve("h.txt")));
        assertFalse(Files.exists(dir.resolve("g.txt")));
        // a folder moved to a new name is gone from its old one
        assertFalse(Files.exists(dir.resolve("c")));
        assertFalse(Files.exists(dir.resolve("a")));
        assertEquals("true true", run("file:is-dir(file:create-temp-dir('pre', 's', $d)),"
                + " file:is-file(file:create-temp-file('pre', '.s', $d))"));
    }

    @Test
    void list() throws Exception {
        Files.createDirectories(dir.resolve("e/f"));
        Files.writeString(dir.resolve("e/f/x.txt"), "x");
        Files.writeString(dir.resolve("y.xml"), "y");
        String sep = File.separator;
        // Paths are relative to $d, with folders marked by a trailing separator; the result is
        // sorted because the listing order is not relied on.
        assertEquals("e" + sep + " e" + sep + "f" + sep + " e" + sep + "f" + sep + "x.txt y.xml",
                run("sort(file:list($d, true()))"));
        assertEquals("e" + sep + "f" + sep + "x.txt", run("file:list($d, true(), '*.txt')"));
        assertEquals("e" + sep + " y.xml", run("sort(file:list($d))"));
        assertEquals(dir + sep + "e" + sep + " " + dir + sep + "y.xml", run("sort(file:children($d))"));
    }

    @Test
    void paths() throws Exception {
        Files.createDirectories(dir.resolve("a"));
        String sep = File.separator;
        // Expected in order: the last step, then the parent with a trailing separator. Next comes
        // a/../a collapsed, checked against toRealPath since links in the folder path are resolved
        // too. Then the URI File.toURI gives for an existing folder, the resolved path ending in a
        // separator because a is a folder, the three separators, java.io.tmpdir unchanged and the
        // working folder plus a separator.
        assertEquals(String.join("|", "c.txt", dir + sep + "a" + sep, dir.toRealPath() + sep + "a",
                        dir.resolve("a").toFile().toURI().toString(), dir + sep + "a" + sep, sep, NL, File.pathSeparator,
                        System.getProperty("java.io.tmpdir"), new File("").getAbsolutePath() + sep),
                run("string-join((file:name($d || 'a/c.txt'), file:parent($d || 'a/c.txt'),"
                        + " file:path-to-native($d || 'a/../a'), file:path-to-uri($d || 'a'), file:resolve-path($d || 'a'),"
                        + " file:dir-separator(), file:line-separator(), file:path-separator(), file:temp-dir(),"
                        + " file:current-dir()), '|')"));
    }

    @Test
    void errorsCarryTheirFileCodes() throws Exception {
        Files.writeString(dir.resolve("t"), "t");
        assertError("not-found", () -> run("file:read-text($d || 'none')"));
        assertError("is-dir", () -> run("file:read-text($d)"));
        assertError("unknown-encoding", () -> run("file:read-text($d || 't', 'no-such-encoding')"));
        assertError("out-of-range", () -> run("file:read-binary($d || 't', 2)"));
        assertError("no-dir", () -> run("file:write($d || 'none/w.xml', <a/>)"));
        // an unknown encoding leaves the file as it was
        assertError("unknown-encoding", () -> run("file:write-text($d || 't', 'new', 'no-such-encoding')"));
        assertEquals("t", Files.readString(dir.resolve("t")));
        // a folder that cannot be moved into its target is reported
        assertError("io-error", () -> run("file:create-dir($d || 's/x'), file:create-dir($d || 'u/s/y'),"
                + " file:move($d || 's', $d || 'u')"));
        assertError("no-dir", () -> run("file:list($d || 't')"));
        // Without the recursive flag, deleting a non-empty folder fails with is-dir.
        assertError("is-dir", () -> run("file:create-dir($d || 'a/b'), file:delete($d || 'a')"));
        assertEquals("caught", run("try { file:size($d || 'none') } catch file:not-found { 'caught' }"));
    }
}
