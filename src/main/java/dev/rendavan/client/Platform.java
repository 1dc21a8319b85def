/*
 * Holds the single loader-supplied implementation, installed with set and read with get.
 * LobbyConfig reads configDir while its class initializes, so set has to come first.
 */
package dev.rendavan.client;

import java.nio.file.Path;

/**
 * Platform services the loader has to supply.
 */
public interface Platform {
    /**
     * The directory the config file is stored in.
     */
    Path configDir();

    static Platform get() {
        return Holder.instance;
    }

    /**
     * Installs the platform implementation. Must run before any config access.
     */
    static void set(Platform platform) {
        // A later call replaces the instance, but LobbyConfig keeps the path it already resolved.
        Holder.instance = platform;
    }

    /**
     * Holds the installed implementation, since an interface cannot have
     * mutable static fields.
     */
    final class Holder {
        private static Platform instance;

        private Holder() {
        }
    }
}
