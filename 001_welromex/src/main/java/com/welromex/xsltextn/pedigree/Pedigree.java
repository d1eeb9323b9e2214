package com.welromex.xsltextn.pedigree;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Where a value sits: the map or array that holds it (null for a root), and its key in that map
 * or its 0-based index in that array.
 */

public class Pedigree {

    /**
     * For a map container the key is set and index is -1. For an array container the key is null
     * and index is 0-based. For a root both are unset.
     */
    private final PedigreeValue container;
    private final AtomicValue key;
    private final int index;

    /**
     * Constructor
     * @param container the map or array holding the value, or null for a root
     * @param key the key of the value when the container is a map, otherwise null
     * @param index the 0-based position of the value when the container is an array, otherwise -1
     */

    public Pedigree(PedigreeValue container, AtomicValue key, int index) {
        this.container = container;
        this.key = key;
        this.index = index;
    }

    public PedigreeValue getContainer() {
        return container;
    }

    public AtomicValue getKey() {
        return key;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Give an item this pedigree
     * @param item the item
     * @return a map or array wrapped with this pedigree; any other item unchanged
     */

    public Item attachTo(Item item) {
        // Only maps and arrays are wrapped. Atomic values, nodes and functions pass through. An
        // item that already has a pedigree is wrapped again, and the outer one is reported.
        if (item instanceof MapItem) {
            return new PedigreeMapItem((MapItem) item, this);
        } else if (item instanceof ArrayItem) {
            return new PedigreeArrayItem((ArrayItem) item, this);
        }
        return item;
    }

    /**
     * Give each item of a value this pedigree
     * @param value the value held under one key or at one index
     * @return the value with each map and array in it wrapped
     */

    GroundedValue attachToEach(GroundedValue value) {
        // A value under one key may be several items, and each gets the same pedigree. For
        // example, in map{'a': ([1], [2])} both arrays record key 'a'.
        List<Item> items = new ArrayList<>();
        for (Item item : value.asIterable()) {
            items.add(attachTo(item));
        }
        // Builds a new sequence on every read, so the wrappers differ from read to read.
        return SequenceExtent.makeSequenceExtent(items);
    }
}
