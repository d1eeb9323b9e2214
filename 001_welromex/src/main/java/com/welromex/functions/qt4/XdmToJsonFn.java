/*
 * Converts any XDM value (atomic values, nodes, arrays, maps and function items) into one JSON
 * string, and returns it as an xs:string. The call method reads the optional options map, and when
 * "uniform" is set it first walks all input elements to merge layout properties per element name.
 * It then hands the value to the emit methods, which recurse through sequences, items and element
 * content and write into a JSONEmitter that buffers into a UnicodeBuilder. For each element, a
 * layout is chosen from, in order: the "layouts" option, the element's schema type, or the bit
 * flags computed by getElementProperties. A single JsonConversionContext carries the emitter, the
 * layout table, the uniformity table and a stack of enclosing element names through every call.
 */
package com.welromex.functions.qt4;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Stack;

import javax.xml.transform.OutputKeys;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.NodeName_1;
import net.sf.saxon.functions.OptionsParameter;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.HashTrieMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.serialize.JSONEmitter;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.IntToIntHashMap;

/**
 * Implements a function that converts an XDM value to a JSON string
 */

public class XdmToJsonFn extends SystemFunction {

    /**
     * Option table built in the static block below: it declares the four keys the options map may
     * hold, each with its required type and its default value.
     */
    public static OptionsParameter OPTION_DETAILS;

    /**
     * Required type of the "layouts" option: exactly one map whose keys are xs:QName element names
     * and whose values are single strings naming a layout.
     */
    private static final SequenceType layoutMapType = new SequenceType(
            new MapType(BuiltInAtomicType.QNAME, SequenceType.SINGLE_STRING), StaticProperty.EXACTLY_ONE);

    static {
        OptionsParameter xdmToJsonOptions = new OptionsParameter();
        xdmToJsonOptions.addAllowedOption("indent", SequenceType.SINGLE_BOOLEAN, BooleanValue.FALSE);
        xdmToJsonOptions.addAllowedOption("uniform", SequenceType.SINGLE_BOOLEAN, BooleanValue.FALSE);
        xdmToJsonOptions.addAllowedOption("escape-solidus", SequenceType.SINGLE_BOOLEAN, BooleanValue.FALSE);
        // An empty map is the default, so when "layouts" is not supplied, initLayoutMap adds
        // nothing and every element falls through to schema-based or inferred layout.
        xdmToJsonOptions.addAllowedOption("layouts", layoutMapType, new HashTrieMap());

        OPTION_DETAILS = xdmToJsonOptions;
    }

    /**
     * Context object describing details of the serialization to be performed
     */
    private static class JsonConversionContext {
        /**
         * Configuration of the calling context; its name pool turns fingerprints back into QNames
         * for list-plus keys.
         */
        public Configuration config;
        /**
         * Single sink for all output; every emit method writes through it in document order, so
         * its start and end calls must stay balanced.
         */
        public JSONEmitter emitter;
        /**
         * Stays null unless the "uniform" option is true. When set, it maps each element
         * fingerprint to the properties merged over all elements of that name, and layout
         * inference reads it instead of analysing each element alone.
         */
        public IntToIntHashMap uniformityData = null;
        /**
         * Maps element fingerprints to the layout names from the "layouts" option; a hit here
         * overrides both the schema type and the inferred layout.
         */
        public IntHashMap<String> layoutMap = new IntHashMap<>();
        /**
         * Top of the stack is the name of the enclosing element, whose namespace decides whether a
         * child's key is a bare local name or an EQName.
         */
        public Stack<StructuredQName> elementNameStack = new Stack<>();

    }

    /**
     * Call the function
     *
     * @param context   the dynamic evaluation context
     * @param arguments the values of the arguments, supplied as Sequences.
     * @return the value returned by the function.
     */
    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Materialized because the value may be traversed twice: once to gather uniformity data
        // and once to emit.
        GroundedValue val = arguments[0].materialize();
        JsonConversionContext jcc = new JsonConversionContext();
        jcc.config = context.getConfiguration();
        // Add a dummy entry to the namestack to ensure we never try to peek an empty stack
        jcc.elementNameStack.push(new StructuredQName("", NamespaceUri.NULL, "dummy"));

        // With no options argument, these defaults stand: no indentation, no solidus escaping, no
        // uniform analysis, and an empty layout table.
        Map<String, GroundedValue> checkedOptions = new HashMap<>();
        boolean indent = false;
        boolean escapeSolidus = false;
        boolean uniform = false;
        if (arguments.length > 1) {
            MapItem suppliedOptions = (MapItem) arguments[1].head();
            // The casts below assume the checked map holds a Boolean for each of the three flag
            // options.
            checkedOptions = getDetails().optionDetails.processSuppliedOptions(suppliedOptions, context);
            indent = ((BooleanValue) checkedOptions.get("indent")).getBooleanValue();
            escapeSolidus = ((BooleanValue) checkedOptions.get("escape-solidus")).getBooleanValue();
            uniform = ((BooleanValue) checkedOptions.get("uniform")).getBooleanValue();
            // The layout table is filled only on this path, so a call with a single argument never
            // applies explicit layouts.
            initLayoutMap(jcc, checkedOptions, context.getConfiguration());
        }

        PipelineConfiguration pipe = context.getConfiguration().makePipelineConfiguration();
        UnicodeBuilder builder = new UnicodeBuilder();
        Properties outputProperties = new Properties();
        outputProperties.setProperty(SaxonOutputKeys.UNFAILING, "yes");
        outputProperties.setProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        outputProperties.setProperty(SaxonOutputKeys.ESCAPE_SOLIDUS, escapeSolidus ? "yes" : "no");
        // Must run before emitting, because emitElementContent reads uniformityData while output
        // is written.
        if (uniform) {
            jcc.uniformityData = gatherUniformityData(val);
        }
        // Output goes into the builder, which is read back as the result once the whole value has
        // been emitted.
        jcc.emitter = new JSONEmitter(pipe, builder, outputProperties);
        // forceArray is false, so an empty input yields JSON null, a single item is written
        // unwrapped, and two or more items become an array.
        emitSequence(val, jcc, false);
        return new StringValue(builder.toUnicodeString());
    }

    /**
     * Each QName key is turned into a name pool fingerprint so that emitElementContent can look
     * layouts up by element.getFingerprint(). allocateFingerprint is used so that a name which no
     * element uses still gets an entry without error.
     */
    private void initLayoutMap(JsonConversionContext jcc, Map<String, GroundedValue> checkedOptions, Configuration config) throws XPathException {
        MapItem val = (MapItem) checkedOptions.get("layouts").materialize();
        for (KeyValuePair pair : val.keyValuePairs()) {
            StructuredQName qn = ((QNameValue) pair.key).getStructuredQName();
            int fp = config.getNamePool().allocateFingerprint(qn.getNamespaceUri(), qn.getLocalPart());
            jcc.layoutMap.put(fp, ((StringValue)pair.value).getStringValue());
        }
    }

    /**
     * Gather element information to enable uniform conversion. In essence, for each element name encountered
     * in the input document, we identify the union of all JSON layout properties we might need to take into account.
     *
     * @param input the input node (or nodes)
     * @return a map containing a table of data for use in making uniformity decisions
     */

    private IntToIntHashMap gatherUniformityData(GroundedValue input) {
        // Keyed by element fingerprint; each value is the bitwise union of the property flags of
        // every element with that name.
        IntToIntHashMap data = new IntToIntHashMap();
        // Only document and element nodes add data. Atomic values, maps, arrays and other node
        // kinds are skipped, since their content is never laid out through the properties table.
        for (Item it : input.asIterable()) {
            if (it instanceof NodeInfo) {
                if (((NodeInfo) it).getNodeKind() == Type.DOCUMENT) {
                    // For a document, every descendant element is analysed, but the document node
                    // itself is not.
                    AxisIterator iter = ((NodeInfo) it).iterateAxis(AxisInfo.DESCENDANT, NodeKindTest.ELEMENT);
                    NodeInfo element;
                    while ((element = iter.next()) != null) {
                        updateUniformityData(element, data);
                    }
                } else if (((NodeInfo) it).getNodeKind() == Type.ELEMENT) {
                    // For an element, the element itself is analysed along with all its
                    // descendants.
                    AxisIterator iter = ((NodeInfo) it).iterateAxis(AxisInfo.DESCENDANT_OR_SELF, NodeKindTest.ELEMENT);
                    NodeInfo element;
                    while ((element = iter.next()) != null) {
                        updateUniformityData(element, data);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Merges one element's flags into the table entry for its name. Because getElementProperties
     * starts from the existing flags, later elements can only add bits, never clear them.
     */
    private void updateUniformityData(NodeInfo element, IntToIntHashMap data) {
        int fp = element.getFingerprint();
        boolean existing = data.contains(fp);
        int properties = existing ? data.get(fp) : 0;
        int newProperties = getElementProperties(element, properties);
        // A first sighting is stored even when its flags are zero, so that the fingerprint is
        // present when emitElementContent looks it up.
        if (newProperties != properties || !existing) {
            data.put(fp, newProperties);
        }
    }

    /**
     * Flag bits sit in bits 24 to 30. The low 20 bits (mask 0xfffff) are reserved for the
     * fingerprint of the single child element name, when there is only one.
     */
    private static final int HAS_ATTRIBUTES = 1 << 30;
    private static final int HAS_CHILD_ELEMENTS = 1 << 29;
    private static final int HAS_NON_WHITESPACE_TEXT_NODES = 1 << 28;
    private static final int HAS_WHITESPACE_TEXT_NODES = 1 << 27;
    /**
     * Set when element children have more than one name, or when there is exactly one element
     * child.
     */
    private static final int HAS_DIVERSE_CHILD_ELEMENTS = 1 << 26;
    /**
     * Set when a later element child has the same name as the first one, for example the second li
     * in ul/li,li.
     */
    private static final int HAS_REPEATED_CHILD_ELEMENTS = 1 << 25;
    /**
     * Set when no element child name occurs twice; this also holds when the element has no element
     * children at all.
     */
    private static final int HAS_UNIQUE_CHILD_ELEMENTS = 1 << 24;

    /**
     * Determine the various properties of an element that may affect the choice of an appropriate JSON layout
     *
     * @param element    the element being analyzed
     * @param properties the properties determined for this element so far
     * @return the updated properties
     */

    private int getElementProperties(NodeInfo element, int properties) {
        // The attribute check is skipped once the flag is already set from an earlier element of
        // the same name.
        if ((properties & HAS_ATTRIBUTES) == 0 && element.attributes().size() > 0) {
            properties |= HAS_ATTRIBUTES;
        }
        // The child scan runs only if no earlier element of this name has recorded non-whitespace
        // text, element children or diversity. Once any of these is set, later elements of the
        // same name add only attribute information.
        if ((properties & (HAS_NON_WHITESPACE_TEXT_NODES|HAS_CHILD_ELEMENTS|HAS_DIVERSE_CHILD_ELEMENTS)) == 0 && element.hasChildNodes()) {
            // Fingerprint of the first element child, with -1 meaning that none has been seen yet.
            int firstChild = -1;
            int countChildElements = 0;
            boolean hasDuplicates = false;
            // Names seen so far, used only to detect a name that occurs twice, in any position.
            IntSet fingerprints = new IntHashSet();
            for (NodeInfo child : element.children()) {
                if (child.getNodeKind() == Type.TEXT) {
                    if (Whitespace.isAllWhite(child.getUnicodeStringValue())) {
                        properties |= HAS_WHITESPACE_TEXT_NODES;
                    } else {
                        properties |= HAS_NON_WHITESPACE_TEXT_NODES;
                    }
                } else if (child.getNodeKind() == Type.ELEMENT) {
                    int childFingerprint = child.getFingerprint();
                    if (fingerprints.contains(childFingerprint)) {
                        hasDuplicates = true;
                    }
                    countChildElements++;
                    properties |= HAS_CHILD_ELEMENTS;
                    fingerprints.add(childFingerprint);
                    // Each later child is compared with the first one only. For children a, a, b,
                    // the second a sets REPEATED and b sets DIVERSE.
                    if (firstChild != -1) {
                        if (firstChild == childFingerprint) {
                            properties |= HAS_REPEATED_CHILD_ELEMENTS;
                        } else {
                            properties |= HAS_DIVERSE_CHILD_ELEMENTS;
                        }
                    } else {
                        firstChild = child.getFingerprint();
                    }
                }
            }
            // Records the single child name in the low 20 bits so that inference can pass it on as
            // the list-plus key. If those bits already hold a value, the element is marked diverse
            // instead.
            if (firstChild != -1 && (properties & HAS_DIVERSE_CHILD_ELEMENTS) == 0) {
                // Only one type of element child node has been seen so far
                if ((properties & 0xfffff) == 0) {
                    // first element child to be processed
                    properties |= (firstChild & 0xfffff);
                } else {
                    properties |= HAS_DIVERSE_CHILD_ELEMENTS;
                }
            }
            // A lone element child counts as diverse, so for example <a><b/></a> is never treated
            // as a list; with no duplicates it is inferred as a record.
            if (countChildElements == 1) {
                properties |= HAS_DIVERSE_CHILD_ELEMENTS;
            }
            if (!hasDuplicates) {
                properties |= HAS_UNIQUE_CHILD_ELEMENTS;
            }

        }
        // Example: <ul class="x"><li/><li/></ul> yields HAS_ATTRIBUTES, HAS_CHILD_ELEMENTS and
        // HAS_REPEATED_CHILD_ELEMENTS, plus the li fingerprint in the low bits.
        return properties;
    }

    /**
     * Emit an XPath sequence
     */

    private void emitSequence(GroundedValue val, JsonConversionContext jcc, boolean forceArray) throws XPathException {
        // forceArray is used for list-typed values, so that a list with zero or one item still
        // comes out as a JSON array, for example [] or [3], rather than null or a bare value.
        if (val.getLength() == 0 && !forceArray) {
            jcc.emitter.writeAtomicValue(null);
        } else if (val.getLength() == 1 && !forceArray) {
            emitItem(val.head(), jcc);
        } else {
            jcc.emitter.startArray(true);
            for (Item it : val.asIterable()) {
                emitItem(it, jcc);
            }
            jcc.emitter.endArray();
        }
    }

    /**
     * Emit an XPath item
     */

    private void emitItem(Item item, JsonConversionContext jcc) throws XPathException {
        JSONEmitter emitter = jcc.emitter;
        if (item instanceof AtomicValue) {
            if (item instanceof NumericValue) {
                // JSON has no NaN or infinity literal, so these values are written as the strings
                // "NaN", "INF" and "-INF". The order matters: NaN is tested first because it is
                // not infinite.
                if (((NumericValue) item).isNaN()) {
                    emitter.writeStringValue("NaN");
                } else if (Double.isInfinite(((NumericValue) item).getDoubleValue())) {
                    emitter.writeStringValue(((NumericValue) item).getDoubleValue() < 0 ? "-INF" : "INF");
                } else {
                    emitter.writeAtomicValue((AtomicValue) item);
                }
            } else {
                emitter.writeAtomicValue((AtomicValue) item);
            }
        } else if (item instanceof NodeInfo) {
            switch (((NodeInfo) item).getNodeKind()) {
                case Type.ELEMENT:
                    emitElement((NodeInfo) item, jcc);
                    break;
                case Type.ATTRIBUTE:
                    // A standalone attribute becomes a one-entry map such as {"@id": "x"}, using
                    // the same key forms as emitAttributes except that other namespaces go through
                    // getEQName.
                    emitter.startMap(true);
                    StructuredQName name = NodeName_1.nodeName((NodeInfo) item).getStructuredQName();
                    NamespaceUri ns = name.getNamespaceUri();
                    String attKey;
                    if (ns.equals(NamespaceUri.NULL)) {
                        attKey = "@" + name.getLocalPart();
                    } else if (ns.equals(NamespaceUri.XML)) {
                        // A special case, but we've used this form elsewhere
                        attKey = "@xml:" + name.getLocalPart();
                    } else {
                        attKey = "@" + name.getEQName();
                    }
                    emitter.writeKey(attKey);
                    SchemaType type = ((NodeInfo) item).getSchemaType();
                    // The cast assumes an attribute's type annotation is always a SimpleType; list
                    // types force an array so that the atomized items stay grouped.
                    emitSequence(item.atomize(), jcc, ((SimpleType) type).isListType());
                    emitter.endMap();
                    break;
                case Type.TEXT:
                    // A standalone text node becomes {"#text": "..."}, keeping whitespace as it
                    // is.
                    emitter.startMap(true);
                    emitter.writeKey("#text");
                    emitter.writeStringValue(item.getStringValue());
                    emitter.endMap();
                    break;
                case Type.COMMENT:
                    emitter.startMap(true);
                    emitter.writeKey("#comment");
                    emitter.writeStringValue(item.getStringValue());
                    emitter.endMap();
                    break;
                case Type.NAMESPACE:
                    // Namespace nodes become {"#namespace": {"#prefix": p, "#uri": u}}, where the
                    // prefix comes from the node's display name.
                    emitter.startMap(true);
                    emitter.writeKey("#namespace");
                    emitter.startMap(true);
                    emitter.writeKey("#prefix");
                    emitter.writeStringValue(((NodeInfo) item).getDisplayName());
                    emitter.writeKey("#uri");
                    emitter.writeStringValue(item.getStringValue());
                    emitter.endMap();
                    emitter.endMap();
                    break;
                case Type.PROCESSING_INSTRUCTION:
                    // Processing instructions become {"#processing-instruction": {"#name": target,
                    // "#data": content}}, the same shape used inside mixed content.
                    emitter.startMap(true);
                    emitter.writeKey("#processing-instruction");
                    emitter.startMap(true);
                    emitter.writeKey("#name");
                    emitter.writeStringValue(((NodeInfo) item).getDisplayName());
                    emitter.writeKey("#data");
                    emitter.writeStringValue(item.getStringValue());
                    emitter.endMap();
                    emitter.endMap();
                    break;
                case Type.DOCUMENT:
                    // Output is as for the mixed content of an element, except that
                    // whitespace-only text nodes are suppressed.
                    emitter.startMap(true);
                    emitter.writeKey("#document");
                    // A document without children yields an empty "#document" array.
                    // Whitespace-only text at document level is dropped because stripSpace is
                    // true.
                    emitMixedElementContent((NodeInfo) item, jcc, true);
                    emitter.endMap();
                    break;
                default:
                    // Reached only for a node kind not handled above.
                    throw new IllegalStateException();
            }

        } else if (item instanceof ArrayItem) {
            emitter.startArray(true);
            // Each member is a sequence, so an empty member is written as null and a member with
            // several items becomes a nested array.
            for (GroundedValue member : ((ArrayItem) item).members()) {
                emitSequence(member, jcc, false);
            }
            emitter.endArray();

        } else if (item instanceof MapItem) {
            emitter.startMap(true);
            // Keys are written as their string values, so keys of different types with equal
            // strings, such as the integer 1 and the string "1", produce duplicate JSON keys.
            for (KeyValuePair pair : ((MapItem) item).keyValuePairs()) {
                emitter.writeKey(pair.key.getStringValue());
                emitSequence(pair.value, jcc, false);
            }
            emitter.endMap();

        } else if (item instanceof FunctionItem) {
            // Function items become {"#function": {"#name": EQName, "#arity": "n"}}. The arity is
            // written as a string, for example "2", not as a number.
            emitter.startMap(true);
            emitter.writeKey("#function");
            emitter.startMap(true);
            StructuredQName name = ((FunctionItem) item).getFunctionName();
            // Anonymous functions, meaning those with no name or a name in the anonymous
            // namespace, get no "#name" entry, only "#arity".
            if (name != null && !name.hasURI(NamespaceUri.ANONYMOUS)) {
                emitter.writeKey("#name");
                emitter.writeStringValue(name.getEQName());
            }
            emitter.writeKey("#arity");
            emitter.writeStringValue(((FunctionItem) item).getArity() + "");
            emitter.endMap();
            emitter.endMap();

        }
    }

    /**
     * Emit an element as a map containing one entry, representing the element.
     * If the element is in the same namespace as its parent element (or, at the outermost
     * level, in no namespace), the entry key is the local name of the element; otherwise
     * the key is written in EQName notation, that is, as a Q{uri}local string.
     *
     * @param element the element to be output
     * @param jcc     object supplies details of the context
     */

    private void emitElement(NodeInfo element, JsonConversionContext jcc) throws XPathException {
        // NodeName_1 returns null only for unnamed nodes, and an element always has a name, so
        // requireNonNull acts as an invariant check here.
        StructuredQName name = Objects.requireNonNull(NodeName_1.nodeName(element)).getStructuredQName();
        String tag;
        // Example: at the outermost level the stack holds the no-namespace placeholder, so <a
        // xmlns="u"> gets the key "Q{u}a", while a child <b> in the same namespace gets just "b".
        if (name.hasURI(jcc.elementNameStack.peek().getNamespaceUri())) {
            tag = name.getLocalPart();
        } else {
            tag = name.getEQName();
        }
        // The name is pushed before the content is emitted so that nested emitElement calls
        // compare against this element, and it is popped after the map closes so that siblings see
        // the parent again.
        jcc.elementNameStack.push(name);
        jcc.emitter.startMap(true);
        jcc.emitter.writeKey(tag);
        emitElementContent(element, jcc);
        jcc.emitter.endMap();
        jcc.elementNameStack.pop();
    }

    /**
     * Emit the content of an element, given a layout if one is explicitly defined
     *
     * @param element the XML element being output
     * @param jcc     the conversion context
     * @throws XPathException if a dynamic error occurs
     */

    private void emitElementContent(NodeInfo element, JsonConversionContext jcc) throws XPathException {

        // An explicit layout from the "layouts" option takes priority over the schema type and
        // over the inferred properties. An unrecognised layout string is an error (FOJS0005).
        String explicitLayout = jcc.layoutMap.get(element.getFingerprint());
        // For "list" and "list-plus", the element is checked again on its own. If it does not have
        // one repeated child name and no text, it falls back to mixed layout instead of producing
        // a list with a wrong key.
        if (explicitLayout != null) {
            switch (explicitLayout) {
                case "empty":
                    emitEmptyElementContent(element, jcc);
                    break;
                case "empty-plus":
                    emitEmptyPlusElementContent(element, jcc);
                    break;
                case "simple":
                    emitSimpleElementContent(element, jcc);
                    break;
                case "simple-plus":
                    emitSimplePlusElementContent(element, jcc);
                    break;
                case "list":
                    if (isSuitableAsList(element)) {
                        emitListElementContent(element, jcc);
                    } else {
                        emitMixedElementContent(element, jcc, false);
                    }
                    break;
                case "list-plus":
                    if (isSuitableAsList(element)) {
                        // Passing -1 makes emitListPlusElementContent take the key from the first
                        // element child.
                        emitListPlusElementContent(element, jcc, -1);
                    } else {
                        emitMixedElementContent(element, jcc, false);
                    }
                    break;
                case "record":
                    emitRecordElementContent(element, jcc);
                    break;
                case "sequence":
                    emitSequenceElementContent(element, jcc);
                    break;
                case "mixed":
                    emitMixedElementContent(element, jcc, false);
                    break;
                default:
                    throw new XPathException("Unknown layout in the layouts option: " + explicitLayout, "FOJS0005");
            }
        } else {
            // A type annotation other than xs:anyType or xs:untyped means the element was
            // validated, and its type dictates the layout.
            SchemaType type = element.getSchemaType();
            if (type != AnyType.getInstance() && type != Untyped.getInstance()) {
                // Try using the desired layout based on the type annotation of this element

                if (type instanceof SimpleType) {
                    // Simple-typed elements cannot have attributes or children, so the plain value
                    // is enough.
                    emitSimpleElementContent(element, jcc);
                } else {
                    ComplexType cType = (ComplexType) type;
                    String layout = cType.getPreferredJsonLayout();
                    String suffix = "";
                    // The preferred layout may carry a suffix after a slash. For "list-plus/N",
                    // the layout is "list-plus" and N is parsed as the child fingerprint used for
                    // the key. A slash at position 0 is not treated as a separator.
                    int sep = layout.indexOf("/");
                    if (sep > 0) {
                        suffix = layout.substring(sep + 1);
                        layout = layout.substring(0, sep);
                    }
                    switch (layout) {
                        case "simple-plus":
                            emitSimplePlusElementContent(element, jcc);
                            break;
                        case "empty":
                            emitEmptyElementContent(element, jcc);
                            break;
                        case "empty-plus":
                            emitEmptyPlusElementContent(element, jcc);
                            break;
                        case "list":
                            emitListElementContent(element, jcc);
                            break;
                        case "list-plus":
                            emitListPlusElementContent(element, jcc, Integer.parseInt(suffix));
                            break;
                        case "record":
                            emitRecordElementContent(element, jcc);
                            break;
                        case "sequence":
                            emitSequenceElementContent(element, jcc);
                            break;
                        case "mixed":
                            emitMixedElementContent(element, jcc, false);
                            break;
                        default:
                            // Only the layout names handled above are expected from
                            // getPreferredJsonLayout.
                            throw new IllegalStateException();
                    }
                }
            } else {

                int properties;
                // With uniform conversion, every element of a given name gets the same layout,
                // taken from the merged table; gatherUniformityData has already added an entry for
                // each element in the input.
                if (jcc.uniformityData != null) {
                    assert jcc.uniformityData.contains(element.getFingerprint());
                    properties = jcc.uniformityData.get(element.getFingerprint());
                } else {
                    properties = getElementProperties(element, 0);
                }

                // Inference, in order: empty or whitespace-only content gives empty or simple; one
                // repeated child name gives list; unique child names give record; other child
                // patterns give sequence; text mixed with elements gives mixed. Each of these
                // gains a "-plus" variant when there are attributes, except for record and
                // sequence.
                if ((properties & HAS_NON_WHITESPACE_TEXT_NODES) == 0) {
                    // No non-whitespace text children
                    if ((properties & HAS_CHILD_ELEMENTS) == 0) {
                        // No non-whitespace text children, no element children
                        if ((properties & HAS_WHITESPACE_TEXT_NODES) == 0) {
                            // Element has empty content
                            if ((properties & HAS_ATTRIBUTES) == 0) {
                                // Example: <br/> gives "". <br id="x"/> takes the empty-plus
                                // branch and gives {"@id": "x"}.
                                emitEmptyElementContent(element, jcc);
                            } else {
                                emitEmptyPlusElementContent(element, jcc);
                            }
                        } else {
                            // Element has simple content
                            if ((properties & HAS_ATTRIBUTES) == 0) {
                                // Whitespace-only content is still emitted as its atomized string
                                // value under simple layout, not discarded.
                                emitSimpleElementContent(element, jcc);
                            } else {
                                emitSimplePlusElementContent(element, jcc);
                            }
                        }
                    } else if ((properties & HAS_WHITESPACE_TEXT_NODES) != 0 && (properties & HAS_CHILD_ELEMENTS) == 0) {
                        if ((properties & HAS_ATTRIBUTES) == 0) {
                            emitSimpleElementContent(element, jcc);
                        } else {
                            emitSimplePlusElementContent(element, jcc);
                        }
                    } else if ((properties & HAS_DIVERSE_CHILD_ELEMENTS) == 0 && (properties & HAS_REPEATED_CHILD_ELEMENTS) != 0) {
                        if ((properties & HAS_ATTRIBUTES) == 0) {
                            emitListElementContent(element, jcc);
                        } else {
                            emitListPlusElementContent(element, jcc, properties & 0xfffff);
                        }
                    } else if ((properties & HAS_UNIQUE_CHILD_ELEMENTS) != 0) {
                        // Example: <p><x/><y/></p> gives {"x": "", "y": ""}. Children a, b, a fail
                        // the uniqueness test and fall through to sequence.
                        emitRecordElementContent(element, jcc);
                    } else {
                        emitSequenceElementContent(element, jcc);
                    }
                } else {
                    // With non-whitespace text but no element children the content is simple, for
                    // example <t>hi</t> gives "hi"; text mixed with elements goes to mixed.
                    if ((properties & HAS_CHILD_ELEMENTS) == 0) {
                        if ((properties & HAS_ATTRIBUTES) == 0) {
                            emitSimpleElementContent(element, jcc);
                        } else {
                            emitSimplePlusElementContent(element, jcc);
                        }
                    } else {
                        emitMixedElementContent(element, jcc, false);
                    }
                }
            }
        }
    }

    private boolean isSuitableAsList(NodeInfo element) {
        // Always analyses this element alone, starting from zero flags, regardless of any
        // uniformity data, so an explicit list layout is checked against the element's actual
        // children.
        int props = getElementProperties(element, 0);
        return (props & HAS_DIVERSE_CHILD_ELEMENTS) == 0 &&
                (props & HAS_CHILD_ELEMENTS) != 0 &&
                (props & HAS_NON_WHITESPACE_TEXT_NODES) == 0 &&
                (props & 0xfffff) != 0;
    }

    /**
     * Emit the content of an element with layout 'empty'
     * jcc the JsonConversionContext: used to supply the target
     */

    private void emitEmptyElementContent(NodeInfo element, JsonConversionContext jcc) throws XPathException {
        // Any attributes and content are dropped; the element's value is always the empty string.
        jcc.emitter.writeStringValue("");
    }


    /**
     * Emit the content of an element with layout 'empty-plus'
     */

    private void emitEmptyPlusElementContent(NodeInfo element, JsonConversionContext jcc) throws XPathException {
        // Produces a map holding only attribute entries, so an element whose attributes are all in
        // the xsi namespace yields {}.
        jcc.emitter.startMap(false);
        emitAttributes(element, jcc, false);
        jcc.emitter.endMap();
    }

    /**
     * Emit the content of an element with layout 'simple'
     */

    private void emitSimpleElementContent(NodeInfo element, JsonConversionContext jcc) throws XPathException {
        SchemaType type = element.getSchemaType();
        // Only a list-typed simple annotation forces an array. Untyped or complex-typed elements
        // are atomized and written through emitSequence's usual rules for zero, one or many items.
        boolean asList = (type instanceof SimpleType && ((SimpleType) type).isListType());
        emitSequence(element.atomize(), jcc, asList);
    }


    /**
     * Emit the content of an element with layout 'simple-plus'
     */

    private void emitSimplePlusElementContent(NodeInfo element, JsonConversionContext jcc) throws XPathException {
        // Attribute entries come first, then "#content", for example {"@unit": "cm", "#content":
        // "5"}.
        jcc.emitter.startMap(false);
        emitAttributes(element, jcc, false);
        jcc.emitter.writeKey("#content");
        SchemaType type = element.getSchemaType();
        boolean asList = (type instanceof SimpleType && ((SimpleType) type).isListType());
        emitSequence(element.atomize(), jcc, asList);
        jcc.emitter.endMap();
    }

    /**
     * Emit the content of an element with layout 'list'
     */

    private void emitListElementContent(NodeInfo element, JsonConversionContext jcc) throws XPathException {
        // Element children are written as their content only, without name keys, for example
        // ["1","2"]; text, comment and processing-instruction children are ignored.
        jcc.emitter.startArray(false);
        for (NodeInfo child : element.children(NodeKindTest.ELEMENT)) {
            emitElementContent(child, jcc);
        }
        jcc.emitter.endArray();
    }

    /**
     * Emit the content of an element with layout 'list-plus'
     */

    private void emitListPlusElementContent(NodeInfo element, JsonConversionContext jcc, int childFingerprint) throws XPathException {
        String key;
        // -1 means the caller has no stored fingerprint, so the key is taken from the first
        // element child. isSuitableAsList has already checked that such a child exists on the
        // explicit-layout path.
        if (childFingerprint == -1) {
            NodeInfo firstChild = element.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT).next();
            assert firstChild != null;
            // The key is the bare local name when the child shares the parent's namespace,
            // otherwise Q{uri}local.
            if (firstChild.getNamespaceUri().equals(element.getNamespaceUri())) {
                key = firstChild.getLocalPart();
            } else {
                key = "Q{" + firstChild.getNamespaceUri() + "}" + firstChild.getLocalPart();
            }
        } else {
            StructuredQName qn = jcc.config.getNamePool().getStructuredQName(childFingerprint);
            if (qn.getNamespaceUri().equals(element.getNamespaceUri())) {
                key = qn.getLocalPart();
            } else {
                key = qn.getEQName();
            }
        }

        JSONEmitter emitter = jcc.emitter;

        // Result shape: {"@a": ..., "li": [ ... ]}. The attribute entries come first so that the
        // child array always sits under the last key.
        emitter.startMap(false);
        emitAttributes(element, jcc, false);
        emitter.writeKey(key);
        emitter.startArray(false);
        for (NodeInfo child : element.children()) {
            if (child.getNodeKind() == Type.ELEMENT) {
                emitElementContent(child, jcc);
            }
        }
        emitter.endArray();
        emitter.endMap();
    }

    /**
     * Emit the content of an element with layout 'record'
     */

    private void emitRecordElementContent(NodeInfo element, JsonConversionContext jcc) throws XPathException {
        JSONEmitter emitter = jcc.emitter;

        emitter.startMap(false);
        emitAttributes(element, jcc, false);

        // A nilled element keeps its attributes, and its content is written as "#content": null.
        if (element.isNilled()) {
            emitter.writeKey("#content");
            emitter.writeAtomicValue(null);
        } else {
            // Only element children produce entries. If a child element name occurs more
            // than once, each child with that name gets an index suffix ([1], [2], ...)
            // appended to its key.

            boolean containsDuplicates = false;
            // First pass: counts element children per name, so that the second pass knows which
            // keys need an index suffix.
            IntToIntHashMap counters = new IntToIntHashMap();
            for (NodeInfo child : element.children()) {
                if (child.getNodeKind() == Type.ELEMENT) {
                    int fp = child.getFingerprint();
                    if (counters.contains(fp)) {
                        containsDuplicates = true;
                        counters.put(fp, counters.get(fp) + 1);
                    } else {
                        counters.put(fp, 1);
                    }
                }
            }
            // Allocated only when some name repeats; this is safe because it is read only when
            // containsDuplicates is true.
            IntToIntHashMap indexes = null;
            if (containsDuplicates) {
                indexes = new IntToIntHashMap();
            }
            for (NodeInfo child : element.children()) {
                if (child.getNodeKind() == Type.ELEMENT) {
                    String key;
                    if (child.getNamespaceUri().equals(element.getNamespaceUri())) {
                        key = child.getLocalPart();
                    } else {
                        key = "Q{" + child.getNamespaceUri() + "}" + child.getLocalPart();
                    }
                    if (containsDuplicates) {
                        int fp = child.getFingerprint();
                        if (counters.get(fp) > 1) {
                            // Numbering is per name and in document order. For children a, b, a
                            // the keys are "a[1]", "b", "a[2]", while a name that occurs once
                            // keeps its bare key.
                            int seq = indexes.contains(fp) ? (indexes.get(fp) + 1) : 1;
                            indexes.put(fp, seq);
                            key = key + "[" + seq + "]";
                        }
                    }

                    emitter.writeKey(key);
                    // The value is the child's content only, because the key already names the
                    // child; the enclosing element's name stack is not changed here.
                    emitElementContent(child, jcc);
                }
            }
        }
        emitter.endMap();
    }

    /**
     * Emit the content of an element with layout 'sequence'
     */

    private void emitSequenceElementContent(NodeInfo element, JsonConversionContext jcc) throws XPathException {
        // Sequence layout is mixed layout with whitespace-only text dropped, so its result is an
        // array of attribute maps and named element maps.
        emitMixedElementContent(element, jcc, true);
    }

    /**
     * Emit the content of an element with layout 'mixed'
     */

    private void emitMixedElementContent(NodeInfo element, JsonConversionContext jcc, boolean stripSpace) throws XPathException {
        JSONEmitter emitter = jcc.emitter;
        emitter.startArray(false);
        // Attributes come first in the array, each as its own one-entry map, for example [{"@id":
        // "x"}, "text", {"b": ...}].
        emitAttributes(element, jcc, true);

        if (element.isNilled()) {
            emitter.writeAtomicValue(null);
        } else {
            for (NodeInfo child : element.children()) {
                switch (child.getNodeKind()) {
                    case Type.TEXT:
                        // When stripSpace is false, as for the "mixed" layout, whitespace-only
                        // text is kept as a string item.
                        if (!stripSpace || !Whitespace.isAllWhite(child.getUnicodeStringValue())) {
                            emitter.writeStringValue(child.getStringValue());
                        }
                        break;
                    case Type.ELEMENT:
                        // Unlike the list and record layouts, element children here are wrapped in
                        // a map keyed by their name, because array positions carry no names.
                        emitElement(child, jcc);
                        break;
                    case Type.PROCESSING_INSTRUCTION:
                        emitter.startMap(true);
                        emitter.writeKey("#processing-instruction");
                        emitter.startMap(true);
                        emitter.writeKey("#name");
                        emitter.writeStringValue(child.getDisplayName());
                        emitter.writeKey("#data");
                        emitter.writeStringValue(child.getStringValue());
                        emitter.endMap();
                        emitter.endMap();
                        break;
                    case Type.COMMENT:
                        emitter.startMap(true);
                        emitter.writeKey("#comment");
                        emitter.writeStringValue(child.getStringValue());
                        emitter.endMap();
                        break;
                    default:
                        // Only text, element, comment and processing-instruction children are
                        // expected here.
                        throw new IllegalStateException();

                }
            }
        }
        emitter.endArray();
    }

    /**
     * Emit attributes of an element
     * @param element the element whose attributes are to be output
     * @param jcc context for conversion
     * @param individual if true, the attributes are output individually, each in its own map; if false, they
     *                   are output collectively in a single map
     * @throws XPathException if a dynamic error occurs
     */

    private void emitAttributes(NodeInfo element, JsonConversionContext jcc, boolean individual) throws XPathException {
        // Attributes are read in axis order, and each key is written before its value, so the
        // emitter's key and value order stays paired.
        AxisIterator iter = element.iterateAxis(AxisInfo.ATTRIBUTE);
        NodeInfo att;
        while ((att = iter.next()) != null) {
            NamespaceUri ns = att.getNamespaceUri();
            // Skipping xsi attributes keeps schema-instance markup such as xsi:type or xsi:nil out
            // of the output. xsi:nil is reflected instead through isNilled in the record and mixed
            // layouts.
            if (ns.equals(NamespaceUri.SCHEMA_INSTANCE)) {
                // Attributes in the xsi namespace are not output
                continue;
            }
            if (individual) {
                jcc.emitter.startMap(true);
            }
            String attKey;
            // Key forms: "@local" for no namespace, "@xml:local" for the XML namespace, and
            // "@Q{uri}local" for any other namespace.
            if (ns.equals(NamespaceUri.NULL)) {
                attKey = "@" + att.getLocalPart();
            } else if (ns.equals(NamespaceUri.XML)) {
                attKey = "@xml:" + att.getLocalPart();
            } else {
                attKey = "@Q{" + att.getNamespaceUri() + "}" + att.getLocalPart();
            }
            jcc.emitter.writeKey(attKey);
            AtomicSequence val = att.atomize();
            SchemaType type = att.getSchemaType();
            // As in emitItem, the attribute's type annotation is assumed to be a SimpleType; a
            // list-typed attribute such as an xs:IDREFS value becomes a JSON array even when it
            // has a single token.
            boolean asList = ((SimpleType) type).isListType();
            emitSequence(val, jcc, asList);
            if (individual) {
                jcc.emitter.endMap();
            }
        }

    }

}
