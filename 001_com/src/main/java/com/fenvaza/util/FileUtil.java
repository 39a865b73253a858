/*
 * A utility class that declares no fields or methods.
 */
package com.fenvaza.util;

public class FileUtil {

}
