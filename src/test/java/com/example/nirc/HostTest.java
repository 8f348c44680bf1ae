/*
 * Boots the game host with Main.boot in a temporary game directory and drives it with text lines
 * through Main.input. It checks the NIRC control panel, the saved password and how chat lines are
 * routed while no network is joined. Standard output is copied into a buffer before each test so
 * that printed sounds and commands sent to the game server can be searched. NetworkTest calls the
 * static helpers here too.
 */
package com.example.nirc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod booted by the stand-in host, played offline through the player's input lines. */
class HostTest {

    /**
     * The real stdout, kept so restorePrinted can put it back and the copy can still echo to it.
     */
    private static final PrintStream STDOUT = System.out;
    private static ByteArrayOutputStream printed;

    @TempDir Path gameDir;

    /** Copies what the host prints (sounds, commands sent to the game server) to be read by the test. */
    static void capturePrinted() {
        printed = new ByteArrayOutputStream();
        // Each byte goes to the buffer and to the real stdout, so test output stays visible while
        // it is searched. Autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public synchronized void write(int b) { printed.write(b); STDOUT.write(b); }
        }, true));
    }

    static void restorePrinted() { System.setOut(STDOUT); }

    @BeforeEach
    void capture() { capturePrinted(); }

    @AfterEach
    void restore() { restorePrinted(); }

    static String printed() { return printed.toString(); }

    /**
     * Reads the chat lines as plain strings, so styles are lost; tests that check colours read the
     * components directly.
     */
    static List<String> hud() {
        return Minecraft.getInstance().gui.hud.getChat().lines.stream().map(Component::getString).toList();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, then asserts once more so a timeout
     * reports the HUD.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), "timed out; HUD: " + hud());
    }

    @Test
    void controlPanelShowsTheFieldsInEnglish() throws Exception {
        Main.boot("--username", "Alice", "--gameDir", gameDir.toString());
        Main.input("/nirc");
        String shown = Main.input("show");
        // "[]  [Switch]" is the empty channel field and its button on one row, joined by two
        // spaces.
        for (String part : List.of("Alice", "Shared password", "[Join network]  [Save]", "Channel password",
                "[]  [Switch]", "[Close]", "offline")) {
            assertTrue(shown.contains(part), part + " missing in\n" + shown);
        }
        // A raw translation key in the output would mean an English text was not found.
        assertFalse(shown.contains("screen.nirc"), shown);
        // Opening the panel while offline sends nothing to the game server.
        assertFalse(printed().contains("[server]"));
    }

    @Test
    void savedPasswordShowsAsStarsAndSurvivesARestart() throws Exception {
        Main.boot("--username", "Alice", "--gameDir", gameDir.toString());
        Main.input("/nirc");
        Main.input("type 1 hunter2");
        Main.input("click Save");
        String shown = Main.input("show");
        // hunter2 has seven characters, so the field shows seven stars.
        assertTrue(shown.contains("[*******]") && shown.contains("Settings saved"), shown);
        assertTrue(Files.readString(gameDir.resolve("config/nirc.json")).contains("\"hunter2\""));

        // A second boot in the same directory must load the password back from config/nirc.json.
        Main.boot("--username", "Alice", "--gameDir", gameDir.toString());
        assertEquals("hunter2", NircClient.config().password);
        Main.input("/nirc");
        assertTrue(Main.input("show").contains("[*******]"));
    }

    @Test
    void chatScreenSendsLinesToNircAndCommandsToTheGame() throws Exception {
        Main.boot("--username", "Alice", "--gameDir", gameDir.toString());
        Main.input("/nirc");
        Main.input("click Close");
        assertNull(Minecraft.getInstance().gui.screen);
        Main.input("/n");
        Main.input("type 1 hello");
        Main.input("key 257");
        String notConnected = "[NIRC] Not connected — use /nirc to open control panel";
        // Enter on a line while offline gives only this notice; it appears in the HUD and on the
        // open screen.
        assertEquals(List.of(notConnected), hud());
        assertTrue(Main.input("show").contains(notConnected));

        // A line of spaces adds nothing, so the bridge's snapshot keeps its single entry.
        Main.input("type 1    ");
        Main.input("key 257");
        assertEquals(1, NircClient.bridge().snapshot().size());

        // A line starting with a slash goes to the game server as a command and adds no HUD line.
        Main.input("type 1 /time set day");
        Main.input("key 257");
        assertTrue(printed().contains("[server] /time set day"));
        assertEquals(1, hud().size());
    }

    @Test
    void userListNeedsAConnectionAndOtherCommandsPassThrough() throws Exception {
        Main.boot("--username", "Alice", "--gameDir", gameDir.toString());
        // Both forms, with and without a page number, answer with the same notice while offline.
        Main.input("/n list");
        Main.input("/n list 2");
        assertEquals(List.of("[NIRC] Not connected", "[NIRC] Not connected"), hud());
        Main.input("/gamemode creative");
        assertTrue(printed().contains("[server] /gamemode creative"));
        // /n commands are kept back from the game server; other commands pass through.
        assertFalse(printed().contains("[server] /n"));
    }
}
