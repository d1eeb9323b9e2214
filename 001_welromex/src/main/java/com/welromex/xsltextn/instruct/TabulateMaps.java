/*
 * Provides a Saxon extension instruction that flattens nested maps into rows. At run time the
 * elaborator wraps each item of the root operand with a root pedigree and makes it the focus. It
 * then hands it to processRootItem, which evaluates the select operand, walks each selected map's
 * pedigree chain upward and pushes the augmented map to the output. Type checking must handle the
 * root operand first, because its item type becomes the static context item type for select.
 */
package com.welromex.xsltextn.instruct;

import com.welromex.functions.extfn.WithPedigree;
import com.welromex.xsltextn.pedigree.Pedigree;
import com.welromex.xsltextn.pedigree.PedigreeMapItem;
import com.welromex.xsltextn.pedigree.PedigreeValue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.elab.PushElaborator;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Implementation of the saxon:tabulate-maps instruction.
 *
 * The instruction has two operands: a root expression and a select expression.
 * Each item returned by the root expression is given a pedigree, and the select
 * expression is then evaluated with that item as the context item. Every selected
 * item must be a map that carries a pedigree. For each selected map, the output
 * is a copy of the map augmented with the entries of its ancestor maps (where a
 * string key clashes with an existing one, a numeric suffix is appended to it),
 * plus a "_keys" entry (with underscores appended if that key is already taken)
 * holding an array of the keys and 1-based array indexes leading from the root
 * to the selected map.
 */

public class TabulateMaps extends Instruction {
    

    private final Operand rootOp;
    private final Operand selectOp;
    
    public TabulateMaps(Expression root, Expression select) {
        this.rootOp = new Operand(this, root, OperandRole.INSPECT);
        // Select is focus-controlled because it is evaluated once per root item, with that item as
        // the context item.
        this.selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLED_ACTION);
    }
    
    public Expression getRootExpression() {return rootOp.getChildExpression();}
    public Expression getSelectExpression() {return selectOp.getChildExpression();}

    public void setRootExpression(Expression exp) {rootOp.setChildExpression(exp);}
    public void setSelectExpression(Expression exp) {selectOp.setChildExpression(exp);}
    

    public Iterable<Operand> operands() {
        return operandList(rootOp, selectOp);
    }

    public int getInstructionNameCode() {
        return StandardNames.SAXON_TABULATE_MAPS;
    }
    
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        rootOp.typeCheck(visitor, contextInfo);
        // The false flag tells the checker a context item is always present when select runs.
        ContextItemStaticInfo selectContextInfo = new ContextItemStaticInfo(getRootExpression().getItemType(), false);
        selectOp.typeCheck(visitor, selectContextInfo);
        TypeChecker tc = visitor.getConfiguration().getTypeChecker(false);
        Supplier<RoleDiagnostic> role = () -> new RoleDiagnostic(RoleDiagnostic.INSTRUCTION, "saxon:tabulate-maps/root", 0);
        // Maps and arrays are function items, so this admits them. staticTypeCheck may return a
        // wrapping run-time check, which is why its result replaces the operand.
        SequenceType required = SequenceType.FUNCTION_ITEM_SEQUENCE;
        setRootExpression(tc.staticTypeCheck(getRootExpression(), required, role, visitor));
        required = MapType.SEQUENCE_OF_MAPS;
        role = () -> new RoleDiagnostic(RoleDiagnostic.INSTRUCTION, "saxon:tabulate-maps/select", 0);
        setSelectExpression(tc.staticTypeCheck(getSelectExpression(), required, role, visitor));

        return this;
    }

    public Expression copy(RebindingMap rebindings) {
        // Both operands are copied with the same rebindings so variable references inside them
        // point at the copy's bindings.
        TabulateMaps exp = new TabulateMaps(getRootExpression().copy(rebindings), getSelectExpression().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    /**
     * Every item appended to the output is a map built from a selected map.
     */
    public ItemType getItemType() {
        return MapType.ANY_MAP_TYPE;
    }


    /**
     * The caller has already set minorContext's focus to the root item, so select sees it as the
     * context item.
     */
    private void processRootItem(Outputter output, Item root, XPathContext minorContext) throws XPathException {

        // Evaluate the select expression with the current root item as the focus.

        FocusIterator selectIterator = SequenceTool.focusTracker(getSelectExpression().iterate(minorContext));
        Item selected;
        while ((selected = selectIterator.next()) != null) {
            // Plain maps and non-maps both fail with the same error code, but with different
            // messages.
            if (!(selected instanceof PedigreeMapItem)) {
                if (selected instanceof MapItem) {
                    throw new XPathException("saxon:tabulate: selected item is a map with no pedigree", "SXTM0001");
                } else {
                    throw new XPathException("saxon:tabulate: selected item is not a map", "SXTM0001");
                }
            }
            MapItem selectedMap = (MapItem)selected;
            Pedigree pedigree = ((PedigreeValue)selected).getPedigree();
            // A null container means the selected map is the root itself; the loop is skipped and
            // the key array is empty.
            PedigreeValue parent = pedigree.getContainer();

            LinkedList<AtomicValue> keys = new LinkedList<>();
            // Each pass records how the current item sits in its container, then moves up one
            // level. For root {"a":[{"b":1}]} with the inner map selected, the array step adds 1
            // and the outer map step adds "a", giving ["a",1].
            while (parent != null) {
                Item latestParent = (Item) parent;
                if (latestParent instanceof ArrayItem) {
                    // Pedigree indexes are zero-based; adding one gives the 1-based index XPath
                    // uses.
                    keys.addFirst(new Int64Value(pedigree.getIndex() + 1));
                } else if (latestParent instanceof MapItem) {
                    keys.addFirst(pedigree.getKey());
                    for (KeyValuePair kvp : ((MapItem) latestParent).keyValuePairs()) {
                        AtomicValue k = kvp.key;
                        // The entry leading down toward the selected map is skipped, so a
                        // container is never copied into its own descendant.
                        if (!k.isIdentical(pedigree.getKey())) {
                            GroundedValue value = selectedMap.get(k);
                            // Nearer ancestors are processed first, so their entries claim the
                            // unsuffixed key before more distant ones.
                            if (value == null) {
                                selectedMap = selectedMap.addEntry(k, kvp.value);
                            } else if (k instanceof StringValue) {
                                String ks = k.getStringValue();
                                for (int suffix = 1; suffix < Integer.MAX_VALUE; suffix++) {
                                    StringValue sv = new StringValue(ks + suffix);
                                    if (selectedMap.get(sv) == null) {
                                        selectedMap = selectedMap.addEntry(sv, kvp.value);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    assert false;
                }
                // The container's own pedigree gives its key or index within the next container
                // up, ready for the next pass.
                pedigree = parent.getPedigree();
                parent = pedigree.getContainer();
            }

            // Underscores are appended until the key is free. A map already holding "_keys" and
            // "_keys_" gets "__keys" written as "_keys__".
            String keysKey = "_keys";
            while (selectedMap.get(new StringValue(keysKey)) != null) {
                keysKey += "_";
            }

            // The copy turns the list of atomic keys into the list of grounded values that
            // SimpleArrayItem takes, keeping path order from root down.
            List<GroundedValue> copy = new ArrayList<>(keys);
            selectedMap = selectedMap.addEntry(new StringValue(keysKey), new SimpleArrayItem(copy));

            // selectedMap is reassigned after each addEntry, so the appended value carries every
            // added entry.
            output.append(selectedMap);
        }
    }

    /**
     * Diagnostic display of the expression
     */


    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("tabulate", this);
        getRootExpression().export(out);
        getSelectExpression().export(out);
        out.endElement();
    }

    public Elaborator getElaborator() {
        return new TabulateMapsElaborator();
    }

    private static class TabulateMapsElaborator extends PushElaborator {
        public PushEvaluator elaborateForPush() {
            TabulateMaps expr = (TabulateMaps) getExpression();
            // The root operand is elaborated once here, not on each evaluation of the instruction.
            PullEvaluator rootPull = expr.getRootExpression().makeElaborator().elaborateForPull();
            return (output, context) -> {
                SequenceIterator rootIterator = rootPull.iterate(context);
                // Each root item maps to exactly one pedigree-carrying root. This lets maps and
                // arrays reached from it by select report their containers.
                SequenceIterator mappedRootIterator = MappingIterator.map(rootIterator, item-> {
                    return SingletonIterator.makeIterator(WithPedigree.makeRootWithPedigree(item));
                });
                XPathContext minorContext = context.newMinorContext();
                // Tracking the focus on the minor context makes each wrapped root item the context
                // item for the select evaluation in processRootItem.
                FocusIterator trackingIterator = minorContext.trackFocus(mappedRootIterator);
                Item root;
                while ((root = trackingIterator.next()) != null) {
                    expr.processRootItem(output, root, minorContext);
                }
                // Returning null signals that no tail call remains to be run.
                return null;
            };
        }
    }
}
