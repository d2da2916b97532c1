package webview.proxy;

import app.mam.AppLogger;
import com.android.dx.stock.ProxyBuilder;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

/**
 * Builds a ProxyBuilder for a generated class, supplying constructor arguments either as type
 * defaults or as values copied from the handler's wrapped client.
 */
public abstract class ProxyBuilderHelper {

    public static ProxyBuilder createBuilder(Context context, Class<?> generatedClass, InvocationHandler handler, Method[] methods, boolean copyData) {
        ProxyBuilder builder = ProxyBuilder
                .forClass(generatedClass)
                .dexCache(context.getCacheDir())
                .handler(handler);

        // Only the first declared constructor is used; the order getDeclaredConstructors returns
        // is not specified, so a class with several constructors may pick any of them.
        Constructor<?> constructor = generatedClass.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        Class<?>[] constructorArgTypes = constructor.getParameterTypes();
        AppLogger.log.debug10("Setup ProxyBuilder with copyData: " + copyData);
        // A no-argument constructor needs no types or values, so the builder is left to its own
        // default.
        if (constructorArgTypes != null && constructorArgTypes.length > 0) {
            Object[] constructorArgValues;
                if (!copyData) {
                    constructorArgValues = buildDefaultArgs(context, constructorArgTypes);
                } else {
                    constructorArgValues = copyOriginalArgs(context, constructorArgTypes, handler, constructor);
                }

                builder.constructorArgTypes(constructorArgTypes).constructorArgValues(constructorArgValues);
        }
        // Limits proxying to the given methods; others keep the generated class's behaviour.
        builder.onlyMethods(methods);
        return builder;
    }

    /**
     * Returns one placeholder per parameter: zero-like values for primitives, the context where
     * the type accepts it, and null otherwise.
     */
    private static Object[] buildDefaultArgs(Context context, Class<?>[] constructorArgTypes) {
        Object[] constructorArgValues = new Object[constructorArgTypes.length];

        for (int i = 0; i < constructorArgTypes.length; i++) {
            Class<?> argType = constructorArgTypes[i];

            // double has no branch here, so a double parameter is left null.
            if (argType.isPrimitive()) {
                if (argType == int.class) {
                    constructorArgValues[i] = 0;
                } else if (argType == byte.class) {
                    constructorArgValues[i] = (byte) 0;
                } else if (argType == char.class) {
                    // char gets 'a' rather than '\0'.
                    constructorArgValues[i] = 'a';
                } else if (argType == float.class) {
                    constructorArgValues[i] = 0.0f;
                } else if (argType == boolean.class) {
                    constructorArgValues[i] = false;
                } else if (argType == long.class) {
                    constructorArgValues[i] = 0L;
                } else if (argType == short.class) {
                    constructorArgValues[i] = (short) 0;
                }
            } else if (argType.isInstance(context)) {
                constructorArgValues[i] = context;
            } else {
                constructorArgValues[i] = null;
            }
        }
        return constructorArgValues;
    }

    /**
     * Reads the handler's "webViewClient" field and copies, for each constructor parameter, the
     * client field with the same name. Parameter names come from reflection and match only when
     * compiled with names kept; otherwise getDeclaredField throws and the type-based copy is used.
     */
    private static Object[] copyOriginalArgs(Context context, Class<?>[] constructorArgTypes, InvocationHandler handler, Constructor<?> constructor) {
        Object[] constructorArgValues = new Object[constructorArgTypes.length];
        try {
            Field originalWebViewClientField = handler.getClass().getDeclaredField("webViewClient");
            originalWebViewClientField.setAccessible(true);
            Object originalWebViewClient = originalWebViewClientField.get(handler);
            Parameter[] parameters = constructor.getParameters();
            if (parameters != null && parameters.length > 0) {
                for (int i = 0; i < constructorArgTypes.length; i++) {
                    // Assumes parameters and constructorArgTypes have the same length, which holds
                    // since both describe the same constructor.
                    Parameter parameter = parameters[i];
                    Object parameterValue;
                    Field parameterField = originalWebViewClient.getClass().getDeclaredField(parameter.getName());
                    parameterField.setAccessible(true);
                    parameterValue = parameterField.get(originalWebViewClient);
                    constructorArgValues[i] = parameterValue;
                }
            }
        } catch (Exception e) {
            AppLogger.log.warning("Failed to retrieve original values from WebViewClient constructor.", e);
            // This default array is replaced on the next line, so the final result comes from
            // copyArgsByType.
            constructorArgValues = buildDefaultArgs(context, constructorArgTypes);
            // Fall back to matching the original client's fields by type
            constructorArgValues = copyArgsByType(constructorArgTypes, handler);
        }
        return constructorArgValues;
    }

    /**
     * Fills each parameter from a client field whose type name equals the parameter's. When
     * several fields match, the last one in declaration order wins; unmatched slots stay null,
     * including primitives.
     */
    private static Object[] copyArgsByType(Class<?>[] constructorArgTypes, InvocationHandler handler) {
        Object[] constructorArgValues = new Object[constructorArgTypes.length];
        try {
            Field originalWebViewClientField = handler.getClass().getDeclaredField("webViewClient");
            originalWebViewClientField.setAccessible(true);
            Object originalWebViewClient = originalWebViewClientField.get(handler);
            Field[] fields = originalWebViewClient.getClass().getDeclaredFields();
            if (fields.length > 0) {
                if (constructorArgTypes.length > 0) {
                    for (int i = 0; i < constructorArgTypes.length; i++) {
                        for (Field parameterField : fields) {
                            parameterField.setAccessible(true);
                            if (parameterField.getType().getTypeName().equals(constructorArgTypes[i].getTypeName())) {
                                constructorArgValues[i] = parameterField.get(originalWebViewClient);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.log.warning("Failed to retrieve original values from WebViewClient constructor.", e);
        }
        return constructorArgValues;
    }

}
