/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package net.tellafen.carRepairing;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="net.tellafen.carRepairing.permission.JPUSH_MESSAGE";
    }
}
