package com.alderix.otg.utils.ext.utils.reader.util;

import java.lang.reflect.Method;

public class ReflectionUtils {

    /**
     * Calls the public no-argument method methodName on obj and returns its result. Returns
     * defaultValue when the method does not exist on this platform or the call fails.
     */
    @SuppressWarnings("unchecked")
    public static <T> T callWithDefault(Object obj, String methodName, T defaultValue) {
        try {
            // getMethod finds public methods only, inherited ones included; a method taking
            // arguments is not found.
            Method method = obj.getClass().getMethod(methodName);
            // The cast is unchecked, so a result of another type fails later, at the caller.
            return (T) method.invoke(obj);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
