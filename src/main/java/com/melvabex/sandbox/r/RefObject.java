package com.melvabex.sandbox.r;

import java.lang.reflect.Field;

/**
 * An instance field of a mirrored class.
 */
public class RefObject<T> {
    private final Field field;

    RefObject(Field field) {
        this.field = field;
    }

    @SuppressWarnings("unchecked")
    public T get(Object object) {
        try {
            return (T) field.get(object);
        } catch (Exception e) {
            throw RefClass.unwrap(e);
        }
    }

    public void set(Object object, Object value) {
        try {
            field.set(object, value);
        } catch (Exception e) {
            throw RefClass.unwrap(e);
        }
    }
}
