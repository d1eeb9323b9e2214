/*
 * Wraps a map so that lookups return nested maps and arrays carrying a pedigree that points back
 * to this wrapper and to the key used. Reads through get and keyValuePairs wrap the values they
 * return, while size, keys and type queries go straight to the base map. Adding or removing an
 * entry returns the base map's result, so the new map has no pedigree.
 */
package com.welromex.xsltextn.pedigree;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;

/**
 * A map with a pedigree. It holds the entries of an ordinary map; every map or array read out of
 * it comes back with a pedigree naming this map and the key. Operations that build a new map give
 * an ordinary map.
 */

public class PedigreeMapItem extends MapItem implements PedigreeValue {

    private final MapItem base;
    private final Pedigree pedigree;

    public PedigreeMapItem(MapItem base, Pedigree pedigree) {
        this.base = base;
        this.pedigree = pedigree;
    }

    @Override
    public Pedigree getPedigree() {
        return pedigree;
    }

    @Override
    public GroundedValue get(AtomicValue key) {
        GroundedValue value = base.get(key);
        // A missing key stays null rather than being wrapped. For a key "a" bound to (map{}, 3),
        // the result is a pedigree map naming this map and "a", followed by 3 unchanged.
        return value == null ? null : new Pedigree(this, key, -1).attachToEach(value);
    }

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        List<KeyValuePair> pairs = new ArrayList<>();
        for (KeyValuePair pair : base.keyValuePairs()) {
            // The whole list is built on each call, and each value is wrapped under its own key.
            pairs.add(new KeyValuePair(pair.key, new Pedigree(this, pair.key, -1).attachToEach(pair.value)));
        }
        return pairs;
    }

    @Override
    public int size() {
        return base.size();
    }

    @Override
    public AtomicIterator keys() {
        return base.keys();
    }

    @Override
    public MapItem addEntry(AtomicValue key, GroundedValue value) {
        return base.addEntry(key, value);
    }

    @Override
    public MapItem remove(AtomicValue key) {
        return base.remove(key);
    }

    @Override
    public boolean conforms(PlainType keyType, SequenceType valueType, TypeHierarchy th) {
        return base.conforms(keyType, valueType, th);
    }

    @Override
    public ItemType getItemType(TypeHierarchy th) {
        return base.getItemType(th);
    }

    @Override
    public UType getKeyUType() {
        return base.getKeyUType();
    }
}
