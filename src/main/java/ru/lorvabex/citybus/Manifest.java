/*
 * Exposes the app's custom C2D_MESSAGE permission name as a constant string.
 */
package ru.lorvabex.citybus;

public final class Manifest { 
    public static final class permission {
        public static final String C2D_MESSAGE="ru.lorvabex.citybus.permission.C2D_MESSAGE";
    }
}
