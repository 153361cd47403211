package com.melvabex.sandbox.r;

/**
 * A static method of a mirrored class, with its overloads.
 */
public class RefStaticMethod<T> {
    private final RefMethod<T> method;

    @SuppressWarnings("unchecked")
    RefStaticMethod(RefMethod<?> method) {
        this.method = (RefMethod<T>) method;
    }

    public T invoke(Object... args) {
        return method.call(null, args);
    }
}
