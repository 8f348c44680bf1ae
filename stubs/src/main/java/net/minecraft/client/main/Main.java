/*
 * Stand-in for the Minecraft client launcher and Fabric Loader (not served by any registry): takes the
 * launcher's arguments, loads the mods named in fabric.mod.json, then reads the player's input lines.
 */
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Runs a text loop in place of the launcher and Fabric Loader: boot reads paired options, then
 * loads one fabric.mod.json from the classpath, only its en_us language file and only its client
 * entrypoints as plain class names, where Fabric reads every mod and also accepts entrypoint
 * objects; each stdin line then sends a command or acts on the open screen, between two ticks.
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        boot(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                System.out.print(input(line));
            } catch (RuntimeException e) {
                System.out.println("Bad input: " + e);
            }
        }
    }

    /** Starts the game: --username, --uuid, --accessToken, --gameDir; then loads the mods. */
    public static Minecraft boot(String... args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        String name = opts.getOrDefault("--username", "Player");
        UUID uuid = opts.containsKey("--uuid") ? UUID.fromString(opts.get("--uuid"))
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Minecraft mc = new Minecraft(new User(name, uuid, opts.getOrDefault("--accessToken", "")));
        new FabricLoader(Path.of(opts.getOrDefault("--gameDir", ".")));
        // Clearing before the entrypoints run leaves only the handlers that this boot's mod
        // registers.
        ClientSendMessageEvents.ALLOW_COMMAND.handlers().clear();

        JsonObject mod = resource("/fabric.mod.json");
        resource("/assets/" + mod.get("id").getAsString() + "/lang/en_us.json").entrySet()
                .forEach(e -> Component.LANGUAGE.put(e.getKey(), e.getValue().getAsString()));
        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance())
                    .onInitializeClient();
        }
        return mc;
    }

    private static JsonObject resource(String path) throws Exception {
        try (var in = Main.class.getResourceAsStream(path)) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Acts on one input line, with a tick of the open screen for the time before it and one after it. */
    public static String input(String line) {
        Minecraft mc = Minecraft.getInstance();
        tick(mc);
        String out = act(mc, line.trim());
        tick(mc);
        return out;
    }

    private static void tick(Minecraft mc) {
        if (mc.gui.screen != null) mc.gui.screen.tick();
    }

    private static String act(Minecraft mc, String line) {
        if (line.startsWith("/")) {
            mc.player.connection.sendCommand(line.substring(1));
            return "";
        }
        String[] words = line.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        Screen screen = mc.gui.screen;
        if (line.isEmpty()) return "";
        if (screen == null) return "No screen open\n";
        switch (words[0]) {
            case "click" -> {
                for (AbstractWidget w : screen.widgets) {
                    if (w instanceof Button b && b.getMessage().getString().equals(arg)) {
                        b.onPress();
                        return "";
                    }
                }
                return "No button: " + arg + "\n";
            }
            case "type" -> {
                String[] parts = arg.split(" ", 2);
                List<EditBox> boxes = screen.widgets.stream()
                        .filter(w -> w instanceof EditBox).map(w -> (EditBox) w).toList();
                int n = Integer.parseInt(parts[0]);
                if (n < 1 || n > boxes.size()) return "No text box " + n + "\n";
                boxes.get(n - 1).setValue(parts.length > 1 ? parts[1] : "");
                return "";
            }
            case "key" -> screen.keyPressed(new KeyEvent(Integer.parseInt(arg)));
            case "scroll" -> screen.mouseScrolled(0, 0, 0, Double.parseDouble(arg));
            case "show" -> {
                GuiGraphicsExtractor ctx = new GuiGraphicsExtractor();
                screen.extractRenderState(ctx, 0, 0, 0f);
                return ctx.rows();
            }
            default -> {
                return "Unknown input: " + line + "\n";
            }
        }
        return "";
    }
}
