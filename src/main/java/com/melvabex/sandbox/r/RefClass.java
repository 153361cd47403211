package com.melvabex.sandbox.r;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Binds a mirror class to the class it mirrors: each static field of the mirror whose type is one
 * of the Ref* types is set to a reference to the target's member of the same name (a constructor
 * for RefConstructor). A member the target lacks, or a target that doesn't exist, leaves the
 * mirror's field null.
 */
public final class RefClass {
    private RefClass() {
    }

    /**
     * @return the first of the given classes that exists, or null
     */
    public static Class<?> load(Class<?> mirror, String... targetNames) {
        Class<?> target = null;
        for (String name : targetNames) {
            try {
                target = Class.forName(name, false, RefClass.class.getClassLoader());
                break;
            } catch (Throwable e) {
                // try the next name
            }
        }
        if (target == null) {
            return null;
        }
        for (Field field : mirror.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Object ref = null;
            try {
                Class<?> type = field.getType();
                if (type == RefObject.class || type == RefStaticObject.class) {
                    Field member = findField(target, field.getName());
                    if (member != null && Modifier.isStatic(member.getModifiers()) == (type == RefStaticObject.class)) {
                        ref = type == RefObject.class ? new RefObject<>(member) : new RefStaticObject<>(member);
                    }
                } else if (type == RefMethod.class || type == RefStaticMethod.class) {
                    RefMethod<Object> method = RefMethod.find(target, field.getName(), type == RefStaticMethod.class);
                    ref = method == null ? null : type == RefMethod.class ? method : new RefStaticMethod<>(method);
                } else if (type == RefConstructor.class) {
                    ref = RefConstructor.find(target);
                }
            } catch (Throwable e) {
                ref = null;
            }
            if (ref != null) {
                try {
                    field.setAccessible(true);
                    field.set(null, ref);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return target;
    }

    static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    static RuntimeException unwrap(Throwable e) {
        if (e instanceof java.lang.reflect.InvocationTargetException) {
            e = e.getCause();
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new IllegalStateException(e);
    }
}
