/*
 * Holds a single permission-name string constant, which begins with a dot.
 */
package com.zalvavex.casino;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
