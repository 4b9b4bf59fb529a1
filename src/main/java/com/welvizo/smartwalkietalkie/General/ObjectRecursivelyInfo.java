/*
 * Builds a debug string for an object. Types in the app package expand to Name{field=value, ...},
 * and each field value is formatted by the same method. Anything outside the package falls back to
 * String.valueOf.
 */
package com.welvizo.smartwalkietalkie.General;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Prints an object's fields by reflection, going into nested objects of this app.
 */
public class ObjectRecursivelyInfo {

    private static final String APP_PACKAGE = "com.welvizo.smartwalkietalkie";

    public static String toStringRecursive(Object object) throws Exception {
        if (object == null) {
            return "null";
        }
        Class<?> cls = object.getClass();
        // Stopping at types outside the app package keeps the recursion out of framework and
        // library classes; a String field, for example, prints as its text.
        if (!cls.getName().startsWith(APP_PACKAGE + ".")) {
            return String.valueOf(object);
        }
        StringBuilder sb = new StringBuilder(cls.getSimpleName()).append("{");
        String separator = "";
        // The loop climbs superclasses only while they are still in the app package, so inherited
        // app fields are listed after the subclass's own.
        for (Class<?> c = cls; c != null && c.getName().startsWith(APP_PACKAGE + "."); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                // setAccessible allows private fields to be read; field.get can still throw, which
                // is why the method declares Exception.
                field.setAccessible(true);
                sb.append(separator).append(field.getName()).append("=").append(toStringRecursive(field.get(object)));
                separator = ", ";
            }
        }
        return sb.append("}").toString();
    }
}
