/*
 * Checks a package name against one fixed constant. isPackageValid only forwards to checkPackage.
 */
package com.base.common.utils;

/**
 * The app's integrity check: is it running under its genuine package name? The genuine name is
 * not part of this project, so no package name passes it here.
 */
public class PackageCheckUtils {

    /** The genuine package name, which this project does not hold. */
    private static final String GENUINE_PACKAGE = null;

    public static boolean checkPackage(String packageName) {
        // The null test comes first, so a null name returns false instead of throwing.
        return packageName != null && packageName.equals(GENUINE_PACKAGE);
    }

    public static boolean isPackageValid(String packageName) {
        return checkPackage(packageName);
    }
}
