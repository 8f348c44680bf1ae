/* Stand-in for Fabric Loader / Fabric API (not served by any registry): only what NIRC and the stand-in host call. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
