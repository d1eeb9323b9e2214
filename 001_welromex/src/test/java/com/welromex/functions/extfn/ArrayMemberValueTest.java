/*
 * Checks that an ArrayMemberValue treats a whole array member as one item. A two-item member and
 * the empty sequence each give length 1, and getObject returns the very member it was given.
 */
package com.welromex.functions.extfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

class ArrayMemberValueTest {

    @Test
    void aWholeSequenceTravelsAsOneItem() {
        GroundedValue member = SequenceExtent.makeSequenceExtent(List.<Item>of(new Int64Value(1), new StringValue("a")));
        ArrayMemberValue value = new ArrayMemberValue(member);
        assertEquals(1, value.getLength());
        assertSame(member, value.getObject());
        // Even an empty member counts as one value.
        assertEquals(1, new ArrayMemberValue(EmptySequence.getInstance()).getLength());
    }
}
