package com.welromex.functions.extfn;

import net.sf.saxon.om.Sequence;
import net.sf.saxon.value.ObjectValue;

/**
 * A wrapper class that holds a sequence - used to represent a member of an array
 */

public class ArrayMemberValue extends ObjectValue<Sequence> {

    /**
     * Constructor
     *
     * @param member the value to be wrapped in the ObjectValue wrapper.
     */

    public ArrayMemberValue(Sequence member) {
        // The sequence is held as a single object, so a whole member, even an empty or multi-item
        // sequence, can travel as one item.
        super(member);
    }

}
