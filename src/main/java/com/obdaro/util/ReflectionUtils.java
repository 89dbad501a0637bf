/*
 * Static reflection helpers that find a field declared on an object's runtime class, make it
 * accessible and read its value cast to the caller's type. Each method builds on the one before
 * it, and every reflection exception it catches is rethrown wrapped in a RuntimeException.
 */
package com.obdaro.util;

import java.lang.reflect.Field;

public final class ReflectionUtils {

    public static Field getField(Object object, String fieldName) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field inherited from a
            // superclass is not found and ends as a RuntimeException.
            return object.getClass().getDeclaredField(fieldName);
        } catch (NoSuchFieldException | SecurityException | IllegalArgumentException e) {
            throw new RuntimeException(e);
        }
    }

    public static Field getUnsafeField(Object object, String fieldName) {
        try {
            final Field field = getField(object, fieldName);
            field.setAccessible(true);
            return field;
        } catch (SecurityException | IllegalArgumentException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T getUnsafeFieldValue(Object object, String fieldName) {
        try {
            final Field field = getUnsafeField(object, fieldName);
            // The cast is unchecked, so a wrong T shows up only as a ClassCastException where the
            // caller assigns the result.
            return unsafeCast(field.get(object));
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> T unsafeCast(Object object) {
        @SuppressWarnings("unchecked")
        final T ret = (T)object;
        return ret;
    }

    private ReflectionUtils() {
        throw new IllegalArgumentException();
    }
}
