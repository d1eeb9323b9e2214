/*
 * Reads the root and select attributes of the extension element as expressions, and compiles the
 * element into a TabulateMaps instruction built from those two expressions.
 */
package com.welromex.xsltextn.style;

import com.welromex.xsltextn.instruct.TabulateMaps;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.ExtensionInstruction;

/**
 * The extension instruction {@code <saxon:tabulate-maps root="expr" select="expr"/>}, compiled into
 * a {@link TabulateMaps} instruction.
 */

public class TabulateMapsElement extends ExtensionInstruction {

    private Expression root;
    private Expression select;

    @Override
    protected void prepareAttributes() {
        for (AttributeInfo att : attributes()) {
            NodeName name = att.getNodeName();
            if (name.hasURI(NamespaceUri.NULL) && name.getLocalPart().equals("root")) {
                root = makeExpression(att.getValue(), att);
            } else if (name.hasURI(NamespaceUri.NULL) && name.getLocalPart().equals("select")) {
                select = makeExpression(att.getValue(), att);
            } else {
                // Any other attribute, including one in a namespace, goes to the engine's
                // unknown-attribute check.
                checkUnknownAttribute(name);
            }
        }
        // Both attributes are required, and each absent one is reported on its own.
        if (root == null) {
            reportAbsence("root");
        }
        if (select == null) {
            reportAbsence("select");
        }
    }

    @Override
    public Expression compile(Compilation compilation, ComponentDeclaration decl) {
        // The expressions are passed on as they were parsed, in root-then-select order.
        return new TabulateMaps(root, select);
    }
}
