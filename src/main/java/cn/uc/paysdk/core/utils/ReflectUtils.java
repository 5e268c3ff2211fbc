/*
 * Calls public methods and reads public static fields of classes found only at runtime. Methods
 * are resolved either by exact parameter types or through find, which tests each argument against
 * the parameters; call then invokes the method and rethrows any failure as an unchecked
 * RuntimeException, unwrapping the target's own exception first. Only public members are seen,
 * since lookups use getMethod, getMethods and getField.
 */
package cn.uc.paysdk.core.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Reflection helpers for optional SDKs. Failures surface as RuntimeException carrying the cause.
 */
public class ReflectUtils {
    /** The wrapper class of each primitive type, which boxed args are instances of. */
    private static final Map<Class<?>, Class<?>> WRAPPERS = new HashMap<Class<?>, Class<?>>();

    static {
        WRAPPERS.put(boolean.class, Boolean.class);
        WRAPPERS.put(byte.class, Byte.class);
        WRAPPERS.put(char.class, Character.class);
        WRAPPERS.put(short.class, Short.class);
        WRAPPERS.put(int.class, Integer.class);
        WRAPPERS.put(long.class, Long.class);
        WRAPPERS.put(float.class, Float.class);
        WRAPPERS.put(double.class, Double.class);
    }

    /**
     * args must be non-null here, since find reads args.length; pass an empty array for no
     * arguments.
     */
    public static Object invokeStatic(Class<?> c, String name, Object[] args) {
        return call(find(c, name, args), null, args);
    }

    public static Object invokeStatic(Class<?> c, String name, Class<?>[] types, Object[] args) {
        return call(method(c, name, types), null, args);
    }

    public static Object invoke(Object target, String name, Object... args) {
        // The runtime class of target is searched, so public methods declared only on its subtype
        // are found too.
        return call(find(target.getClass(), name, args), target, args);
    }

    public static Object invoke(Object target, String name, Class<?>[] types, Object[] args) {
        return call(method(target.getClass(), name, types), target, args);
    }

    /** The value of the first public static field of these names that exists, else null. */
    public static Object getStaticField(Class<?> c, String[] names) {
        for (String name : names) {
            try {
                // An existing field returns at once even when its value is null, so null means
                // either a null field or no matching name.
                return c.getField(name).get(null);
            } catch (ReflectiveOperationException e) {
                // not this name: try the next
            }
        }
        return null;
    }

    private static Method method(Class<?> c, String name, Class<?>[] types) {
        try {
            // Exact types are needed: a parameter declared as Object is not matched by
            // String.class.
            return c.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /** The public method of that name whose parameters take args, boxed values matching primitives. */
    private static Method find(Class<?> c, String name, Object[] args) {
        // getMethods includes inherited public methods in no set order, so when several overloads
        // accept the arguments, whichever comes first wins.
        for (Method m : c.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(name) || types.length != args.length) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < types.length && match; i++) {
                // A null arg fits any reference parameter but never a primitive; a boxed arg fits
                // its own primitive only, e.g. Integer 5 fits int but not long.
                match = args[i] == null ? !types[i].isPrimitive()
                        : (types[i].isPrimitive() ? WRAPPERS.get(types[i]) : types[i]).isInstance(args[i]);
            }
            if (match) {
                return m;
            }
        }
        throw new RuntimeException(new NoSuchMethodException(c.getName() + "." + name));
    }

    private static Object call(Method m, Object target, Object[] args) {
        try {
            // An IllegalArgumentException from invoke, such as from mismatched args in the
            // exact-types overloads, passes through as it is.
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // The cause is what the invoked method itself threw, not the InvocationTargetException
            // wrapper.
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
