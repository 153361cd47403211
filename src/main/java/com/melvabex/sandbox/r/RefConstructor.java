package com.melvabex.sandbox.r;

import java.lang.reflect.Constructor;

/**
 * The constructors of a mirrored class: a call takes the one whose parameters fit the arguments.
 */
public class RefConstructor<T> {
    private final Constructor<?>[] constructors;

    RefConstructor(Constructor<?>[] constructors) {
        this.constructors = constructors;
    }

    static RefConstructor<Object> find(Class<?> type) {
        Constructor<?>[] constructors = type.getDeclaredConstructors();
        for (Constructor<?> constructor : constructors) {
            constructor.setAccessible(true);
        }
        return constructors.length == 0 ? null : new RefConstructor<>(constructors);
    }

    @SuppressWarnings("unchecked")
    public T newInstance(Object... args) {
        if (args == null) {
            args = new Object[]{null};
        }
        for (Constructor<?> constructor : constructors) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != args.length) {
                continue;
            }
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : RefMethod.box(types[i]).isInstance(args[i]);
            }
            if (fits) {
                try {
                    return (T) constructor.newInstance(args);
                } catch (Exception e) {
                    throw RefClass.unwrap(e);
                }
            }
        }
        throw new IllegalArgumentException("no constructor takes " + args.length + " such arguments");
    }
}
