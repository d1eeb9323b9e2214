package com.welromex.xsltextn.style;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.type.SchemaType;

/**
 * A style-node factory that knows the extension instruction {@code saxon:tabulate-maps}, and leaves
 * every other element to the engine.
 */

public class ExtensionStyleNodeFactory extends StyleNodeFactory {

    public ExtensionStyleNodeFactory(Configuration config, Compilation compilation) {
        super(config, compilation);
    }

    @Override
    public ElementImpl makeElementNode(NodeInfo parent, NodeName elemName, SchemaType elemType, boolean isNilled,
                                       AttributeMap attlist, NamespaceMap namespaces, PipelineConfiguration pipe,
                                       Location location, int sequence) {
        // The instruction is made only where the saxon namespace is an extension namespace;
        // elsewhere the element is a literal result element, as the engine decides.
        if (elemName.hasURI(NamespaceUri.SAXON) && elemName.getLocalPart().equals("tabulate-maps")
                && parent instanceof StyleElement && ((StyleElement) parent).isExtensionNamespace(NamespaceUri.SAXON)) {
            // The test above is made on the parent, since this element does not yet exist to ask.
            TabulateMapsElement instruction = new TabulateMapsElement();
            // The compilation is set before initialise, so the element can use it when its
            // attributes are processed.
            instruction.setCompilation(getCompilation());
            instruction.initialise(elemName, elemType, attlist, parent, sequence);
            // Location and namespaces are copied from the parser. Errors report this position, and
            // prefixes in the attributes resolve against these namespaces.
            instruction.setLocation(location.getSystemId(), location.getLineNumber(), location.getColumnNumber());
            instruction.setNamespaceMap(namespaces);
            return instruction;
        }
        // Every other element, including any other saxon: name, is built by the engine's factory.
        return super.makeElementNode(parent, elemName, elemType, isNilled, attlist, namespaces, pipe, location, sequence);
    }
}
