package com.melvabex.sandbox.r;

import java.lang.reflect.Field;

/**
 * A static field of a mirrored class.
 */
public class RefStaticObject<T> {
    private final Field field;

    RefStaticObject(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        try {
            return (T) field.get(null);
        } catch (Exception e) {
            throw RefClass.unwrap(e);
        }
    }

    public void set(Object value) {
        try {
            field.set(null, value);
        } catch (Exception e) {
            throw RefClass.unwrap(e);
        }
    }
}
