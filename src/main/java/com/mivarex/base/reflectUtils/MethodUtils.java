package com.mivarex.base.reflectUtils;

import java.lang.reflect.InvocationTargetException;

/**
 * Reflective calls on hidden or ROM-only APIs. Boxed arguments match primitive parameters; the
 * work is done by commons-lang3's MethodUtils.
 */
public class MethodUtils {

    public static Object invokeMethod(Object object, String methodName, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return org.apache.commons.lang3.reflect.MethodUtils.invokeMethod(object, methodName, args);
    }

    public static Object invokeStaticMethod(Class<?> cls, String methodName, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return org.apache.commons.lang3.reflect.MethodUtils.invokeStaticMethod(cls, methodName, args);
    }
}
