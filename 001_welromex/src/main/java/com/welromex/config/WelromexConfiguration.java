package com.welromex.config;

import com.welromex.functions.extfn.EXPathBinary;
import com.welromex.functions.extfn.EXPathFile;
import com.welromex.functions.extfn.EXPathFunctionLibrary;
import com.welromex.functions.extfn.ExtensionFunctionSet;
import com.welromex.xsltextn.style.ExtensionStyleNodeFactory;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleNodeFactory;

/**
 * The configuration that joins the project's extensions to the engine: a caller writes
 * {@code new Processor(new WelromexConfiguration())}, and its queries, stylesheets and XPath
 * expressions can call the project's functions and use {@code saxon:tabulate-maps}.
 */

public class WelromexConfiguration extends Configuration {

    /**
     * Add the project's function libraries to the engine's built-in extension library list.
     * @param version the XPath version of the list (31 or 40)
     */

    @Override
    protected FunctionLibraryList makeBuiltInExtensionLibraryList(int version) {
        // The list is searched in order, so an engine function of the same name and arity is found
        // before any of the project's functions added below.
        FunctionLibraryList list = super.makeBuiltInExtensionLibraryList(version);
        list.addFunctionLibrary(ExtensionFunctionSet.getInstance());
        // Each library scans its class by reflection when built, so this runs once for every list
        // the configuration makes.
        list.addFunctionLibrary(new EXPathFunctionLibrary(EXPathFile.NAMESPACE, EXPathFile.class));
        list.addFunctionLibrary(new EXPathFunctionLibrary(EXPathBinary.NAMESPACE, EXPathBinary.class));
        return list;
    }

    @Override
    public StyleNodeFactory makeStyleNodeFactory(Compilation compilation) {
        // Every stylesheet compiled under this configuration goes through this factory, which is
        // how saxon:tabulate-maps gets recognised.
        return new ExtensionStyleNodeFactory(this, compilation);
    }
}
