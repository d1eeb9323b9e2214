package com.welromex.functions.extfn;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.IntegratedFunctionLibrary;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.One;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ZeroOrMore;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * A function library that binds one namespace to the public static methods of one class, such as
 * {@link EXPathFile} or {@link EXPathBinary}. The local name of a function is the method name with
 * each capital turned into a hyphen and its lower case ({@code readTextLines} is
 * {@code read-text-lines}); its arity is the number of parameters, not counting a leading
 * {@link XPathContext}, which receives the caller's dynamic context. Each argument is converted to
 * what its parameter declares under the function conversion rules.
 */

public class EXPathFunctionLibrary implements FunctionLibrary {

    /**
     * Item types for the type argument of a One, ZeroOrOne or ZeroOrMore parameter. A type
     * argument not listed here, such as a wildcard, makes the method no function.
     */
    private static final Map<Type, ItemType> ITEM_TYPES = Map.of(
            StringValue.class, BuiltInAtomicType.STRING,
            IntegerValue.class, BuiltInAtomicType.INTEGER,
            BooleanValue.class, BuiltInAtomicType.BOOLEAN,
            DoubleValue.class, BuiltInAtomicType.DOUBLE,
            FloatValue.class, BuiltInAtomicType.FLOAT,
            Base64BinaryValue.class, BuiltInAtomicType.BASE64_BINARY,
            NodeInfo.class, AnyNodeTest.getInstance(),
            Item.class, AnyItemType.getInstance());

    /**
     * Cardinality for the raw type of a parameterised parameter. Any other generic class makes the
     * method no function.
     */
    private static final Map<Type, Integer> CARDINALITIES = Map.of(
            One.class, StaticProperty.EXACTLY_ONE,
            ZeroOrOne.class, StaticProperty.ALLOWS_ZERO_OR_ONE,
            ZeroOrMore.class, StaticProperty.ALLOWS_ZERO_OR_MORE);

    /**
     * Keyed by name and arity, so overloads with different parameter counts are separate
     * functions. Two methods with the same name and count replace each other, and getMethods gives
     * no fixed order.
     */
    private final Map<SymbolicName.F, MethodFunction> functions = new HashMap<>();

    /**
     * Bind a namespace to the public static methods of a class
     * @param namespace the namespace of the functions
     * @param implementation the class holding one public static method for each function and arity
     */

    public EXPathFunctionLibrary(String namespace, Class<?> implementation) {
        // getMethods also returns public methods inherited from superclasses, so their static
        // methods are bound too.
        for (Method method : implementation.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                MethodFunction function = MethodFunction.of(NamespaceUri.of(namespace), method);
                if (function != null) {
                    functions.put(new SymbolicName.F(function.name, function.argumentTypes.length), function);
                }
            }
        }
    }

    @Override
    public boolean isAvailable(SymbolicName.F functionName, int languageLevel) {
        // languageLevel is not consulted, so a function is available at every version.
        return functions.containsKey(functionName);
    }

    @Override
    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, Map<StructuredQName, Integer> keywords,
                           StaticContext env, List<String> reasons) {
        MethodFunction function = functions.get(functionName);
        // Null lets the library list try its next library.
        return function == null ? null : IntegratedFunctionLibrary.makeFunctionCall(function, staticArgs);
    }

    @Override
    public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) {
        MethodFunction function = functions.get(functionName);
        // The key matched exactly, so the arity asked for always equals the method's argument
        // count.
        return function == null ? null : function.asFunction(functionName.getArity());
    }

    @Override
    public FunctionLibrary copy() {
        // The map is filled only in the constructor, so one instance serves every copy.
        return this;
    }

    /**
     * The required type of a parameter, or null if a method with this parameter is not a function
     */

    private static SequenceType argumentType(Type type) {
        // Accepts a generic parameter only as One, ZeroOrOne or ZeroOrMore of a listed type. For
        // example, ZeroOrMore<StringValue> is xs:string*.
        if (type instanceof ParameterizedType) {
            ItemType itemType = ITEM_TYPES.get(((ParameterizedType) type).getActualTypeArguments()[0]);
            Integer cardinality = CARDINALITIES.get(((ParameterizedType) type).getRawType());
            return itemType == null || cardinality == null ? null : SequenceType.makeSequenceType(itemType, cardinality);
        } else if (type == String.class) {
            return SequenceType.SINGLE_STRING;
        } else if (type == boolean.class) {
            return SequenceType.SINGLE_BOOLEAN;
        } else if (type == IntegerValue.class) {
            return SequenceType.SINGLE_INTEGER;
        }
        return null;
    }

    /**
     * The value passed to a parameter of the given class for an argument already converted to its
     * required type
     */

    private static Object argumentValue(Class<?> parameterClass, Sequence argument) throws XPathException {
        // The argument has already passed its required type, so One always finds a head item here.
        if (parameterClass == One.class) {
            return new One<>(argument.head());
        } else if (parameterClass == ZeroOrOne.class) {
            return new ZeroOrOne<>(argument.head());
        } else if (parameterClass == ZeroOrMore.class) {
            return ZeroOrMore.fromSequenceIterator(argument.iterate());
        } else if (parameterClass == String.class) {
            return argument.head().getStringValue();
        } else if (parameterClass == boolean.class) {
            // The cast holds because xs:boolean was enforced before the call.
            return ((BooleanValue) argument.head()).getBooleanValue();
        }
        // IntegerValue and any other single-item parameter receive the head item itself.
        return argument.head();
    }

    /**
     * One function: one method, with the required types of its arguments
     */

    private static class MethodFunction extends ExtensionFunctionDefinition {

        private final StructuredQName name;
        private final Method method;
        /**
         * True when the first Java parameter is XPathContext. That parameter takes no XPath
         * argument.
         */
        private final boolean takesContext;
        private final SequenceType[] argumentTypes;

        private MethodFunction(StructuredQName name, Method method, boolean takesContext, SequenceType[] argumentTypes) {
            this.name = name;
            this.method = method;
            this.takesContext = takesContext;
            this.argumentTypes = argumentTypes;
        }

        /**
         * The function for a method, or null if the method's parameters or result are not XDM values
         */

        static MethodFunction of(NamespaceUri namespace, Method method) {
            Class<?> result = method.getReturnType();
            // void gives the empty sequence. Any other return type that is not a Sequence, such as
            // String, excludes the method.
            if (result != void.class && !Sequence.class.isAssignableFrom(result)) {
                return null;
            }
            Type[] parameters = method.getGenericParameterTypes();
            // Only the exact class XPathContext counts. Any other first parameter is read as an
            // argument.
            boolean takesContext = parameters.length > 0 && parameters[0] == XPathContext.class;
            int first = takesContext ? 1 : 0;
            SequenceType[] argumentTypes = new SequenceType[parameters.length - first];
            for (int i = first; i < parameters.length; i++) {
                argumentTypes[i - first] = argumentType(parameters[i]);
                if (argumentTypes[i - first] == null) {
                    return null;
                }
            }
            // Puts a hyphen before each capital, then lower-cases everything. readTextLines gives
            // read-text-lines, and a name starting with a capital would start with a hyphen.
            String localName = method.getName().replaceAll("([A-Z])", "-$1").toLowerCase();
            return new MethodFunction(new StructuredQName("", namespace, localName), method, takesContext, argumentTypes);
        }

        @Override
        public StructuredQName getFunctionQName() {
            return name;
        }

        @Override
        public int getMinimumNumberOfArguments() {
            // Minimum equals maximum: each arity is its own function, with no optional arguments.
            return argumentTypes.length;
        }

        @Override
        public int getMaximumNumberOfArguments() {
            return argumentTypes.length;
        }

        @Override
        public SequenceType[] getArgumentTypes() {
            return argumentTypes;
        }

        @Override
        public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
            // Every non-void method is declared as item()*, whatever its Java return type.
            return method.getReturnType() == void.class ? SequenceType.EMPTY_SEQUENCE : SequenceType.ANY_SEQUENCE;
        }

        /**
         * The functions read and write files, so no call may be moved, merged or dropped.
         */

        @Override
        public boolean hasSideEffects() {
            return true;
        }

        @Override
        public ExtensionFunctionCall makeCallExpression() {
            return new ExtensionFunctionCall() {
                @Override
                public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                    // These are the erased classes, while the constructor read the generic types.
                    // Both index the same parameters.
                    Class<?>[] parameterClasses = method.getParameterTypes();
                    Object[] parameters = new Object[parameterClasses.length];
                    int first = 0;
                    if (takesContext) {
                        parameters[0] = context;
                        first = 1;
                    }
                    // arguments has no entry for the context, so Java parameter i reads XPath
                    // argument i - first.
                    for (int i = first; i < parameters.length; i++) {
                        parameters[i] = argumentValue(parameterClasses[i], arguments[i - first]);
                    }
                    try {
                        Object result = method.invoke(null, parameters);
                        // A null result, from a void method or any other, becomes the empty
                        // sequence.
                        return result == null ? EmptySequence.getInstance() : (Sequence) result;
                    } catch (InvocationTargetException e) {
                        // the method's own error, with its own code, reaches the caller
                        Throwable cause = e.getCause();
                        if (cause instanceof XPathException) {
                            throw (XPathException) cause;
                        } else if (cause instanceof UncheckedXPathException) {
                            throw ((UncheckedXPathException) cause).getXPathException();
                        }
                        // Any other cause, including a RuntimeException, is wrapped and kept as
                        // the cause.
                        throw new XPathException(cause);
                    } catch (IllegalAccessException e) {
                        throw new XPathException(e);
                    }
                }
            };
        }
    }
}
