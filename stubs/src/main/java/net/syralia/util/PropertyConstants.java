/*
 * Stand-in for the platform's PropertyConstants interface, which the plug-in's Plugin bean
 * implements. Not the platform's code.
 */
package net.syralia.util;

public interface PropertyConstants {
}
