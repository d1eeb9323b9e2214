package com.welromex.xsltextn.pedigree;

/**
 * A map or array that knows where it sits: in which map or array, and under which key or index.
 */

public interface PedigreeValue {

    /**
     * Get the position of this value
     * @return the pedigree of this value
     */

    Pedigree getPedigree();
}
