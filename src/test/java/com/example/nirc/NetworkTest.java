/*
 * Runs Alice through the host against an in-process NircServer on loopback, with other users as
 * plain PeerClient connections. It checks joining, chat and mentions, channel switching, paged
 * user lists, admin announcements, sign-in and rejoining after a failed connect. Each test starts
 * a fresh server and puts its host, port and sign-in address into system properties. Teardown
 * disconnects every client before it closes the server and restores stdout. Replies arrive
 * asynchronously, so checks wait with HostTest.await.
 */
package com.example.nirc;

import static com.example.nirc.HostTest.await;
import static com.example.nirc.HostTest.hud;
import static com.example.nirc.HostTest.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.nirc.net.Message;
import com.example.nirc.net.PeerClient;
import com.example.nircserver.NircServer;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.MutableComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Alice plays through the stand-in host; the others are plain PeerClients; all on a stand-in server. */
class NetworkTest {

    /**
     * Replaced by a restarted server in joinWorksAgainAfterAFailedConnect, so stopAll closes
     * whichever one is current.
     */
    private NircServer server;
    private final List<PeerClient> others = new ArrayList<>();

    @TempDir Path gameDir;

    @BeforeEach
    void startServer() throws Exception {
        HostTest.capturePrinted();
        server = startServer(0);
    }

    @AfterEach
    void stopAll() throws Exception {
        // peer() can be null, for example when Alice never pressed Join, hence the check.
        if (NircClient.peer() != null) NircClient.peer().disconnect();
        others.forEach(PeerClient::disconnect);
        server.close();
        HostTest.restorePrinted();
    }

    /** On {@code port}, or any free port (with the next one free for the sign-in stand-in) for 0. */
    private static NircServer startServer(int port) throws Exception {
        // Retries a failed bind 100 ms apart and rethrows on the 21st failure (i == 20). The
        // BindException can come from the TLS port or from the HTTP listener on port + 1. With
        // port 0 each attempt gets a new random port, so a taken neighbour port is simply skipped.
        for (int i = 0; ; i++) {
            try {
                NircServer s = new NircServer(port, "s3cret", "general", "games", "vip:letmein");
                // run blocks in accept, so it gets its own daemon thread that cannot keep the JVM
                // alive.
                Thread t = new Thread(s::run);
                t.setDaemon(true);
                t.start();
                System.setProperty("nirc.host", "localhost");
                System.setProperty("nirc.port", String.valueOf(s.port()));
                // NircServer opens its sign-in endpoint on port + 1, so this address must follow
                // the chosen port.
                System.setProperty("nirc.sessionServer", "http://localhost:" + (s.port() + 1));
                return s;
            } catch (BindException e) {
                if (i == 20) throw e;
                Thread.sleep(100);
            }
        }
    }

    private void bootAlice(String... extra) throws Exception {
        // Extra arguments go after the fixed ones, for example --accessToken for the sign-in test.
        List<String> args = new ArrayList<>(List.of("--username", "Alice", "--gameDir", gameDir.toString()));
        args.addAll(List.of(extra));
        Main.boot(args.toArray(String[]::new));
    }

    private void aliceJoins() throws Exception {
        Main.input("/nirc");
        Main.input("type 1 s3cret");
        Main.input("click Join network");
        // Alice counts as joined only once the HUD confirms the channel; the click alone returns
        // before the server replies.
        await(() -> hud().contains("[NIRC] Joined #general"));
    }

    /** A plain client in #general; what it receives is kept in the returned list. */
    private List<Message> other(String name) throws Exception {
        PeerClient p = new PeerClient();
        // A copy-on-write list lets the test stream over it while the client is still adding
        // messages.
        List<Message> got = new CopyOnWriteArrayList<>();
        p.addListener(got::add);
        p.connect("localhost", server.port(), name, "s3cret", "", name, false);
        others.add(p);
        // The server sends the current channel only after accepting the shared password, so this
        // marks a finished sign-in.
        await(() -> got.stream().anyMatch(m -> m.type.equals(Message.TYPE_CURRENT_CHANNEL)));
        return got;
    }

    /**
     * Type, user and content must all match exactly.
     */
    private static boolean has(List<Message> got, String type, String user, String content) {
        return got.stream().anyMatch(m -> m.type.equals(type) && m.user.equals(user) && m.content.equals(content));
    }

    @Test
    void joinRefusesAWrongPasswordThenGoesOnline() throws Exception {
        bootAlice();
        List<Message> bob = other("Bob");
        Main.input("/nirc");
        Main.input("type 1 wrong");
        Main.input("click Join network");
        // On a wrong password the server sends its notice and ends the connection, so the state
        // must reach DISCONNECTED.
        await(() -> hud().contains("[NIRC] Wrong password")
                && NircClient.peer().state() == PeerClient.State.DISCONNECTED);
        assertTrue(Main.input("show").contains("offline"));

        Main.input("type 1 s3cret");
        Main.input("click Join network");
        await(() -> hud().contains("[NIRC] Joined #general"));
        String shown = Main.input("show");
        for (String part : List.of("online", "[Leave network]", "Current: #general", "  #general", "  #games", "  #vip")) {
            assertTrue(shown.contains(part), part + " missing in\n" + shown);
        }
        await(() -> has(bob, Message.TYPE_JOIN, "Alice", ""));
        // The server sends an auth challenge when the hello carries a uuid; Alice was booted
        // without an access token, so the client reports that instead of signing in.
        await(() -> hud().contains("[NIRC] Yggdrasil: missing access token (offline mode?)"));
        // NircServer prints every line it receives with a "<- " prefix, so Alice's pong shows up
        // in the captured output.
        assertTrue(printed().contains("\"type\":\"pong\""), "the server's ping gets a pong");

        Main.input("click Leave network");
        assertTrue(Main.input("show").contains("offline"));
        await(() -> has(bob, Message.TYPE_LEAVE, "Alice", ""));
    }

    @Test
    void chatReachesTheChannelAndAMentionPlaysTheSound() throws Exception {
        bootAlice();
        aliceJoins();
        List<Message> bob = other("Bob");
        PeerClient bobPeer = others.get(0);
        Main.input("click Close");
        Main.input("/n");
        // Bob receives the line with its § code, but the HUD text shows it as "red @Bob" without
        // the code.
        Main.input("type 1 §cred @Bob");
        Main.input("key 257");
        // "@alicex" must not count as a mention of Alice, while "@ALICE!" must, whatever its case
        // and with the trailing mark.
        bobPeer.sendChat("plain line @alicex");
        bobPeer.sendChat("hi @ALICE!");
        await(() -> hud().contains("[NIRC] #general | Bob: hi @ALICE!"));
        assertTrue(has(bob, Message.TYPE_CHAT, "Alice", "§cred @Bob"));

        List<String> lines = hud().subList(hud().indexOf("[NIRC] #general | Alice: red @Bob"), hud().size());
        assertEquals(List.of("[NIRC] #general | Alice: red @Bob", "[NIRC] #general | Bob: plain line @alicex",
                "[NIRC] #general | Bob: hi @ALICE!"), lines);
        MutableComponent mention = (MutableComponent) Minecraft.getInstance().gui.hud.getChat().lines
                .get(hud().size() - 1);
        MutableComponent content = (MutableComponent) mention.siblings.get(mention.siblings.size() - 1);
        // The content, the last sibling of a mention line, is yellow and bold.
        assertEquals(List.of(ChatFormatting.YELLOW, ChatFormatting.BOLD), content.style);
        // Splitting with limit -1 gives one piece more than the matches, so 3 pieces means exactly
        // two plings. The sleep lets a late sound arrive before all sounds are counted.
        await(() -> printed().split("\\[sound] block.note_block.pling", -1).length == 3);
        Thread.sleep(300);
        assertEquals(3, printed().split("\\[sound]", -1).length, "one mention, one ping (played twice)");
    }

    @Test
    void switchingToAPasswordChannelIsKeptForTheNextJoin() throws Exception {
        bootAlice();
        aliceJoins();
        // Field 2 is the channel name and field 3 its password; vip was set up with the password
        // letmein.
        Main.input("type 2 vip");
        Main.input("click Switch");
        await(() -> hud().contains("[NIRC] Wrong channel password"));
        Main.input("type 2 nope");
        Main.input("click Switch");
        await(() -> hud().contains("[NIRC] No such channel"));
        Main.input("type 2 vip");
        Main.input("type 3 letmein");
        Main.input("click Switch");
        await(() -> hud().contains("[NIRC] Joined #vip"));
        assertTrue(Main.input("show").contains("Current: #vip"));
        // A successful switch also saves the channel to the config file.
        assertTrue(Files.readString(gameDir.resolve("config/nirc.json")).contains("\"lastChannel\": \"vip\""));

        Main.input("click Leave network");
        // The server first puts every user in #general, so the second "Joined #vip" can only come
        // from the client switching back to the saved channel.
        Main.input("click Join network");
        await(() -> hud().stream().filter("[NIRC] Joined #vip"::equals).count() == 2);
        assertEquals("vip", NircClient.bridge().currentChannel());
    }

    @Test
    void userListIsPagedByEight() throws Exception {
        bootAlice();
        aliceJoins();
        // Nine others plus Alice make ten users; at eight a page that is two pages.
        for (int i = 1; i <= 9; i++) other("P" + i);
        int before = hud().size();
        Main.input("/n list");
        // Page 1 has a header, eight names and a footer: ten lines.
        await(() -> hud().size() == before + 10);
        List<String> page1 = hud().subList(before, before + 10);
        assertEquals("[NIRC] #general users (Page 1 of 2) >>", page1.get(0));
        // Index 8 is the eighth name: Alice, then P1 to P7.
        assertEquals(List.of("  - Alice", "  - P1", "  - P7"), List.of(page1.get(1), page1.get(2), page1.get(8)));
        assertEquals("/n list 2 for next page", page1.get(9));

        // A page that is not a number shows page 1 again.
        Main.input("/n list two");
        await(() -> hud().size() == before + 20);
        assertEquals(page1, hud().subList(before + 10, before + 20));

        // Page 99 shows the last page, 2: a header, P8, P9 and a footer make four lines.
        Main.input("/n list 99");
        await(() -> hud().size() == before + 24);
        assertEquals(List.of("[NIRC] #general users (Page 2 of 2)", "  - P8", "  - P9", "/n list 1 for first page"),
                hud().subList(before + 20, before + 24));
    }

    @Test
    void adminAnnouncementIsShownOnceAMinute() throws Exception {
        bootAlice();
        aliceJoins();
        List<Message> bob = other("Bob");
        // The same announcement twice: the server relays both, as Bob's two SYSTEM messages show,
        // but Alice's HUD shows it only once.
        Main.input("/n admin announce Server restarts soon");
        Main.input("/n admin announce Server restarts soon");
        Main.input("/n admin reboot");
        await(() -> hud().contains("[NIRC] Unknown admin command"));
        await(() -> bob.stream().filter(m -> m.user.equals("SYSTEM")).count() == 2);
        assertEquals(1, hud().stream().filter("[NIRC] #general | SYSTEM: Server restarts soon"::equals).count());
        MutableComponent line = (MutableComponent) Minecraft.getInstance().gui.hud.getChat().lines.stream()
                .filter(c -> c.getString().contains("SYSTEM")).findFirst().orElseThrow();
        // The fourth sibling of the SYSTEM line must be gold.
        assertEquals(List.of(ChatFormatting.GOLD), ((MutableComponent) line.siblings.get(3)).style);
    }

    @Test
    void anAccessTokenSignsIn() throws Exception {
        // With a token, the client can sign in through the endpoint on port + 1, and the server
        // then confirms it by name.
        bootAlice("--accessToken", "test-token");
        aliceJoins();
        await(() -> hud().contains("[NIRC] Authenticated as Alice"));
    }

    @Test
    void joinWorksAgainAfterAFailedConnect() throws Exception {
        int port = server.port();
        // The port is kept and the server closed before Join, so the first attempt meets a refused
        // connection and the restart can reuse the same port.
        server.close();
        bootAlice();
        Main.input("/nirc");
        Main.input("type 1 s3cret");
        Main.input("click Join network");
        await(() -> hud().contains("[NIRC] Connect failed: Connection refused (server down or unreachable)"));
        String shown = Main.input("show");
        // After the failure the panel must be back in the offline state, so Join can be pressed
        // again.
        assertTrue(shown.contains("offline") && shown.contains("연결 끊김"), shown);

        // May retry the bind, since the same port is asked for again.
        server = startServer(port);
        Main.input("click Join network");
        await(() -> hud().contains("[NIRC] Joined #general"));
        shown = Main.input("show");
        assertTrue(shown.contains("online") && shown.contains("접속됨"), shown);
    }
}
