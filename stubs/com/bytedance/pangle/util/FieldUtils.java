// Stand-in for the plugin framework's FieldUtils: any field of the object or its superclasses, via commons-lang3.
package com.bytedance.pangle.util;

public final class FieldUtils {
    private FieldUtils() {}

    public static Object readField(Object target, String name) throws IllegalAccessException {
        return org.apache.commons.lang3.reflect.FieldUtils.readField(target, name, true);
    }

    public static void writeField(Object target, String name, Object value) throws IllegalAccessException {
        org.apache.commons.lang3.reflect.FieldUtils.writeField(target, name, value, true);
    }
}
