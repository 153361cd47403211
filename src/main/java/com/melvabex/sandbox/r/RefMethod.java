package com.melvabex.sandbox.r;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * An instance method of a mirrored class, with its overloads: a call takes the overload whose
 * parameters fit the arguments.
 */
public class RefMethod<T> {
    private final List<Method> methods;

    RefMethod(List<Method> methods) {
        this.methods = methods;
    }

    static RefMethod<Object> find(Class<?> type, String name, boolean isStatic) {
        List<Method> found = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) == isStatic) {
                    method.setAccessible(true);
                    found.add(method);
                }
            }
        }
        return found.isEmpty() ? null : new RefMethod<>(found);
    }

    /**
     * Calls the method on the receiver.
     */
    public T invoke(Object receiver, Object... args) {
        return call(receiver, args);
    }

    @SuppressWarnings("unchecked")
    T call(Object receiver, Object[] args) {
        if (args == null) {
            args = new Object[]{null};
        }
        Method method = select(args);
        try {
            return (T) method.invoke(receiver, args);
        } catch (Exception e) {
            throw RefClass.unwrap(e);
        }
    }

    private Method select(Object[] args) {
        if (methods.size() == 1) {
            return methods.get(0);
        }
        for (Method method : methods) {
            Class<?>[] types = method.getParameterTypes();
            if (types.length != args.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(args[i]);
            }
            if (fits) {
                return method;
            }
        }
        throw new IllegalArgumentException("no " + methods.get(0).getName() + " takes " + args.length + " such arguments");
    }

    static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }
}
