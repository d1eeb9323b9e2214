package com.welromex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import com.welromex.config.WelromexConfiguration;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.Xslt30Transformer;
import net.sf.saxon.trans.XPathException;

/**
 * Runs queries and stylesheets as a user would, with a processor over WelromexConfiguration.
 */
public final class EngineRunner {

    /**
     * One shared processor: every test compiles against the same configuration and its libraries.
     */
    private static final Processor PROCESSOR = new Processor(new WelromexConfiguration());

    private EngineRunner() {
    }

    /** Evaluate an XQuery in which the prefixes saxon, file and bin are declared. */
    public static XdmValue query(String query) throws SaxonApiException {
        XQueryCompiler compiler = PROCESSOR.newXQueryCompiler();
        // The prefixes are declared here, so test queries need no prolog for them.
        compiler.declareNamespace("saxon", "http://saxon.sf.net/");
        compiler.declareNamespace("file", "http://expath.org/ns/file");
        compiler.declareNamespace("bin", "http://expath.org/ns/binary");
        return compiler.compile(query).load().evaluate();
    }

    /** Evaluate an XQuery and give the string values of its items, separated by spaces. */
    public static String queryString(String query) throws SaxonApiException {
        StringBuilder result = new StringBuilder();
        for (XdmItem item : query(query)) {
            // Items are joined by single spaces. For example, 1 and 'a' give "1 a".
            result.append(result.length() == 0 ? "" : " ").append(item.getStringValue());
        }
        return result.toString();
    }

    /** Run a stylesheet whose initial template holds the given body, with saxon as an extension prefix. */
    public static XdmValue callTemplate(String body) throws SaxonApiException {
        // extension-element-prefixes='saxon' on the stylesheet element makes saxon: elements in
        // the body extension instructions.
        String stylesheet = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
                + " xmlns:saxon='http://saxon.sf.net/' extension-element-prefixes='saxon'>"
                + "<xsl:template name='xsl:initial-template'>" + body + "</xsl:template></xsl:stylesheet>";
        List<XmlProcessingError> errors = new ArrayList<>();
        XsltCompiler compiler = PROCESSOR.newXsltCompiler();
        // Collects every report, so the first error that is not a warning can supply the code.
        compiler.setErrorReporter(errors::add);
        Xslt30Transformer transformer;
        try {
            transformer = compiler.compile(new StreamSource(new StringReader(stylesheet))).load30();
        } catch (SaxonApiException e) {
            // the compiler reports each static error on its own and then fails without a code
            XmlProcessingError first = errors.stream().filter(err -> !err.isWarning()).findFirst().orElseThrow(() -> e);
            // Rethrown with that error's code, so assertError can match it. If no error was
            // reported, orElseThrow rethrows the original exception.
            throw new SaxonApiException(new XPathException(first.getMessage(), first.getErrorCode().getLocalName()));
        }
        // A null name starts at xsl:initial-template.
        return transformer.callTemplate(null);
    }

    /** Assert that running the code fails with the given error code (local part). */
    public static void assertError(String code, ThrowingRunnable action) {
        SaxonApiException e = assertThrows(SaxonApiException.class, action::run);
        // Compares local parts only. The message is shown if the codes differ.
        assertEquals(code, e.getErrorCode().getLocalName(), e.getMessage());
    }

    public interface ThrowingRunnable {
        void run() throws SaxonApiException;
    }
}
