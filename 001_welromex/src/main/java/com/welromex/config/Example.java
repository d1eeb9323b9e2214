package com.welromex.config;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Xslt30Transformer;

/**
 * Example: compiles the query ({@code .xq}) or stylesheet ({@code .xsl}) named by the first argument
 * with a processor over {@link WelromexConfiguration}, runs it (a stylesheet from its
 * {@code xsl:initial-template}) and prints the serialized result.
 */

public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws SaxonApiException, IOException {
        Processor processor = new Processor(new WelromexConfiguration());
        // The first argument is required. With none, args[0] throws before anything is compiled.
        File file = new File(args[0]);
        // Only a name ending in .xsl is run as XSLT. Every other name, with or without .xq, is
        // compiled as XQuery.
        if (file.getName().endsWith(".xsl")) {
            Xslt30Transformer transformer = processor.newXsltCompiler().compile(new StreamSource(file)).load30();
            // A null template name starts at xsl:initial-template.
            transformer.callTemplate(null, transformer.newSerializer(System.out));
        } else {
            processor.newXQueryCompiler().compile(file).load().run(processor.newSerializer(System.out));
        }
        // Ends the output with a newline, since the serialized result need not end with one.
        System.out.println();
    }
}
