package net.duohuo.magapp;

/**
 * The app's build settings.
 */
public final class BuildConfig {
    /** Built for markets outside China: an SSL error asks the user instead of cancelling. */
    public static final boolean foreignMarket = false;
}
