/*
 * Checks saxon:items-before and saxon:items-until, which take items from the front of a sequence
 * until the predicate first returns true. items-before stops short of that item, items-until
 * includes it, and with no match the whole input comes back.
 */
package com.welromex.functions.extfn;

import static com.welromex.EngineRunner.assertError;
import static com.welromex.EngineRunner.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.sf.saxon.s9api.SaxonApiException;

class EndingTest {

    @Test
    void itemsBeforeAndUntilStopAtTheFirstMatch() throws SaxonApiException {
        // gt 3 first holds for 4, giving three items before and four until; newlines are replaced
        // because the result prints one item per line.
        assertEquals("1 2 3", query("saxon:items-before(1 to 10, function($x){$x gt 3})").toString().replace('\n', ' '));
        assertEquals("1 2 3 4", query("saxon:items-until(1 to 10, function($x){$x gt 3})").toString().replace('\n', ' '));
    }

    @Test
    void withoutAMatchTheWholeInputIsReturned() throws SaxonApiException {
        assertEquals(3, query("saxon:items-before(1 to 3, function($x){false()})").size());
        assertEquals(3, query("saxon:items-until(1 to 3, function($x){false()})").size());
    }

    @Test
    void thePredicateIsNotCalledPastTheFirstMatch() throws SaxonApiException {
        // the predicate would divide by zero on the item after the match
        assertEquals(2, query("saxon:items-until((1, 5, 0), function($x){10 idiv $x lt 3})").size());
        assertEquals(1, query("saxon:items-before((1, 5, 0), function($x){10 idiv $x lt 3})").size());
    }

    @Test
    void aPredicateThatGivesNoBooleanIsATypeError() {
        assertError("XPTY0004", () -> query("saxon:items-before(1 to 3, function($x){$x})"));
        assertError("XPTY0004", () -> query("saxon:items-until(1 to 3, function($x){()})"));
    }
}
