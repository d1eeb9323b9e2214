package com.welromex.functions.extfn;

import com.welromex.xsltextn.pedigree.Pedigree;

import net.sf.saxon.om.Item;

/**
 * Gives root items a pedigree, so that maps and arrays selected beneath them know their ancestors.
 */

public class WithPedigree {

    /**
     * Give an item a root pedigree
     * @param item the item
     * @return a map or array wrapped with a pedigree that has no container; any other item unchanged
     */

    public static Item makeRootWithPedigree(Item item) {
        // A null container, a null key and index -1 mark a root, which nothing holds.
        return new Pedigree(null, null, -1).attachTo(item);
    }
}
