package com.welromex.xsltextn.pedigree;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.ma.arrays.AbstractArrayItem;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.z.IntSet;

/**
 * An array with a pedigree. It holds the members of an ordinary array; every map or array read out
 * of it comes back with a pedigree naming this array and the 0-based index. Operations that build a
 * new array give an ordinary array.
 */

public class PedigreeArrayItem extends AbstractArrayItem implements PedigreeValue {

    private final ArrayItem base;
    private final Pedigree pedigree;

    public PedigreeArrayItem(ArrayItem base, Pedigree pedigree) {
        this.base = base;
        this.pedigree = pedigree;
    }

    @Override
    public Pedigree getPedigree() {
        return pedigree;
    }

    @Override
    public GroundedValue get(int index) {
        // index is 0-based, as the base takes it, and the pedigree records the same number. XPath
        // member 1 therefore records index 0.
        return new Pedigree(this, null, index).attachToEach(base.get(index));
    }

    @Override
    public Iterable<GroundedValue> members() {
        // Wraps every member eagerly, so each call costs the full length of the array.
        List<GroundedValue> members = new ArrayList<>();
        int index = 0;
        for (GroundedValue member : base.members()) {
            // Counts from 0 in member order, matching get.
            members.add(new Pedigree(this, null, index++).attachToEach(member));
        }
        return members;
    }

    @Override
    public int arrayLength() {
        // Wrapping adds no members, so the length is the base's.
        return base.arrayLength();
    }

    @Override
    public ArrayItem put(int index, GroundedValue value) {
        // Modifications go to the base. The result is an ordinary array, and members read from it
        // carry no pedigree.
        return base.put(index, value);
    }

    @Override
    public ArrayItem append(GroundedValue value) {
        return base.append(value);
    }

    @Override
    public ArrayItem concat(ArrayItem other) {
        return base.concat(other);
    }

    @Override
    public ArrayItem remove(int index) {
        return base.remove(index);
    }

    @Override
    public ArrayItem removeSeveral(IntSet positions) {
        return base.removeSeveral(positions);
    }

    @Override
    public ArrayItem subArray(int start, int end) {
        return base.subArray(start, end);
    }

    @Override
    public ArrayItem insert(int position, GroundedValue member) {
        return base.insert(position, member);
    }
}
