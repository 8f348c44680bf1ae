/*
 * Keeps the mod's settings in nirc.json under the loader's config directory: load reads them once
 * and save writes them back. Gson maps the public fields by name. load falls back to a fresh
 * instance with the defaults below when the file is missing, unreadable or holds nothing, and save
 * only logs a failure, so neither call throws.
 */
package com.example.nirc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Settings kept in {@code config/nirc.json}. */
public final class NircConfig {

    /**
     * Pretty printing writes "key": value with a space after the colon, which NetworkTest matches
     * when it reads the file back.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String password = "";
    public String lastChannel = "";
    public String lastChannelPassword = "";
    public boolean mentionsEnabled = true;

    /**
     * Resolved on every call, so a later boot with another game directory reads and writes that
     * directory's file.
     */
    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("nirc.json");
    }

    public static NircConfig load() {
        try (Reader r = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            NircConfig cfg = GSON.fromJson(r, NircConfig.class);
            // Gson returns null for an empty file; that case falls through to the defaults.
            if (cfg != null) return cfg;
        } catch (Exception e) {
            NircClient.LOGGER.info("Using default settings: {}", e.toString());
        }
        return new NircConfig();
    }

    public void save() {
        try {
            // Creates the config directory on first save; the call does nothing when it already
            // exists.
            Files.createDirectories(file().getParent());
            try (Writer w = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
                GSON.toJson(this, w);
            }
        } catch (Exception e) {
            NircClient.LOGGER.warn("Could not save settings", e);
        }
    }
}
