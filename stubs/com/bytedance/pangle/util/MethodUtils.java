// Stand-in for the plugin framework's MethodUtils: calls any method of the object or its superclasses, via commons-lang3.
package com.bytedance.pangle.util;

public final class MethodUtils {
    private MethodUtils() {}

    public static Object invokeMethod(Object target, String name, Object... args) throws ReflectiveOperationException {
        return org.apache.commons.lang3.reflect.MethodUtils.invokeMethod(target, true, name, args);
    }
}
