package com.welromex.xsltextn.instruct;

import static com.welromex.EngineRunner.assertError;
import static com.welromex.EngineRunner.callTemplate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.sf.saxon.s9api.SaxonApiException;

class TabulateMapsTest {

    /** Runs the instruction and tells whether its result is deep-equal to the expected maps. */
    private static String tabulate(String root, String select, String expected) throws SaxonApiException {
        // The attributes are double-quoted, so root, select and expected may use only single
        // quotes. deep-equal ignores map entry order. On a mismatch the adaptive serialization of
        // the actual result is returned, so the assertion message shows it.
        return callTemplate("<xsl:variable name='r' as='map(*)*'><saxon:tabulate-maps root=\"" + root
                + "\" select=\"" + select + "\"/></xsl:variable>"
                + "<xsl:sequence select=\"if (deep-equal($r, " + expected + ")) then 'ok' else serialize($r, map{'method':'adaptive'})\"/>")
                .toString();
    }

    @Test
    void tabulatesEachSelectedMapWithItsAncestorsAndKeys() throws SaxonApiException {
        // A selected map gains the ancestor entries it lacks. A clashing string key gets suffix 1,
        // as in country1. _keys holds the path from the root: the key 'cities', then the 1-based
        // array position.
        assertEquals("ok", tabulate(
                "map{'country':'NL','cities':[map{'name':'Delft'}, map{'name':'Leiden','country':'x'}]}",
                "?cities?*",
                "(map{'name':'Delft','country':'NL','_keys':['cities',1]},"
                        + " map{'name':'Leiden','country':'x','country1':'NL','_keys':['cities',2]})"));
    }

    @Test
    void keysRecordThePathAndGiveWayToExistingEntries() throws SaxonApiException {
        // arrays in arrays give their 1-based positions; a map whose own entry is called _keys
        // gets the path under _keys_
        assertEquals("ok", tabulate("[[map{'_keys':0}]]", "?1?1", "map{'_keys':0,'_keys_':[1,1]}"));
        // a clashing key that is not a string keeps the selected map's value
        assertEquals("ok", tabulate("map{1:'top','a':map{1:'own'}}", "?a", "map{1:'own','_keys':['a']}"));
        // a string key whose first suffix is taken gets the next one
        assertEquals("ok", tabulate("map{'k':'top','c':map{'k':'own','k1':'x'}}", "?c",
                "map{'k':'own','k1':'x','k2':'top','_keys':['c']}"));
        // the root itself has an empty path
        assertEquals("ok", tabulate("map{'a':1}", ".", "map{'a':1,'_keys':[]}"));
    }

    @Test
    void aSelectedMapWithoutPedigreeIsAnError() {
        // A map built inline is not reached from the root, so it has no path to record.
        assertError("SXTM0001", () -> tabulate("map{'a':1}", "map{'b':2}", "()"));
    }

    @Test
    void bothAttributesAreRequiredAndNoOthersAllowed() {
        // A missing required attribute is XTSE0010, while an unknown attribute is XTSE0090.
        assertError("XTSE0010", () -> callTemplate("<saxon:tabulate-maps select='.'/>"));
        assertError("XTSE0010", () -> callTemplate("<saxon:tabulate-maps root='map{}'/>"));
        assertError("XTSE0090", () -> callTemplate("<saxon:tabulate-maps root='map{}' select='.' mode='x'/>"));
    }
}
