/*
 * Declares an empty public class with no fields or methods.
 */
package com.torveno.lang;

public class EnumUtils {
}
