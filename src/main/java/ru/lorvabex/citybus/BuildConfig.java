package ru.lorvabex.citybus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
