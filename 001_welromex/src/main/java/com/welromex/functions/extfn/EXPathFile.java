package com.welromex.functions.extfn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Query;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.URIQueryParameters;
import net.sf.saxon.functions.UnparsedTextFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.One;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ZeroOrMore;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.serialize.SerializationParamsHandler;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.serialize.charcode.XMLCharacterData;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.TextLinesIterator;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntPredicateProxy;

/**
 * Static implementations of the EXPath File functions. Every path argument goes through toFile,
 * and failures are raised as XPathExceptions whose codes are in the file error namespace.
 */
public class EXPathFile {

    /**
     * The current EXPath version number.
     */
    public static final BigDecimalValue VERSION = new BigDecimalValue(new BigDecimal("0.1"));

    /**
     * File namespace
     */
    public static final String NAMESPACE = "http://expath.org/ns/file";

    /**
     * File prefix, almost always "file".
     */
    public static final String PREFIX = "file";

    /**
     * The namespace of error codes from this module
     */
    public static final String ERROR_NAMESPACE = "http://expath.org/ns/file";

    /**
     * The error prefix, always "file".
     */
    public static final String ERROR_PREFIX = "file";

    private static final String ERROR_PATH_NOT_EXIST        = "not-found";
    private static final String ERROR_PATH_EXISTS           = "exists";
    private static final String ERROR_PATH_NOT_DIRECTORY    = "no-dir";
    private static final String ERROR_PATH_IS_DIRECTORY     = "is-dir";
    private static final String ERROR_UNKNOWN_ENCODING      = "unknown-encoding";

    /**
     * Binary I/O out of bounds.
     */
    public static final String ERROR_INDEX_OUT_OF_BOUNDS = "out-of-range";

    /**
     * I/O error.
     */
    public static final String ERROR_IO = "io-error";

    /**
     * Default encoding for the text functions when none is given.
     */
    private static final One<StringValue> UTF8 = new One<StringValue>(new StringValue("UTF-8"));

    /**
     * The system line separator.
     */
    public static final String NEWLINE = System.getProperty("line.separator");

    public EXPathFile() {}

    /**
     * Just return the version.
     * @return the version number
     */
    public static BigDecimalValue version() {
        return VERSION;
    }


    /**
     * This function checks whether a file
     * exists.
     * @param path
     * @return true if the file exists; false otherwise.
     * @throws XPathException
     */
    public static One<BooleanValue> exists(One<StringValue> path) throws XPathException {
        File file = toFile(path.head().getStringValue());
        return One.bool(file.exists());
    }



    /**
     * Hmm. This is exactly the same as the java.io.File.isDirectory function.
     * @param path
     * @return true if the path represents a directory
     * @throws XPathException
     */
    public static One<BooleanValue> isDir(One<StringValue> path) throws XPathException {
        File file = toFile(path.head().getStringValue());
        return One.bool(file.exists() && file.isDirectory());
    }


    /**
     * Returns true if the path exists and represents a normal file, as defined by
     * java.io.File.isFile.
     *
     * @param path
     * @return true if the path is a normal file.
     * @throws XPathException
     */
    public static One<BooleanValue> isFile(One<StringValue> path) throws XPathException {
        File file = toFile(path.head().getStringValue());
        return One.bool(file.exists() && file.isFile());
    }





    /**
     * This function returns a date-time value that represents the time when the file was
     * last modified.
     * @param path
     * @return the last modified date, as a date-time value.
     * @throws XPathException
     */
    public static One<DateTimeValue> lastModified(One<StringValue> path) throws XPathException {
        File file = toFile(path.head().getStringValue());
        if (!file.exists()) {
            error("File " + path + " does not exist", ERROR_PATH_NOT_EXIST);
        }
        // File.lastModified gives milliseconds since the epoch, which are added to EPOCH. A value
        // of 90000 gives EPOCH plus PT1M30S.
        long dt = file.lastModified();
        return new One<DateTimeValue>(DateTimeValue.EPOCH.add(DayTimeDurationValue.fromMilliseconds(dt)));
    }


    /**
     * The path results in an error if the file does not exist.
     * If it is a directory, the value returned is 0; otherwise it is the length of the file in bytes.
     *
     * @param path
     * @return The size of the file in bytes, or 0 if it is a directory.
     */
    public static One<IntegerValue> size(One<StringValue> path) throws XPathException {
        File file = toExistingFile(path.head().getStringValue());
        // The path must exist. A directory reports 0 and a regular file its length in bytes.
        return One.integer(file.isDirectory() ? 0 : file.length());
    }


    //----------------------------------
    // These functions append serialized items to a file, optionally
    // with supplied serialization parameters.

    /**
     * Append the serialized result of the items to the file file, if file already exists,
     * and write (output) them to file file otherwise.
     * @param context
     * @param file
     * @param contents
     * @throws XPathException
     */
    public static void append(XPathContext context, One<StringValue> file, ZeroOrMore<Item> contents) throws XPathException {
        Properties props = new Properties();
        // With no parameters, append serializes with method "xml". write without parameters uses
        // the configuration's default serialization properties instead.
        props.setProperty(OutputKeys.METHOD, "xml");
        serialize(context, file.head().getStringValue(), true, contents, new SerializationProperties(props));
    }

    /**
     * Append the serialized result of the items to the file file, if file already exists,
     * and write (output) them to file file otherwise.
     * @param context
     * @param file
     * @param contents
     * @throws XPathException
     */
    public static void append(XPathContext context, One<StringValue> file, ZeroOrMore<Item> contents, One<NodeInfo> params) throws XPathException {
        // The parameters node is turned into serialization properties by
        // SerializationParamsHandler before anything is written.
        SerializationParamsHandler sph = new SerializationParamsHandler();
        sph.setSerializationParams(params.head());
        SerializationProperties props = sph.getSerializationProperties();
        serialize(context, file.head().getStringValue(), true, contents, props);
    }

    /**
     * Shared by write and append. The append flag decides whether FileOutputStream truncates the
     * file or adds to it. A directory at the path is rejected before any stream is opened.
     */
    private static void serialize(XPathContext context, String path, boolean append, ZeroOrMore<Item> contents, SerializationProperties properties) throws XPathException {
        SerializerFactory factory = context.getConfiguration().getSerializerFactory();
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        pipe.setXPathContext(context);
        File file = toFile(path);
        if (file.isDirectory()) error("Path " + path + " is a directory", ERROR_PATH_IS_DIRECTORY);
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(file, append);
        } catch (FileNotFoundException e) {
            error("Failed to write to file " + path, e, ERROR_PATH_NOT_DIRECTORY);
        }
        Result result = new StreamResult(stream);
        // The receiver comes from the configuration's serializer factory and applies the given
        // properties. Each item is appended inside one document, so an empty sequence still opens
        // and closes the document.
        try {
            Receiver sr = factory.getReceiver(result, properties, pipe);
            sr.open();
            sr.startDocument(0);
            for (Item item : contents) {
                sr.append(item);
            }
            sr.endDocument();
            // The receiver is closed before the stream so that serialized output is flushed into
            // the stream first. The stream is closed even when serialization fails; an IOException
            // from closing it is ignored.
            sr.close();
        } finally {
            try {
                if (stream != null) stream.close();
            } catch (IOException e) {
            }
        }
    }



    public static void appendText(One<StringValue> path, One<StringValue> contents) throws XPathException {
        appendText(path, contents, UTF8);
    }


    public static void appendText(One<StringValue> path, One<StringValue> contents, One<StringValue> encoding) throws XPathException {
        File file = null;
        try {
            file = toFile(path.head().getStringValue());
            if (file.isDirectory()) error("Path " + path + " is a directory", ERROR_PATH_IS_DIRECTORY);
            // Append mode creates the file if it is missing. The encoding name is checked before
            // the file is opened, and an unknown name raises unknown-encoding.
            Charset charset = Charset.forName(encoding.head().getStringValue());
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), charset)) {
                writer.write(contents.head().getStringValue());
            }
        } catch (UnsupportedCharsetException | IllegalCharsetNameException e) {
            error("Unsupported encoding " + encoding, ERROR_UNKNOWN_ENCODING);
        } catch (FileNotFoundException e) {
            error("Failed to create file", e, ERROR_PATH_NOT_DIRECTORY);
        } catch (IOException e) {
            error("Failed to write to file " + file.getAbsolutePath(), e, ERROR_IO);
        }
    }

    public static void appendTextLines(One<StringValue> path, ZeroOrMore<StringValue> contents) throws XPathException {
        appendTextLines(path, contents, UTF8);
    }

    public static void appendTextLines(One<StringValue> path, ZeroOrMore<StringValue> contents, One<StringValue> encoding) throws XPathException {
        File file = null;
        try {
            file = toFile(path.head().getStringValue());
            if (file.isDirectory()) {
                error("Path " + path + " is a directory", ERROR_PATH_IS_DIRECTORY);
            }
            Charset charset = Charset.forName(encoding.head().getStringValue());
            // Every line, including the last, is followed by the platform line separator. An empty
            // sequence adds nothing.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), charset)) {
                for (StringValue sv : contents) {
                    writer.write(sv.getStringValue());
                    writer.write(NEWLINE);
                }
            }
        } catch (UnsupportedCharsetException | IllegalCharsetNameException e) {
            error("Unsupported encoding " + encoding, ERROR_UNKNOWN_ENCODING);
        } catch (FileNotFoundException e) {
            error("Failed to create file", e, ERROR_PATH_NOT_DIRECTORY);
        } catch (IOException e) {
            error("Failed to write to file " + (file == null ? path : file.getAbsolutePath()), e, ERROR_IO);
        }
    }

    public static void appendBinary(One<StringValue> path, ZeroOrMore<Base64BinaryValue> contents) throws XPathException {
        try {
            File file = toFile(path.head().getStringValue());
            if (file.isDirectory()) error("Path " + path + " is a directory", ERROR_PATH_IS_DIRECTORY);
            // The values are written in sequence order. An empty sequence still creates the file
            // if it is missing.
            try (FileOutputStream stream = new FileOutputStream(file, true)) {
                for (Base64BinaryValue b64 : contents) {
                    stream.write(b64.getBinaryValue());
                }
            }
        } catch (FileNotFoundException e) {
            error("Failed to create file", e, ERROR_PATH_NOT_DIRECTORY);
        } catch (IOException e) {
            error("Failed to write to file " + path, e, ERROR_IO);
        }
    }

    /**
     * Copy a directory or file. The meaning can be ambiguous. The most useful semantics
     * are probably as follows:
     *
     * If the source is a file and the target is a directory, the source file is copied into the
     * target directory.
     *
     * If the source and target are both directories, the source is copied into a subdirectory
     * of the same name in the target.
     *
     * If the source is a directory and the target does not exist, the source directory is copied
     * to be the new target.
     *
     * If the source is a directory and the target is an existing file, that is an error.
     *
     * @param source
     * @param target
     * @throws XPathException
     */
    public static void copy(One<StringValue> source, One<StringValue> target) throws XPathException {
        // A source that does not exist takes the file branch, where copyFile fails with io-error
        // when it opens the source.
        File from = toFile(source.head().getStringValue());
        if (from.exists() && from.isDirectory()) {
            File to = toFile(target.head().getStringValue());
            if (to.exists()) {
                if (to.isDirectory()) {
                    // When the target is an existing directory, a directory source becomes a child
                    // with the same name, and later copies merge into it.
                    to = new File(to, from.getName());
                    to.mkdir();
                    copyDirectory(from, to);
                } else {
                    error("Source is a directory but target is a file", ERROR_PATH_EXISTS);
                }
            } else {
                to.mkdir();
                copyDirectory(from, to);
            }
        } else {
            File to = toFile(target.head().getStringValue());
            if (to.exists()) {
                if (to.isDirectory()) {
                    // A file copied into an existing directory keeps its own name. An existing
                    // file target is overwritten.
                    to = new File(to, from.getName());
                    copyFile(from, to);
                } else {
                    copyFile(from, to);
                }
            } else {
                copyFile(from, to);
            }
        }
    }

    /**
     * Copy a directory
     * @param from
     * @param to
     */
    private static void copyDirectory(File from, File to) throws XPathException {
        // Merges into an existing tree. A matching subdirectory is merged recursively. A file
        // standing where a directory belongs is deleted and replaced by a directory. A directory
        // standing where a file belongs raises is-dir. Entries already copied before an error stay
        // in place.
        for (File child : from.listFiles()) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                if (target.exists()) {
                    if (target.isDirectory()) {
                        copyDirectory(child, target);
                    } else {
                        target.delete();
                        target.mkdir();
                        copyDirectory(child, target);
                    }
                } else {
                    target.mkdir();
                    copyDirectory(child, target);
                }
            } else {
                if (target.exists() && target.isDirectory()) {
                    error("Cannot copy " + child.getAbsolutePath() +
                            " because directory " + target.getAbsolutePath() + " is in the way", ERROR_PATH_IS_DIRECTORY);
                } else {
                    copyFile(child, target);
                }
            }
        }
    }

    /**
     * Copy a file
     * @param sourceFile
     * @param destFile
     * @throws XPathException
     */
    private static void copyFile(File sourceFile, File destFile) throws XPathException {
        // The FileOutputStream truncates any existing destination before the transfer. Both
        // channels are closed in the finally block whether or not the transfer succeeds.
        try {
            Query.createFileIfNecessary(destFile);
            FileChannel source = null;
            FileChannel destination = null;
            try {
                source = new FileInputStream(sourceFile).getChannel();
                destination = new FileOutputStream(destFile).getChannel();
                // A single transferFrom call is given the source size, measured when it is called.
                destination.transferFrom(source, 0, source.size());
            } finally {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            }
        } catch (IOException e) {
            error("Failed to copy file " + sourceFile + " to " + destFile, e, ERROR_IO);
        }
    }


    /**
     * Create a directory or enough directories to complete a path.
     * @param dir
     * @throws XPathException
     */
    public static void createDir(One<StringValue> dir) throws XPathException {
        File file = toFile(dir.head().getStringValue());
        // An existing directory is accepted without error. An existing file raises exists. mkdirs
        // creates every missing parent, and if it fails the code used is also exists.
        if (file.exists()) {
            if (!file.isDirectory()) {
                error("Path " + dir + " already exists and is not a directory", ERROR_PATH_EXISTS);
            }
        } else {
            boolean result = file.mkdirs();
            if (!result) {
                error("Failed to create directory " + dir, ERROR_PATH_EXISTS);
            }
        }
    }

    /**
     * Schedule a temporary file for deletion on exit, if the configuration asks for it.
     * @param context the XPath evaluation context
     * @param temp the file to be deleted
     */
    private static void deleteTempFile(XPathContext context, File temp) {
        // deleteOnExit is requested only when EXPATH_FILE_DELETE_TEMPORARY_FILES is set. Deletion
        // at exit goes through File.delete, so a temporary directory is removed then only if it is
        // empty.
        if (context.getConfiguration().getConfigurationProperty(Feature.EXPATH_FILE_DELETE_TEMPORARY_FILES)) {
            temp.deleteOnExit();
        }
    }

    /**
     * Create a temporary directory in Java's default temporary file location. Input
     * parameters are the file prefix and suffix.
     * @param context
     * @param prefix
     * @param suffix
     * @return the canonical path of the temporary directory as a string
     * @throws XPathException
     * @throws IOException
     */
    public static One<StringValue> createTempDir(XPathContext context, One<StringValue> prefix, One<StringValue> suffix) throws XPathException, IOException {
        // createTempFile reserves a unique name. That file is deleted and a directory is made
        // under the same canonical path, so the directory name follows the same prefix and suffix
        // rules.
        File temp;
        File test = File.createTempFile(prefix.head().getStringValue(), suffix.head().getStringValue());
        String path = test.getCanonicalPath();
        test.delete();
        temp = new File(path);
        temp.mkdirs();
        deleteTempFile(context, temp);
        return One.string(temp.getCanonicalPath());
    }

    /**
     * Create a temporary directory in a designated directory.
     * @param context
     * @param prefix
     * @param suffix
     * @param dir
     * @return the canonical path of the created temporary directory as a string
     * @throws XPathException
     * @throws IOException
     */
    public static One<StringValue> createTempDir(XPathContext context, One<StringValue> prefix, One<StringValue> suffix, One<StringValue> dir) throws XPathException, IOException {
        File temp;
        File file = toFile(dir.head().getStringValue());
        File test = File.createTempFile(prefix.head().getStringValue(), suffix.head().getStringValue(), file);
        String path = test.getCanonicalPath();
        test.delete();
        temp = new File(path);
        temp.mkdirs();
        deleteTempFile(context, temp);
        return One.string(temp.getCanonicalPath());
    }


    /**
     * Create a temporary file in java's default temporary directory.
     * @param context
     * @param prefix
     * @param suffix
     * @return the full path of the created file, as a string
     * @throws XPathException
     * @throws IOException
     */
    public static One<StringValue> createTempFile(XPathContext context, One<StringValue> prefix, One<StringValue> suffix) throws XPathException, IOException {
        File temp = File.createTempFile(prefix.head().getStringValue(), suffix.head().getStringValue());
        deleteTempFile(context, temp);
        return One.string(temp.getCanonicalPath());
    }


    /**
     * Create a temporary file in a specified directory.
     * @param context
     * @param prefix
     * @param suffix
     * @param dir
     * @return the full path of the created file, as a string.
     * @throws XPathException
     * @throws IOException
     */
    public static One<StringValue> createTempFile(XPathContext context, One<StringValue> prefix, One<StringValue> suffix, One<StringValue> dir)
            throws XPathException, IOException {
        File file = toFile(dir.head().getStringValue());
        File temp = File.createTempFile(prefix.head().getStringValue(), suffix.head().getStringValue(), file);
        deleteTempFile(context, temp);
        return One.string(temp.getCanonicalPath());
    }


    /**
     * Delete a file or directory. Can only do this if the directory is empty.
     * @param path
     * @throws XPathException
     */
    public static void delete(One<StringValue> path) throws XPathException {
        // An empty directory can be deleted. A non-empty one raises is-dir. If File.delete returns
        // false, io-error is raised.
        File file = toExistingFile(path.head().getStringValue());
        // if file is a directory, check that it is empty
        if (file.isDirectory() && file.list().length != 0) {
            error("Cannot delete non-empty directory " + file.getAbsolutePath(), ERROR_PATH_IS_DIRECTORY);
        }
        boolean result = file.delete();
        if (!result) {
            error("Failed to delete file " + file.getAbsolutePath(), ERROR_IO);
        }
    }


    /**
     * Delete a file or directory. Optionally the directory may be recursively deleted.
     * @param path
     * @param recurse
     * @throws XPathException
     */
    public static void delete(One<StringValue> path, boolean recurse) throws XPathException {
        if (!recurse) {
            delete(path);
        } else {
            File file = toExistingFile(path.head().getStringValue());
            try {
                deleteRecursive(file);
            } catch (IOException e) {
                error("Failed to delete " + path, e, ERROR_IO);
            }
        }
    }

    /**
     * Children are deleted before their directory because File.delete refuses a directory that is
     * not empty. Results of File.delete are not checked here.
     */
    private static void deleteRecursive(File file) throws IOException {

        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursive(child);
            }
            file.delete();
        } else {
            file.delete();
        }
    }

    /**
     * List the contents of a directory, not recursively. Directories are listed by name ending
     * with the file separator, to make them easy to identify.
     * @param dir
     * @return the list of the files in the directory dir (which must exist).
     * @throws XPathException
     */
    public static ZeroOrMore<StringValue> list(One<StringValue> dir) throws XPathException {
        // default to false unless specified otherwise
        return list(dir, new One<BooleanValue>(BooleanValue.FALSE));
    }


    /**
     * List the contents of a directory, optionally recursively. Paths are relative to dir;
     * directories are listed by name ending with the file separator, to make them easy to identify.
     * @param dir
     * @param recursive
     * @return the list of the files in the directory tree rooted at dir (which must exist).
     * @throws XPathException
     */
    public static ZeroOrMore<StringValue> list(One<StringValue> dir, One<BooleanValue> recursive) throws XPathException {
        // toExistingDirectory checks only existence, so a regular file is rejected here with
        // no-dir.
        File file = toExistingDirectory(dir.head().getStringValue());
        if (!file.isDirectory()) {
            error("File " + dir + " is not a directory", ERROR_PATH_NOT_DIRECTORY);
        }
        // Accepts every name, so the unfiltered listing shares the traversal used for glob
        // patterns.
        FilenameFilter all = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return true;
            }
        };
        List<StringValue> result = new ArrayList<StringValue>();
        gatherDirectoryContents(file, "", recursive.head().getBooleanValue(), all, result);
        return new ZeroOrMore<StringValue>(result);
    }

    /**
     * List the contents of a directory that match a glob pattern.
     * @param dir
     * @param recursive
     * @param pattern
     * @return the list of files that match the pattern
     * @throws XPathException
     */
    public static ZeroOrMore<StringValue> list(One<StringValue> dir, One<BooleanValue> recursive, One<StringValue> pattern) throws XPathException {
        File file = toExistingDirectory(dir.head().getStringValue());
        if (!file.isDirectory()) {
            error("File " + dir + " is not a directory", ERROR_PATH_NOT_DIRECTORY);
        }
        List<StringValue> result = new ArrayList<StringValue>();
        FilenameFilter filter = URIQueryParameters.makeGlobFilter(pattern.head().getStringValue());
        gatherDirectoryContents(file, "", recursive.head().getBooleanValue(), filter, result);
        return new ZeroOrMore<StringValue>(result);
    }

    /**
     * Find the contents of a directory tree. This is a recursive algorithm.
     * @param dir the directory whose contents are required
     * @param prefix the path corresponding to this directory, relative to the initial starting point
     * @param recurse true if the whole tree is to be listed, false if only this directory is to be listed
     * @param filter a filename filter, used to get the correct files and directories in the list
     * @param result a list of the contents of this directory (paths relative to the initial starting point).
     * For directories, the path name is listed with the file separator at the end.
     */
    private static void gatherDirectoryContents(File dir, String prefix, boolean recurse,
                                                FilenameFilter filter, List<StringValue> result) {
        // A glob pattern may produce a RegexFilter. In that case a directory entry is listed only
        // when its own name also passes matches(), in addition to passing listFiles(filter).
        URIQueryParameters.RegexFilter regexFilter = (filter instanceof URIQueryParameters.RegexFilter ? (URIQueryParameters.RegexFilter) filter : null);
        for (File file : dir.listFiles(filter)) {
            if (regexFilter == null || !file.isDirectory() || regexFilter.matches(file.getName())) {
                // Paths are built relative to the starting directory and joined with the platform
                // separator. Directories get a trailing separator. A directory "b" holding "c.txt"
                // yields "b/" and "b/c.txt" on Unix. All entries of one directory are added before
                // its subdirectories are visited.
                String name = (prefix.isEmpty() ? file.getName() : prefix + File.separator + file.getName());
                if (file.isDirectory()) {
                    name = name + File.separator;
                }
                result.add(new StringValue(name));
            }
        }
        if (recurse) {
            // Recursion lists every entry without the filter, so subdirectories are descended
            // whether or not their names match the pattern. Only the entries that get listed are
            // filtered.
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    String name = (prefix.isEmpty() ? file.getName() : prefix + File.separator + file.getName());
                    gatherDirectoryContents(file, name, recurse, filter, result);
                }
            }
        }
    }

    /**
     * Move or rename a file.
     * @param source
     * @param target
     * @throws XPathException
     */
    public static void move(One<StringValue> source, One<StringValue> target) throws XPathException {
        // The source must exist (not-found otherwise). A directory moved onto an existing
        // directory becomes a child of it. A directory moved to a missing target has the target
        // created and its children renamed into it one by one; the emptied source is then
        // removed. A failed directory or child rename raises io-error.
        File from = toExistingFile(source.head().getStringValue());
        File to = toFile(target.head().getStringValue());
        if (from.isDirectory()) {
            if (to.exists()) {
                if (to.isDirectory()) {
                    if (!from.renameTo(new File(to, from.getName()))) {
                        error("Failed to move " + source + " into " + target, ERROR_IO);
                    }
                } else {
                    error("Target of directory move exists and is not a directory", ERROR_PATH_EXISTS);
                }
            } else {
                to.mkdirs();
                for (File f : from.listFiles()) {
                    if (!f.renameTo(new File(to, f.getName()))) {
                        error("Failed to move " + f + " to " + target, ERROR_IO);
                    }
                }
                from.delete();
            }
        } else {
            // A file moved onto a directory keeps its name inside that directory. An existing
            // target file is deleted before the rename. A failed rename raises an XPathException
            // with no file error code.
            if (to.isDirectory()) {
                to = new File(to, from.getName());
            }
            if (to.exists()) {
                to.delete();
            }
            boolean result = from.renameTo(to);
            if (!result) {
                throw new XPathException("Renaming " + source + " to " + target + " failed ");
            }
        }
    }


    ////-------------------------
    // Checks a path that is to be read: it must exist and must not be a directory
    private static File checkReadSource(String path) throws XPathException {
        // A path to be read must exist (not-found) and must not be a directory (is-dir).
        File file = toExistingFile(path);
        if (file.isDirectory()) {
            error("Path " + path + " is a directory", ERROR_PATH_IS_DIRECTORY);
        }
        if (!file.exists()) {
            error("File not found: " + path, ERROR_PATH_NOT_EXIST);
        }
        return file;
    }

    /**
     * Read binary data from a file. Probably the most common use for this is to read a whole image file.
     * @param path
     * @return A base64 containing the binary data.
     * @throws XPathException
     */
    public static One<Base64BinaryValue> readBinary(One<StringValue> path) throws XPathException {
        File file = checkReadSource(path.head().getStringValue());
        return new One<Base64BinaryValue>(readBinary(file, path.head().getStringValue(), 0, (int)file.length()));
    }


    public static One<Base64BinaryValue> readBinary(One<StringValue> path, One<IntegerValue> offset) throws XPathException {
        File file = checkReadSource(path.head().getStringValue());
        // The length is everything after the offset. For a 100-byte file, offset 30 reads 70
        // bytes. A negative offset is rejected by the range checks in the four-argument
        // readBinary.
        return new One<Base64BinaryValue>(readBinary(file, path.head().getStringValue(),
                                offset.head().longValue(), file.length() - offset.head().longValue()));
    }

        /**
         * Read binary data from a file, given the offset and length of the required content.
         * @param path
         * @return A base64 containing the binary data.
         * @throws XPathException
         */
    public static One<Base64BinaryValue> readBinary(One<StringValue> path, One<IntegerValue> offset, One<IntegerValue> length) throws XPathException {
        File file = checkReadSource(path.head().getStringValue());
        return new One<Base64BinaryValue>(readBinary(file, path.head().getStringValue(),
                                        offset.head().longValue(), length.head().longValue()));
    }


    public static One<StringValue> readText(XPathContext context, One<StringValue> file) throws XPathException {
        return readText(context, file, UTF8);
    }

    public static One<StringValue> readText(XPathContext context, One<StringValue> path, One<StringValue> encoding) throws XPathException {
        // Decoding reports malformed bytes instead of replacing them, so invalid input ends as
        // io-error. readFile also checks each character against the configuration's
        // valid-character checker. Both failure paths close the reader before raising io-error.
        File file = checkReadSource(path.head().getStringValue());
        Reader reader = getInputStreamReader(file, encoding.head().getStringValue());
        try {
            String result = UnparsedTextFunction.readFile(context.getConfiguration().getValidCharacterChecker(), reader).toString();
            reader.close();
            return One.string(result);
        } catch (XPathException e) {
            try {
                reader.close();
            } catch (IOException e1) {
                error("Failed to close file " + file.getAbsolutePath(), e, ERROR_IO);
            }
            error(e.getMessage(), ERROR_IO);
        } catch (IOException e) {
            try {
                reader.close();
            } catch (IOException e1) {
                error("Failed to close file " + file.getAbsolutePath(), e, ERROR_IO);
            }
            error("Failed to read file " + path, e, ERROR_IO);
        }
        // Unreachable, because error always throws.
        return null;
    }

    private static Reader getInputStreamReader(File file, String encoding) throws XPathException {
        InputStream in = null;
        // The file is opened before the charset is looked up, so the stream must be closed on
        // charset errors. An unknown name and a malformed name both raise unknown-encoding.
        try {
            in = new FileInputStream(file);
            CharsetDecoder decoder = Charset.forName(encoding).newDecoder();
            // Malformed input raises an error while reading instead of being replaced.
            decoder.onMalformedInput(CodingErrorAction.REPORT);
            return new InputStreamReader(in, decoder);
        } catch (FileNotFoundException e) {
            error("File not found: " + file.getAbsolutePath(), ERROR_PATH_NOT_EXIST);
        } catch (UnsupportedCharsetException e) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    error("Failed to close file " + file.getAbsolutePath(), e, ERROR_IO);
                }
            }
            error("Unsupported encoding " + encoding, ERROR_UNKNOWN_ENCODING);
        } catch (IllegalCharsetNameException e) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    error("Failed to close file " + file.getAbsolutePath(), e, ERROR_IO);
                }
            }
            error("Invalid encoding name " + encoding, ERROR_UNKNOWN_ENCODING);
        }
        return null;
    }


    /**
     * This functions reads a non-binary file and returns the lines.
     * @param path
     * @return A sequence of values, one per line of the file.
     * @throws XPathException
     */
    public static ZeroOrMore<StringValue> readTextLines(One<StringValue> path) throws XPathException {
        return readTextLines(path, UTF8);
    }

    public static ZeroOrMore<StringValue> readTextLines(One<StringValue> path, One<StringValue> encoding) throws XPathException {
        File file = checkReadSource(path.head().getStringValue());
        try {
            return ZeroOrMore.fromSequenceIterator(new TextFileLinesIterator(file, encoding.head().getStringValue()));
        } catch (UncheckedXPathException e) {
            // Any failure while reading is rethrown as io-error, with the original exception
            // kept as the cause.
            error("Error in reading text lines", e.getXPathException(), ERROR_IO);
            return null;
        }
    }

    /**
     * Read binary data from a file. Given the starting position and length of the binary content.
     * Allows IOExceptions to be reported.
     * @param file
     * @param path
     * @param offset
     * @param length
     * @return the binary content as a base64 value
     * @throws XPathException
     */
    public static Base64BinaryValue readBinary(File file, String path, long offset, long length) throws XPathException {
        // Validates the range before allocating the buffer. Offset and length must both be
        // non-negative, and offset plus length must not exceed the file length. For a 10-byte
        // file, offset 4 with length 6 reads the last six bytes, while offset 4 with length 7
        // raises out-of-range. A length of zero gives an empty binary value.
        try {
            long fileLength = file.length();
            if (offset < 0) {
                error("Negative offset in binary read:" + offset, ERROR_INDEX_OUT_OF_BOUNDS);
            }
            if (length < 0) {
                error("Negative length in binary read:" + length, ERROR_INDEX_OUT_OF_BOUNDS);
            }
            if (offset + length > fileLength) {
                error("Length exceeds file length in binary read:" + (offset + length), ERROR_INDEX_OUT_OF_BOUNDS);
            }

            byte[] content = new byte[(int)length];
            try (FileInputStream in = new FileInputStream(file)) {
                if (offset > 0) {
                    long skipped = in.skip(offset);
                    if (skipped != offset) {
                        error("Error skipping content at start of binary: " + skipped + " bytes skipped, but requested " + offset, ERROR_IO);
                    }
                }
                // The content is read with one read call. If it returns fewer bytes than
                // requested, the stream is closed and io-error is raised.
                int bytes = in.read(content, 0, (int)length);
                if (bytes != content.length) {
                    error("Number of bytes read does not match file length", ERROR_IO);
                }
            }
            return new Base64BinaryValue(content);
        } catch (IOException e) {
            error("Failed to read file " + path, e, ERROR_IO);
        }
        return null;
    }


    /**
     * An iterator over the lines in a text file
     */

    private static class TextFileLinesIterator extends TextLinesIterator {

        File file;
        String encoding;

        public TextFileLinesIterator(File file, String encoding) throws XPathException {
            this.encoding = encoding;
            this.file = file;
            reader = new LineNumberReader(getInputStreamReader(file, encoding));
            uri = file.toURI();
            checker = new IntPredicateProxy() {
                public boolean test(int value) {
                    return XMLCharacterData.isValid11(value);
                }
            };
        }

    }

    /**
     * The write function writes the result of serializing the items to the file.
     * If file already exists, it will be replaced with the result of serializing items.
     * @param context
     * @param file
     * @param contents
     * @throws XPathException
     */
    public static void write(XPathContext context, One<StringValue> file, ZeroOrMore<Item> contents) throws XPathException {
        serialize(context, file.head().getStringValue(), false, contents, context.getConfiguration().obtainDefaultSerializationProperties());

    }

    /**
     * The write function writes the result of serializing the items to the file.
     * If file already exists, it will be replaced with the result of serializing items.
     * @param context
     * @param file
     * @param contents
     * @param params
     * @throws XPathException
     */
    public static void write(XPathContext context, One<StringValue> file, ZeroOrMore<Item> contents, One<NodeInfo> params) throws XPathException {
        SerializationParamsHandler sph = new SerializationParamsHandler();
        sph.setSerializationParams(params.head());
        SerializationProperties props = sph.getSerializationProperties();
        serialize(context, file.head().getStringValue(), false, contents, props);

    }

    /**
     * A write target must not be a directory (is-dir), and its parent directory must already exist
     * (no-dir). Missing parents are never created here.
     */
    private static File checkWriteDestination(String path) throws XPathException {
        File file = toFile(path);
        if (file.isDirectory()) {
            error("Path " + path + " is a directory", ERROR_PATH_IS_DIRECTORY);
        }
        if (!file.getParentFile().exists()) {
            error("Parent directory does not exist: " + path, ERROR_PATH_NOT_DIRECTORY);
        }
        return file;
    }

    public static void writeBinary(One<StringValue> path, One<Base64BinaryValue> contents) throws XPathException {
        try {
            File file = checkWriteDestination(path.head().getStringValue());
            // Replaces any existing content with the binary value.
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(contents.head().getBinaryValue());
            }
        } catch (IOException e) {
            error("Failed to write to file " + path, e, ERROR_IO);
        }
    }

    /**
     * This function writes a binary base64 value to a location in a file. It replaces the
     * octets starting at the offset specified in the third argument. An offset greater than
     * the length of an existing file is an error. If the file does not already exist, or the
     * offset is 0, the file is rewritten, with zeroes before the offset.
     * @param path
     * @param contents
     * @param offset
     * @throws XPathException
     */
    public static void writeBinary(One<StringValue> path, One<Base64BinaryValue> contents, One<IntegerValue> offset) throws XPathException {
        try {
            File file = checkWriteDestination(path.head().getStringValue());
            long off = offset.head().longValue();
            if (off < 0) {
                error("Negative offset in binary write:" + offset, ERROR_INDEX_OUT_OF_BOUNDS);
            }

            int lb = contents.head().getLengthInOctets();
            byte[] data;
            // If the file is missing or the offset is zero, no existing content is kept. The file
            // is rewritten as offset zero bytes followed by the new data, so writing 4 bytes at
            // offset 0 over a 10-byte file leaves a 4-byte file.
            if (!file.exists() || off <= 0) {
                // no existing content is kept; bytes before the offset are zero
                data = new byte[(int)off + lb];
            } else {
                long fileLength = file.length();
                // The offset may equal the file length but not exceed it.
                if (off > fileLength) {
                    error("Offset exceeds file length in binary write:" + offset, ERROR_INDEX_OUT_OF_BOUNDS);
                }
                // bigger of existing size and write point + additional data
                data = new byte[Math.max((int)fileLength, (int)off + lb)];
                try (FileInputStream in = new FileInputStream(file)) {
                    int bytes = in.read(data);
                    if (bytes != fileLength) {
                        error("Number of bytes read does not match file length", ERROR_IO);
                    }
                }
            }
            // The new data is copied over the buffer only after any old content has been loaded,
            // so it wins wherever the two overlap.
            System.arraycopy(contents.head().getBinaryValue(), 0, data, (int)off, lb);
            // The whole buffer is written back, which truncates and replaces the previous content.
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(data);
            }
        } catch (IOException e) {
            error("Failed to write to file " + path, e, ERROR_IO);
        }
    }

    public static void writeText(One<StringValue> path, One<StringValue> contents) throws XPathException {
        writeText(path, contents, UTF8);
    }

    public static void writeText(One<StringValue> path, One<StringValue> contents, One<StringValue> encoding) throws XPathException {
        File file = null;
        try {
            file = checkWriteDestination(path.head().getStringValue());
            // The encoding is resolved first, so an unknown name leaves an existing file untouched;
            // the FileOutputStream then truncates it before the text is written.
            Charset charset = Charset.forName(encoding.head().getStringValue());
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), charset)) {
                writer.write(contents.head().getStringValue());
            }
        } catch (UnsupportedCharsetException | IllegalCharsetNameException e) {
            error("Unsupported encoding " + encoding, ERROR_UNKNOWN_ENCODING);
        } catch (FileNotFoundException e) {
            error("Failed to create file", e, ERROR_PATH_NOT_DIRECTORY);
        } catch (IOException e) {
            error("Failed to write to file " + file.getAbsolutePath(), e, ERROR_IO);
        }
    }


    public static void writeTextLines(One<StringValue> path, ZeroOrMore<StringValue> contents) throws XPathException {
        writeTextLines(path, contents, UTF8);
    }

    public static void writeTextLines(One<StringValue> path, ZeroOrMore<StringValue> contents, One<StringValue> encoding) throws XPathException {
        File file = null;
        try {
            file = checkWriteDestination(path.head().getStringValue());
            Charset charset = Charset.forName(encoding.head().getStringValue());
            SequenceIterator iterator = contents.iterate();
            // Each item gets a trailing platform line separator. An empty sequence leaves an empty
            // file, replacing any previous content.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), charset)) {
                for (Item i = iterator.next(); i != null; i = iterator.next()) {
                    writer.write(i.getStringValue() + NEWLINE);
                }
            }
        } catch (UnsupportedCharsetException | IllegalCharsetNameException e) {
            error("Unsupported encoding " + encoding, ERROR_UNKNOWN_ENCODING);
        } catch (FileNotFoundException e) {
            error("Failed to create file", e, ERROR_PATH_NOT_DIRECTORY);
        } catch (IOException e) {
            error("Failed to write to file " + file.getAbsolutePath(), e, ERROR_IO);
        }
    }

    /**
     * Get the name component of a path.
     * @param path
     * @return the last name component of the path
     * @throws XPathException
     */
    public static One<StringValue> name(String path) throws XPathException {
        // Handled before toFile, which would turn "" into the canonical current directory and
        // return that directory's name. Otherwise File drops trailing separators, so "/a/b/" gives
        // "b".
        if (path.equals("/") || path.equals("")) return One.string("");
        File file = toFile(path);
        return One.string(file.getName());
    }

    /**
     * Get the parent directory containing the path.
     * If passed the root directory, an empty result is returned.
     * The path may represent a file or directory.
     * @return the parent of the path.
     * @throws XPathException
     */
    public static ZeroOrOne<StringValue> parent(String path) throws XPathException {
        String p = _parent(path);
        return new ZeroOrOne<StringValue>(p==null ? null : new StringValue(p));
    }

    /**
     * Get the canonical path of the parent directory, ending with the file separator.
     * @param path
     * @return the path of the parent, or null for the root directory
     * @throws XPathException
     */
    public static String _parent(String path) throws XPathException {
        // The root "/" has no parent and gives an empty result. Other paths give the canonical
        // parent with a trailing separator, so "/a/b/c.txt" gives "/a/b/". An IOException from
        // canonicalisation also gives an empty result.
        if (path.equals("/")) {
            return null;
        }
        File file = toFile(path);
        try {
            File parent = new File(file.getParent());
            return (parent.getCanonicalPath()+File.separatorChar);
        } catch (IOException e) {
            return null;
        }
    }


    /**
     * Get the children of a supplied directory.
     * @param dir
     * @return the absolute paths of the children of the directory
     * @throws XPathException
     */
    public static ZeroOrMore<StringValue> children(One<StringValue> dir) throws XPathException {
        List<StringValue> result = new ArrayList<StringValue>();
        File directory = toExistingDirectory(dir.head().getStringValue());
        if (!directory.isDirectory()) {
            error("File " + dir + " is not a directory", ERROR_PATH_NOT_DIRECTORY);
        }
        for (File file : directory.listFiles()) {
            // Paths are absolute, and directories end with the separator. Order follows listFiles,
            // which does not guarantee any order.
            result.add(new StringValue(file.getAbsolutePath() + (file.isDirectory() ? File.separator : "")));
        }
        return new ZeroOrMore<StringValue>(result);
    }

    /**
     * The function converts a path into native format. It is most useful on Windows.
     * @param path
     * @return the native format of the supplied path.
     * @throws XPathException
     */
    public static One<StringValue> pathToNative(One<StringValue> path) throws XPathException {
        File file = toFile(path.head().getStringValue());
        try {
            if (!file.exists()) {
                error("Path does not exist:" + file.getAbsolutePath(), ERROR_PATH_NOT_EXIST);
            }
            // The path must exist. The canonical form resolves links and "."/".." segments.
            return One.string(file.getCanonicalPath());
        } catch (IOException e) {
            error("Failed to get canonical path", e, ERROR_IO);
            return null;
        }

    }

    /**
     * Take a file system path and convert it to a URI
     * @param path
     * @return the URI version of the supplied path.
     * @throws XPathException
     */
    public static One<AnyURIValue> pathToUri(One<StringValue> path) throws XPathException {
        String filePath = path.head().getStringValue();
        URI uri = null;
        // On Windows, UNC paths starting with two slashes or two backslashes go through java.nio
        // Path.toUri. All other paths are resolved by toFile, and the URI is normalized to drop
        // "." and ".." segments.
        if (File.separator.equals("\\") && (filePath.startsWith("\\\\") || filePath.startsWith("//"))) {
            // on Windows, UNC paths are converted through java.nio rather than through toFile()
            uri = new File(filePath).toPath().toUri();
        } else {
            uri = toFile(filePath).toURI().normalize();
        }
        return new One<AnyURIValue>(new AnyURIValue(uri.toString()));
    }


    /**
     * The resolve-path function is used to construct an absolute file path from a supplied path.
     * @param path
     * @return the absolute path to which the supplied path resolves, ending with the
     * file separator if it is a directory.
     * @throws XPathException
     */
    public static One<StringValue> resolvePath(One<StringValue> path) throws XPathException {
        File file = toFile(path.head().getStringValue());
        // The trailing separator is added only when the path names an existing directory. A
        // missing path is still resolved and returned.
        return One.string(file.getAbsolutePath() + (file.isDirectory() ? File.separator : ""));
    }

    /**
     * The function gets the platform's directory separator, as given by File.separator.
     * @return the platform's dir-separator
     */
    public static One<StringValue> dirSeparator() {
    	return One.string(File.separator);
    }


    /**
     * The function gets the platform's line separator. This is "\r\n"
     * For Microsoft Windows, or "\n" On other systems.
     * @return the platform's line-separator
     */
    public static One<StringValue> lineSeparator() {
        return One.string(NEWLINE);
    }

    /**
     * The function gets the platform's document path separator. On Windows the path
     * is separated by semi-colons (";") and on all other systems a colon (":") is used.
     * @return the platform's document path separator
     */
    public static One<StringValue> pathSeparator() {
        return One.string(File.pathSeparator);
    }

    /**
     * Get the platform's directory of temporary files.
     * @return a path to a directory used to store platform specific temporary files.
     */
    public static One<StringValue> tempDir() {
        return One.string(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Get the current directory.
     * @return the current directory
     * @throws XPathException
     */
    public static One<StringValue> currentDir() throws XPathException {
        // "." goes through toFile, so when expath.base.directory is set the result is that
        // directory and not the process working directory.
        File file = toFile(".");
        return One.string(file.getAbsolutePath() + (file.isDirectory() ? File.separator : ""));
    }


    /**
     * Resolves every path argument in this module. An absolute path is returned unchanged. A
     * relative path starting with "file:" is parsed as a URI. Any other relative path is resolved
     * against the "expath.base.directory" system property when it is set, otherwise against the
     * working directory, and is then canonicalised. Failures become XPathExceptions with no file
     * error code, so callers see neither not-found nor io-error for a malformed path.
     */
    private static File toFile(String path) throws XPathException {
        try {
            File file = new File(path);
            if (file.isAbsolute()) {
                return file;
            } else {
                // a relative path starting with "file:" is treated as a URI
                boolean maybeURI = path.startsWith("file:");
                if (maybeURI) {
                    // Backslashes are turned into forward slashes first because java.net.URI
                    // rejects a backslash. getPath() returns the decoded path, so
                    // "file:/tmp/a%20b" becomes the file "/tmp/a b".
                    URI uri = new URI(path.replaceAll("\\\\", "/"));
                    return new File(uri.getPath());
                }
                String dir = System.getProperty("expath.base.directory");
                if (dir != null) {
                    // getCanonicalFile removes "." and ".." segments and resolves links. With the
                    // property set to "/base", the path "x/../y" becomes "/base/y".
                    return new File(dir, path).getCanonicalFile();
                } else {
                    return file.getCanonicalFile();
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new XPathException("URISyntax error in file path:" + path);
        } catch (IOException e) {
            e.printStackTrace();
            throw new XPathException("IO error in file path:" + path);
        }
    }

    private static File toExistingFile(String path) throws XPathException {
        File file = toFile(path);
        if (!file.exists()) {
            error("No file exists at " + path, ERROR_PATH_NOT_EXIST);
        }
        return file;
    }

    private static File toExistingDirectory(String path) throws XPathException {
        File file = toFile(path);
        if (!file.exists()) {
            error("No directory exists at " + path, ERROR_PATH_NOT_DIRECTORY);
        }
        return file;
    }

    /**
     * Always throws, even though it is declared void. Callers that must return a value put an
     * unreachable "return null" after the call. The code is a QName in the file namespace with the
     * prefix "file".
     */
    public static void error(String message, String code) throws XPathException {
        XPathException e = new XPathException(message);
        e.setErrorCodeQName(new StructuredQName(ERROR_PREFIX, ERROR_NAMESPACE, code));
        throw e;
    }

    public static void error(String message, Exception cause, String code) throws XPathException {
        XPathException e = new XPathException(message, cause);
        e.setErrorCodeQName(new StructuredQName(ERROR_PREFIX, ERROR_NAMESPACE, code));
        throw e;
    }

}
