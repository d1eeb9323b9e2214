package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * This class implements the two functions {@code saxon:items-before} and {@code saxon:items-until}
 * They both take as arguments a sequence, and a predicate implemented as a one-arg function. The function returns
 * a sequence of the items from the input sequence up to (exclusive or inclusive) the first item that satisfies
 * the function.
 */

public abstract class Ending extends SystemFunction {

    /**
     * Ask whether the item that matches the predicate should be included in the result (items-until) or not
     * @return true if it should be included
     */

    protected abstract boolean includeMatchingItem();

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        Sequence input = arguments[0];
        // Only the first item of the second argument is used as the predicate.
        FunctionItem end = (FunctionItem)arguments[1].head();
        // The result is lazy, so the predicate runs only as items are consumed and never past the
        // first match.
        return new LazySequence(new EndingIterator(
                input.iterate(), end, includeMatchingItem(), context));
    }

    private static class EndingIterator implements SequenceIterator {

        private SequenceIterator baseIterator;
        private FunctionItem end;
        private boolean inclusive;
        private XPathContext context;
        private boolean finished;

        EndingIterator(SequenceIterator in, FunctionItem end, boolean inclusive, XPathContext context) {
            this.baseIterator = in;
            this.end = end;
            this.inclusive = inclusive;
            this.context = context;
        }

        @Override
        public Item next() {
            if (finished) {
                return null;
            }
            Item item = baseIterator.next();
            if (item == null) {
                finished = true;
                return null;
            }
            // The predicate is called once per item, in input order, and its first result is cast
            // to a boolean; an empty or non-boolean result fails here.
            BooleanValue matches;
            try {
                matches = (BooleanValue)end.call(context, SequenceTool.fromItems(item)).head();
            } catch (XPathException e) {
                throw new UncheckedXPathException(e);
            }
            if (matches.getBooleanValue()) {
                // Once set, every later call returns null without touching the input or calling
                // the predicate again.
                finished = true;
                if (inclusive) {
                    return item;
                } else {
                    // Items after the match are never read, so the input is closed as soon as the
                    // exclusive variant finishes.
                    baseIterator.close();
                    return null;
                }
            } else {
                return item;
            }
        }

        @Override
        public void close() {
            baseIterator.close();
        }
    }

    /**
     * Implementation of the {@code saxon:items-until} function
     */

    public static class ItemsUntil extends Ending {

        @Override
        protected boolean includeMatchingItem() {
            // The matching item is returned as the last item of the result.
            return true;
        }

        @Override
        public String getStreamerName() {
            return "saxon:ItemsUntil";
        }
    }

    /**
     * Implementation of the {@code saxon:items-before} function
     */

    public static class ItemsBefore extends Ending {

        @Override
        protected boolean includeMatchingItem() {
            // The matching item is dropped, so the result holds only the items before it.
            return false;
        }

        @Override
        public String getStreamerName() {
            return "saxon:ItemsBefore";
        }
    }

}
