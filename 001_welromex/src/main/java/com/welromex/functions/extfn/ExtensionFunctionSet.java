/*
 * Registers three extension functions, one of them at two arities, in a single shared function set
 * that the configuration adds to its extension library list. Each registration names the
 * constructor for the call, the result type and cardinality, and the type, cardinality and usage
 * flags of each argument. The two filtering functions share one predicate type.
 */
package com.welromex.functions.extfn;

import com.welromex.functions.qt4.XdmToJsonFn;

import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.SequenceType;

/**
 * The project's functions in the namespace {@code http://saxon.sf.net/}: {@code saxon:items-before},
 * {@code saxon:items-until} and {@code saxon:xdm-to-json}.
 */

public class ExtensionFunctionSet extends BuiltInFunctionSet {

    /**
     * Created once, when the class loads; getInstance always returns this same set.
     */
    private static final ExtensionFunctionSet THE_INSTANCE = new ExtensionFunctionSet();

    public static ExtensionFunctionSet getInstance() {
        return THE_INSTANCE;
    }

    private ExtensionFunctionSet() {
        // function(item()) as xs:boolean: the engine checks each result of the predicate against it
        SpecificFunctionType predicate = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.SINGLE_BOOLEAN);

        // An empty first argument gives the empty sequence, so the predicate is not called in that
        // case.
        register("items-before", 2, e -> e.populate(Ending.ItemsBefore::new, AnyItemType.getInstance(), STAR, 0)
                .arg(0, AnyItemType.getInstance(), STAR | TRA, EMPTY)
                .arg(1, predicate, ONE | INS, null));

        register("items-until", 2, e -> e.populate(Ending.ItemsUntil::new, AnyItemType.getInstance(), STAR, 0)
                .arg(0, AnyItemType.getInstance(), STAR | TRA, EMPTY)
                .arg(1, predicate, ONE | INS, null));

        register("xdm-to-json", 1, e -> e.populate(XdmToJsonFn::new, BuiltInAtomicType.STRING, ONE, 0)
                .arg(0, AnyItemType.getInstance(), STAR | ABS, null));

        // The second argument is an options map, checked against the option details that the
        // function class publishes.
        register("xdm-to-json", 2, e -> e.populate(XdmToJsonFn::new, BuiltInAtomicType.STRING, ONE, 0)
                .arg(0, AnyItemType.getInstance(), STAR | ABS, null)
                .arg(1, MapType.ANY_MAP_TYPE, ONE | INS, null)
                .setOptionDetails(XdmToJsonFn.OPTION_DETAILS));
    }

    @Override
    public NamespaceUri getNamespace() {
        return NamespaceUri.SAXON;
    }

    @Override
    public String getConventionalPrefix() {
        return "saxon";
    }
}
