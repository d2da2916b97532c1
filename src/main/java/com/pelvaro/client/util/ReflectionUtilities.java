/*
 * Resolves classes, public methods and public constructors by reflection and keeps every result in
 * static maps, so a repeated probe costs one map lookup. loadClass checks the class cache before
 * calling Class.forName. Method and constructor lookups key a per-class map by the member name
 * plus a parameter descriptor built by getMethodDescriptorWithoutReturnDescriptor. The load*
 * variants throw when something is absent, while the get* and *Supported variants return null or
 * false instead. initExceptionCause uses getMethod to attach a cause only where
 * Throwable.initCause resolves.
 */
package com.pelvaro.client.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public final class ReflectionUtilities {
    private ReflectionUtilities() {}

    /**
     * Class cache keyed by the name given to loadClass. It is pre-filled with the eight primitive
     * descriptor letters, so a name such as "I" resolves to int.class and can name a parameter
     * type.
     */
    private static HashMap classes = new HashMap();
    /**
     * Maps each Class to a map from "name(descriptor)" to the Method found, or to null when a
     * failed lookup was recorded.
     */
    private static HashMap classToMethods = new HashMap();
    /**
     * Same shape as classToMethods, but keyed "<init>(descriptor)" and holding Constructor values.
     */
    private static HashMap classToConstructors = new HashMap();

    static {
        classes.put("Z", Boolean.TYPE);
        classes.put("B", Byte.TYPE);
        classes.put("S", Short.TYPE);
        classes.put("I", Integer.TYPE);
        classes.put("J", Long.TYPE);
        classes.put("C", Character.TYPE);
        classes.put("F", Float.TYPE);
        classes.put("D", Double.TYPE);
    }

    /**
     * Builds the parameter part of a JVM-style descriptor, e.g. {int.class, String.class,
     * long[].class} gives "(ILjava.lang.String;[J)". Names keep Class.getName's dots because the
     * string only serves as a cache key. Null and empty arrays both give "()" and so share one
     * entry.
     */
    private static String getMethodDescriptorWithoutReturnDescriptor(Class[] methodParams) {
        if ((methodParams == null) || (methodParams.length == 0)) {
            return "()";
        } else {
            int length = methodParams.length;
            StringBuffer sb = new StringBuffer("(");
            for (int i = 0; i < length; i++) {
                Class c = methodParams[i];
                if (c.isPrimitive()) {
                    if (c == Boolean.TYPE) {
                        sb.append("Z");
                    } else if (c == Byte.TYPE) {
                        sb.append("B");
                    } else if (c == Short.TYPE) {
                        sb.append("S");
                    } else if (c == Integer.TYPE) {
                        sb.append("I");
                    } else if (c == Long.TYPE) {
                        sb.append("J");
                    } else if (c == Character.TYPE) {
                        sb.append("C");
                    } else if (c == Float.TYPE) {
                        sb.append("F");
                    } else if (c == Double.TYPE) {
                        sb.append("D");
                    } else {
                        throw new IllegalStateException("Unknown primitive type: " + c);
                    }
                } else {
                    if (c.isArray()) {
                        // For arrays getName already yields descriptor form such as "[I" or
                        // "[Ljava.lang.String;", so the L...; wrapper is not added.
                        sb.append(c.getName());
                    } else {
                        sb.append("L");
                        sb.append(c.getName());
                        sb.append(";");
                    }
                }
            }
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Returns the cached class, or loads it with Class.forName and caches it. Only successful
     * loads are stored, so a missing class is looked up again on every call.
     */
    public static Class loadClass(String className) throws ClassNotFoundException {
        Class c = null;
        if (!classes.containsKey(className)) {
            try {
                c = Class.forName(className);
            } catch (ClassNotFoundException cnfe) {
                throw cnfe;
            } catch (ClassFormatError cfe) {
                // ClassFormatError is rethrown as ClassNotFoundException with the error attached
                // as its cause, so callers handle one checked type.
                ClassNotFoundException cnfe = new ClassNotFoundException(cfe.toString());
                ReflectionUtilities.initExceptionCause(cnfe, cfe);
                throw cnfe;
            }
            classes.put(className, c);
        } else {
            c = (Class)classes.get(className);
        }
        if (c == null) {
            throw new ClassNotFoundException("Could not load class " + className + " earlier");
        } else {
            return c;
        }
    }

    /**
     * Same as loadClass, but returns null on ClassNotFoundException or on any LinkageError, which
     * includes ClassFormatError.
     */
    public static Class getClass(String className) {
        Class c = null;
        try {
            c = loadClass(className);
        } catch (ClassNotFoundException ex) {
        } catch (LinkageError ex) {
        }
        return c;
    }

    /**
     * Looks up a public method, inherited ones included as Class.getMethod does, through the
     * per-class cache. NoSuchMethodException propagates before the put, so an absent method is not
     * cached. A SecurityException caches null and is thrown on that call; later calls find the
     * cached null and throw NoSuchMethodException instead.
     */
    public final static Method loadMethod(Class c, String methodName, Class[] methodParams) throws NoSuchMethodException {
        HashMap methods;
        SecurityException secEx = null;
        if (!classToMethods.containsKey(c)) {
            methods = new HashMap();
            classToMethods.put(c, methods);
        } else {
            methods = (HashMap)classToMethods.get(c);
        }
        Method m;
        String methodAndDescriptor = methodName + getMethodDescriptorWithoutReturnDescriptor(methodParams);
        if (!methods.containsKey(methodAndDescriptor)) {
            m = null;
            try {
                m = c.getMethod(methodName, methodParams);
            } catch (SecurityException se) {
                secEx = se;
            }
            methods.put(methodAndDescriptor, m);
        } else {
            m = (Method)methods.get(methodAndDescriptor);
        }
        if (m != null) {
            return m;
        } else {
            if (secEx != null) {
                throw secEx;
            } else {
                throw new NoSuchMethodException("Could not load method " + methodAndDescriptor + " earlier");
            }
        }
    }

    /**
     * Variant that returns null: a null class gives null, and a missing method is cached as null
     * so repeat probes skip reflection. A SecurityException is thrown only on the call that first
     * met it.
     */
    public final static Method getMethod(Class c, String methodName, Class[] methodParams) {
        Method m = null;
        if (c != null) {
            HashMap methods;
            SecurityException secEx = null;
            if (!classToMethods.containsKey(c)) {
                methods = new HashMap();
                classToMethods.put(c, methods);
            } else {
                methods = (HashMap)classToMethods.get(c);
            }
            String methodAndDescriptor = methodName + getMethodDescriptorWithoutReturnDescriptor(methodParams);
            if (!methods.containsKey(methodAndDescriptor)) {
                m = null;
                try {
                    m = c.getMethod(methodName, methodParams);
                } catch (NoSuchMethodException nsme) {
                } catch (SecurityException se) {
                    secEx = se;
                }
                methods.put(methodAndDescriptor, m);
            } else {
                m = (Method)methods.get(methodAndDescriptor);
            }
            if (secEx != null) {
                throw secEx;
            }
        }
        return m;
    }

    /**
     * Parameter names go through getClass, so they may be primitive letters such as "J", class
     * names, or array names such as "[I". A null array means no parameters.
     */
    public static Method getMethod(String className, String methodName, String[] methodParams) {
        Class c = getClass(className);
        if (methodParams == null) {
            methodParams = new String[0];
        }
        int length = methodParams.length;
        Class[] methodParamsClasses = new Class[length];
        for (int i = 0; i < length; i++) {
            methodParamsClasses[i] = getClass(methodParams[i]);
        }
        return getMethod(c, methodName, methodParamsClasses);
    }

    /**
     * Constructor counterpart of loadMethod. A SecurityException is swallowed and cached as null,
     * while NoSuchMethodException from getConstructor propagates without being cached.
     */
    public final static Constructor loadConstructor(Class c, Class[] constructorParams) throws NoSuchMethodException {
        HashMap constructors;
        if (!classToConstructors.containsKey(c)) {
            constructors = new HashMap();
            classToConstructors.put(c, constructors);
        } else {
            constructors = (HashMap)classToConstructors.get(c);
        }
        Constructor cons;
        String constructorAndDescriptor = "<init>" + getMethodDescriptorWithoutReturnDescriptor(constructorParams);
        if (!constructors.containsKey(constructorAndDescriptor)) {
            cons = null;
            try {
                cons = c.getConstructor(constructorParams);
            } catch (SecurityException se) {
            }
            constructors.put(constructorAndDescriptor, cons);
        } else {
            cons = (Constructor)constructors.get(constructorAndDescriptor);
        }
        if (cons != null) {
            return cons;
        } else {
            throw new NoSuchMethodException("Could not load constructor " + constructorAndDescriptor + " earlier");
        }
    }

    /**
     * Returns null for a null class or any failed lookup. Both NoSuchMethodException and
     * SecurityException leave a cached null.
     */
    public final static Constructor getConstructor(Class c, Class[] constructorParams) {
        Constructor cons = null;
        if (c != null) {
            HashMap constructors;
            if (!classToConstructors.containsKey(c)) {
                constructors = new HashMap();
                classToConstructors.put(c, constructors);
            } else {
                constructors = (HashMap)classToConstructors.get(c);
            }
            String constructorAndDescriptor = "<init>" + getMethodDescriptorWithoutReturnDescriptor(constructorParams);
            if (!constructors.containsKey(constructorAndDescriptor)) {
                cons = null;
                try {
                    cons = c.getConstructor(constructorParams);
                } catch (NoSuchMethodException nsme) {
                } catch (SecurityException se) {
                }
                constructors.put(constructorAndDescriptor, cons);
            } else {
                cons = (Constructor)constructors.get(constructorAndDescriptor);
            }
        }
        return cons;
    }

    /**
     * Resolves the parameter names as the String-based getMethod does, then delegates to the
     * Class-based getConstructor.
     */
    public static Constructor getConstructor(String className, String[] constructorParams) {
        Class c = getClass(className);
        if (constructorParams == null) {
            constructorParams = new String[0];
        }
        int length = constructorParams.length;
        Class[] constructorParamsClasses = new Class[length];
        for (int i = 0; i < length; i++) {
            constructorParamsClasses[i] = getClass(constructorParams[i]);
        }
        return getConstructor(c, constructorParamsClasses);
    }

    /**
     * True when the class loads. A failed load is not cached, so each call tries Class.forName
     * again.
     */
    public final static boolean classSupported(String className) {
        return getClass(className) != null;
    }

    /**
     * False when the class is null or the method is absent, and that negative result stays cached
     * for the class.
     */
    public final static boolean methodSupported(Class c, String methodName, Class[] methodParams) {
        return getMethod(c, methodName, methodParams) != null;
    }

    public final static boolean methodSupported(String className, String methodName, Class[] methodParams) {
        Class c = getClass(className);
        return methodSupported(c, methodName, methodParams);
    }


    /**
     * Sets reason as the cause of t. getMethod finds initCause once per exception class and reuses
     * the cached Method after that.
     */
    public final static void initExceptionCause(Throwable t, Throwable reason) {
        // initCause is looked up reflectively so it is only used where available.
        Method m = getMethod(t.getClass(), "initCause", new Class[] {getClass("java.lang.Throwable")});
        if (m != null) {
            try {
                // Any failure of the call is ignored, for example initCause rejecting a cause that
                // is already set, and t keeps its current state.
                m.invoke(t, new Object[] {reason});
            } catch (Exception ex) {
            }
        }

    }
}
