/*
 * Strips the package prefix from a type name; a name with no dot is returned whole, because
 * lastIndexOf gives -1.
 */
package com.calvatro.soa.client.util;

public class TypeUtils {

    /**
     * java.lang.String[] -> String[]
     */
    public static String simpleType(String typeName) {
        return typeName.substring(typeName.lastIndexOf('.') + 1);
    }
}
