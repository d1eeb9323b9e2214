/*
 * Checks saxon:xdm-to-json, which turns nodes, atomic values, maps and arrays into JSON text. Each
 * element's layout is inferred from its content unless the layouts option names one for that
 * element's QName. The two json helpers splice the expression and the options text straight into
 * the call.
 */
package com.welromex.functions.qt4;

import static com.welromex.EngineRunner.assertError;
import static com.welromex.EngineRunner.queryString;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.sf.saxon.s9api.SaxonApiException;

class XdmToJsonFnTest {

    private static String json(String value) throws SaxonApiException {
        return queryString("saxon:xdm-to-json(" + value + ")");
    }

    private static String json(String value, String options) throws SaxonApiException {
        return queryString("saxon:xdm-to-json(" + value + ", " + options + ")");
    }

    @Test
    void convertsADocument() throws SaxonApiException {
        // A document becomes a "#document" array of its children, attributes get an @ prefix, and
        // the repeated b children become one array under b.
        assertEquals("{\"#document\":[{\"a\":{\"@x\":\"1\",\"b\":[\"2\",\"3\"]}}]}",
                json("parse-xml('<a x=\"1\"><b>2</b><b>3</b></a>')"));
        assertEquals("{\"#document\":[]}", json("document{}"));
    }

    @Test
    void layoutsAreInferredFromTheContent() throws SaxonApiException {
        assertEquals("{\"a\":\"\"}", json("parse-xml('<a/>')/*"));
        assertEquals("{\"a\":{\"@x\":\"1\"}}", json("parse-xml('<a x=\"1\"/>')/*"));
        // Text beside attributes goes under "#content".
        assertEquals("{\"a\":{\"@x\":\"1\",\"#content\":\"t\"}}", json("parse-xml('<a x=\"1\">t</a>')/*"));
        // a lone child gives a record, not a list
        assertEquals("{\"a\":{\"b\":\"\"}}", json("parse-xml('<a><b/></a>')/*"));
        assertEquals("{\"a\":{\"@x\":\"1\",\"b\":[\"2\",\"3\"]}}", json("parse-xml('<a x=\"1\"><b>2</b><b>3</b></a>')/*"));
        // Children with different names become an array of single-key objects in document order.
        assertEquals("{\"a\":[{\"b\":\"1\"},{\"c\":\"2\"},{\"b\":\"3\"}]}", json("parse-xml('<a><b>1</b><c>2</c><b>3</b></a>')/*"));
        assertEquals("{\"a\":[\"x\",{\"b\":\"1\"},\"y\"]}", json("parse-xml('<a>x<b>1</b>y</a>')/*"));
    }

    @Test
    void valuesOtherThanNodes() throws SaxonApiException {
        // JSON has no literal for NaN or the infinities, so they become strings; a sequence of
        // several items becomes an array.
        assertEquals("[\"NaN\",\"INF\",\"-INF\",1.5]", json("(xs:double('NaN'), xs:double('INF'), -xs:double('INF'), 1.5)"));
        assertEquals("null", json("()"));
        assertEquals("{\"a\":[1,[]]}", json("map{'a':[1,[]]}"));
    }

    @Test
    void optionsTakeEffect() throws SaxonApiException {
        // an explicit layout overrides the inferred list layout
        assertEquals("{\"a\":{\"b[1]\":\"1\",\"b[2]\":\"2\"}}",
                json("parse-xml('<a><b>1</b><b>2</b></a>')/*", "map{'layouts': map{xs:QName('a'): 'record'}}"));
        // a list layout that does not fit falls back to mixed
        assertEquals("{\"a\":[{\"b\":\"1\"},{\"c\":\"2\"}]}",
                json("parse-xml('<a><b>1</b><c>2</c></a>')/*", "map{'layouts': map{xs:QName('a'): 'list'}}"));
        // the sequence layout drops whitespace between the children
        assertEquals("{\"a\":[{\"b\":\"1\"},{\"c\":\"2\"}]}",
                json("parse-xml('<a><b>1</b> <c>2</c></a>')/*", "map{'layouts': map{xs:QName('a'): 'sequence'}}"));
        // uniform: every a gets the same layout, whatever its own children
        String input = "parse-xml('<r><a><b>1</b></a><a><b>1</b><b>2</b></a></r>')/*";
        // Without uniform, the first a with one b gets a record and the second with two b a list.
        // With uniform both use record, so only the second needs suffixes.
        assertEquals("{\"r\":[{\"b\":\"1\"},[\"1\",\"2\"]]}", json(input));
        assertEquals("{\"r\":[{\"b\":\"1\"},{\"b[1]\":\"1\",\"b[2]\":\"2\"}]}", json(input, "map{'uniform': true()}"));
        // The backslash is doubled only for Java; the JSON text is x\/y.
        assertEquals("{\"a\":\"x\\/y\"}", json("map{'a':'x/y'}", "map{'escape-solidus': true()}"));
        assertEquals("{\"a\":\"x/y\"}", json("map{'a':'x/y'}", "map{'escape-solidus': false()}"));
        assertEquals("{ \"a\":[ 1, 2 ] }", json("map{'a':[1,2]}", "map{'indent': true()}"));
    }

    @Test
    void invalidOptionsAreErrors() {
        // indent must be a boolean and layouts keys must be QNames, not strings; a misspelled
        // layout name is FOJS0005 instead.
        assertError("XPTY0004", () -> json("1", "map{'indent': 'yes'}"));
        assertError("XPTY0004", () -> json("1", "map{'layouts': map{'a': 'list'}}"));
        assertError("FOJS0005", () -> json("parse-xml('<a/>')", "map{'layouts': map{xs:QName('a'): 'lsit'}}"));
    }
}
