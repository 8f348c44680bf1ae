/*
 * Bridges a peer chat connection to the Minecraft chat HUD. install registers onMessage with the
 * PeerClient, and onMessage routes each incoming message by type into styled chat lines, channel
 * state, or a paged user list. Outbound actions first check that the peer is connected; if it is
 * not, they print a red notice instead of sending. Each chat line that survives de-duplication,
 * and each system notice, is recorded in a log capped at 500 entries and passed to the log
 * listeners. The last joined channel and its password are saved to config and requested again once
 * per connection. HUD writes are queued onto the client thread through Minecraft.execute.
 */
package com.example.nirc.chat;

import com.example.nirc.NircClient;
import com.example.nirc.net.Message;
import com.example.nirc.net.PeerClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;

public final class ChatBridge {

    /**
     * display is the full plain-text line with the "[NIRC] " prefix, and for chat also the channel
     * tag and the nick with § codes stripped; raw is only the message body as received.
     */
    public record Entry(String display, String raw) {}

    /**
     * Deterministic palette: nick hash picks one of these 12 colors.
     * Same nick always shows the same color. SYSTEM is forced to GOLD.
     */
    private static final ChatFormatting[] NICK_PALETTE = {
        ChatFormatting.AQUA,
        ChatFormatting.LIGHT_PURPLE,
        ChatFormatting.YELLOW,
        ChatFormatting.GREEN,
        ChatFormatting.GOLD,
        ChatFormatting.BLUE,
        ChatFormatting.RED,
        ChatFormatting.WHITE,
        ChatFormatting.DARK_AQUA,
        ChatFormatting.DARK_GREEN,
        ChatFormatting.DARK_PURPLE,
        ChatFormatting.DARK_RED
    };

    private final PeerClient peer;
    /**
     * Shared between the message handler and snapshot callers, so every access is wrapped in
     * synchronized (log).
     */
    private final List<Entry> log = new ArrayList<>();
    private final List<Consumer<Entry>> logListeners = new CopyOnWriteArrayList<>();
    private static final int USERS_PER_PAGE = 8;

    /**
     * Empty until the server sends current_channel; while empty, chat lines and the user-list
     * header are built without a channel tag.
     */
    private volatile String currentChannel = "";
    /**
     * Password of the most recent channel request, whether made by the user or by the restore
     * step; it is saved next to the channel name once the server confirms the join.
     */
    private volatile String lastRequestedPassword = "";
    /**
     * lastSystemContent and lastSystemTs together drive the 60-second duplicate filter for chat
     * lines sent by the user "SYSTEM".
     */
    private volatile String lastSystemContent = "";
    private volatile long lastSystemTs = 0L;
    /**
     * Replaced as a whole by each channel_list message, never changed in place, so readers on
     * other threads see a complete list.
     */
    private volatile List<String> availableChannels = Collections.emptyList();
    /**
     * Makes sure the saved channel is restored only once per connection; the "__connected__"
     * system marker sets it back to false.
     */
    private volatile boolean channelRestored = false;
    /**
     * Stored by requestUserList and read when the later user_list reply arrives, because the reply
     * does not carry a page number.
     */
    private volatile int pendingUserListPage = 1;

    private final List<Consumer<String>> channelChangeListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<List<String>>> channelListListeners = new CopyOnWriteArrayList<>();

    public String currentChannel() { return currentChannel; }

    public ChatBridge(PeerClient peer) {
        this.peer = peer;
    }

    public List<String> availableChannels() { return availableChannels; }

    public void onChannelChange(Consumer<String> l) { channelChangeListeners.add(l); }
    public void onChannelList(Consumer<List<String>> l) { channelListListeners.add(l); }

    /**
     * Call once after construction; calling it again would register onMessage twice and duplicate
     * every line.
     */
    public void install() {
        peer.addListener(this::onMessage);
    }

    /**
     * Message types not listed here are ignored silently.
     */
    private void onMessage(Message msg) {
        switch (msg.type) {
            case "chat" -> pushChat(msg.user, msg.content);
            case "join" -> pushSystem("* " + msg.user + " joined", ChatFormatting.GREEN);
            case "leave" -> pushSystem("* " + msg.user + " left", ChatFormatting.RED);
            case "channel_list" -> {
                // For example, "general, ,dev," becomes [general, dev]. Blank entries are dropped,
                // and toList yields an unmodifiable list that is safe to share with listeners.
                List<String> chans = Arrays.stream(msg.content.split(","))
                    .map(String::trim).filter(s -> !s.isEmpty()).toList();
                availableChannels = chans;
                // Each listener is guarded so that one that throws cannot stop the others or the
                // restore step below.
                for (var l : channelListListeners) try { l.accept(chans); } catch (Throwable ignored) {}

                if (!channelRestored) {
                    channelRestored = true;
                    String want = NircClient.config().lastChannel;
                    String wantPw = NircClient.config().lastChannelPassword;
                    // The saved channel is requested only if the server still lists it; otherwise
                    // the restore step is used up for this connection without sending anything.
                    if (want != null && !want.isEmpty() && chans.contains(want)) {
                        lastRequestedPassword = wantPw == null ? "" : wantPw;
                        peer.requestChannel(want, lastRequestedPassword);
                    }
                }
            }
            case "current_channel" -> {
                currentChannel = msg.content;
                // The channel is persisted together with the last requested password on every
                // confirmed join, so the next connection can rejoin with the same credentials.
                NircClient.config().lastChannel = currentChannel;
                NircClient.config().lastChannelPassword = lastRequestedPassword;
                NircClient.config().save();
                for (var l : channelChangeListeners) try { l.accept(currentChannel); } catch (Throwable ignored) {}
                pushSystem("Joined #" + currentChannel, ChatFormatting.GOLD);
            }
            case "user_list" -> renderUserList(msg.content);
            case "system" -> {
                if (msg.content == null) return;
                // An internal marker that is never shown to the user; it only re-arms the channel
                // restore for the new connection.
                if (msg.content.equals("__connected__")) {
                    channelRestored = false;
                    return;
                }
                pushSystem(msg.content, ChatFormatting.GRAY);
            }
        }
    }

    /** User-initiated outbound chat (no local echo). */
    public void sendFromUser(String text) {
        if (peer.state() != PeerClient.State.CONNECTED) {
            pushSystem("Not connected — use /nirc to open control panel", ChatFormatting.RED);
            return;
        }
        peer.sendChat(text);
    }

    /** Request a paginated user list; page is clamped to at least 1. */
    public void requestUserList(int page) {
        if (peer.state() != PeerClient.State.CONNECTED) {
            pushSystem("Not connected", ChatFormatting.RED);
            return;
        }
        // For example, page 0 or -3 becomes 1. Pages past the end are clamped later in
        // renderUserList, once the user count is known.
        pendingUserListPage = Math.max(1, page);
        peer.requestUserList();
    }

    /** User-initiated channel join. */
    public void requestChannel(String channel, String password) {
        if (peer.state() != PeerClient.State.CONNECTED) {
            pushSystem("Not connected", ChatFormatting.RED);
            return;
        }
        // null is stored as "" so that the config value written on the later current_channel
        // message is never null.
        lastRequestedPassword = password == null ? "" : password;
        peer.requestChannel(channel, lastRequestedPassword);
    }

    private void pushChat(String user, String content) {
        // Dedup: SYSTEM messages with same content within 60s
        if ("SYSTEM".equals(user)) {
            long now = System.currentTimeMillis();
            // lastSystemTs is refreshed even when a line is dropped, so a message that repeats
            // less than 60 s after its previous copy stays hidden for as long as the repeats keep
            // coming.
            if (content.equals(lastSystemContent) && (now - lastSystemTs) < 60_000) {
                lastSystemTs = now;
                return;
            }
            lastSystemContent = content;
            lastSystemTs = now;
        }

        // Mention detection: "@<myNick>" appears in content (case-insensitive, followed by a non-alphanumeric or the end)
        String myNick = peer.userName();
        boolean mentioned = false;
        boolean mentionsOn = NircClient.config() != null
            && NircClient.config().mentionsEnabled;
        // A user is never pinged by their own lines or by SYSTEM, and no check is made when the
        // local nick is unknown or empty.
        if (mentionsOn && !"SYSTEM".equals(user) && !user.equals(myNick) && myNick != null && !myNick.isEmpty()) {
            String lower = content.toLowerCase();
            String nickLower = "@" + myNick.toLowerCase();
            int idx = 0;
            // Only the character after the match is checked. For nick "bob", the text "@bobby
            // @Bob!" skips the first hit because 'b' follows it, then matches "@bob" before '!'.
            while ((idx = lower.indexOf(nickLower, idx)) >= 0) {
                int end = idx + nickLower.length();
                boolean rightOk = end == lower.length()
                    || !Character.isLetterOrDigit(lower.charAt(end));
                if (rightOk) { mentioned = true; break; }
                idx = end;
            }
        }

        String channelTag = currentChannel.isEmpty() ? "" : "#" + currentChannel + " | ";
        String rawDisplay = "[NIRC] " + channelTag + stripLegacy(user) + ": " + content;

        // Build structured display: [NIRC] #channel | <user>: content
        // User nick parses § color codes if present.
        // Default color for undecorated nicks via palette hash.
        MutableComponent text = Component.empty()
            .append(Component.literal("[NIRC] ")
                .withStyle(ChatFormatting.DARK_GREEN));
        if (!currentChannel.isEmpty()) {
            text = text
                .append(Component.literal("#" + currentChannel)
                    .withStyle(ChatFormatting.AQUA))
                .append(Component.literal(" | ")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        MutableComponent userPart = parseLegacy(user);
        // BOLD is set on the nick component after the colon has been appended, so the colon is
        // bold too; any § codes in the nick keep their own colors.
        if (mentioned) {
            // Highlighted ping styling: bold nick, bold yellow content
            text = text
                .append(userPart.append(Component.literal(":"))
                    .withStyle(ChatFormatting.BOLD))
                .append(Component.literal(" ")
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                .append(parseLegacyContent(content, ChatFormatting.YELLOW, ChatFormatting.BOLD));
        } else {
            text = text
                .append(userPart.append(Component.literal(":")))
                .append(Component.literal(" "))
                .append(parseLegacyContent(content, ChatFormatting.WHITE));
        }
        var entry = new Entry(rawDisplay, content);
        synchronized (log) {
            log.add(entry);
            // Oldest entries are dropped first, so snapshot never returns more than 500 entries.
            if (log.size() > 500) log.remove(0);
        }
        for (var l : logListeners) try { l.accept(entry); } catch (Throwable ignored) {}
        sendToHud(text);
        if (mentioned) playMentionSound();
    }

    private void renderUserList(String content) {
        List<String> users = new ArrayList<>();
        for (String s : content.split(",")) {
            String t = s.trim();
            if (!t.isEmpty()) users.add(t);
        }
        if (users.isEmpty()) {
            pushSystem("Channel #" + currentChannel + " — no users", ChatFormatting.GRAY);
            return;
        }
        // Ceiling division. For example, 19 users give (19 + 7) / 8 = 3 pages; a pending page of 5
        // is clamped to 3, start = 16 and end = 19.
        int totalPages = (users.size() + USERS_PER_PAGE - 1) / USERS_PER_PAGE;
        int page = Math.min(pendingUserListPage, totalPages);
        int start = (page - 1) * USERS_PER_PAGE;
        int end = Math.min(start + USERS_PER_PAGE, users.size());

        Minecraft mc = Minecraft.getInstance();
        // The page is dropped when there is no chat HUD, and unlike pushSystem nothing is written
        // to the log.
        if (mc == null) return;
        ChatComponent hud = mc.gui == null
            ? null : mc.gui.hud.getChat();
        if (hud == null) return;

        // All header, user and footer lines are queued as one task, so they reach the chat in
        // order without other NIRC lines in between.
        mc.execute(() -> {
            // Header line: "[NIRC] #channel users (Page 1 of N) >>"
            hud.addClientSystemMessage(Component.empty()
                .append(Component.literal("[NIRC] ")
                    .withStyle(ChatFormatting.DARK_GREEN))
                .append(Component.literal("#" + currentChannel + " ")
                    .withStyle(ChatFormatting.AQUA))
                .append(Component.literal("users ")
                    .withStyle(ChatFormatting.GOLD))
                .append(Component.literal(
                    "(Page " + page + " of " + totalPages + ")")
                    .withStyle(ChatFormatting.YELLOW))
                .append(totalPages > page
                    ? Component.literal(" >>")
                        .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD)
                    : Component.empty()));

            // User entries: each user on own line with - prefix
            for (int i = start; i < end; i++) {
                String name = users.get(i);
                MutableComponent userComp = parseLegacy(name);
                hud.addClientSystemMessage(Component.empty()
                    .append(Component.literal("  - ")
                        .withStyle(ChatFormatting.DARK_GRAY))
                    .append(userComp));
            }

            // On the last page the hint points back to page 1, so repeating the command cycles
            // through the pages.
            if (totalPages > 1) {
                hud.addClientSystemMessage(Component.literal(
                    "/n list " + (page < totalPages ? (page + 1) : 1) + " for "
                        + (page < totalPages ? "next page" : "first page"))
                    .withStyle(ChatFormatting.DARK_GRAY));
            }
        });
    }

    public static void playMentionSound() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        // Any error from the sound system is swallowed so that a failed ping never breaks chat
        // handling.
        Runnable play = () -> {
            try {
                mc.getSoundManager().play(
                    SimpleSoundInstance.forUI(
                        SoundEvents.NOTE_BLOCK_PLING.value(),
                        1.5f, 1.0f));
            } catch (Throwable ignored) {}
        };
        mc.execute(play);
        // A second pling 120 ms later makes a double ping. The daemon thread does not keep the JVM
        // alive, and an interrupt during the sleep skips the second sound.
        Thread t = new Thread(() -> {
            try { Thread.sleep(120); } catch (InterruptedException ignored) { return; }
            mc.execute(play);
        }, "nirc-mention-ping");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Unlike pushChat, this path has no de-duplication, mention check or channel tag.
     */
    private void pushSystem(String text, ChatFormatting color) {
        String display = "[NIRC] " + text;
        var entry = new Entry(display, text);
        synchronized (log) {
            log.add(entry);
            if (log.size() > 500) log.remove(0);
        }
        for (var l : logListeners) try { l.accept(entry); } catch (Throwable ignored) {}
        sendToHud(Component.literal(display).withStyle(color));
    }

    private void sendToHud(Component text) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        mc.execute(() -> {
            // The check runs inside the task on the client thread, because gui may still be null
            // when the task runs.
            if (mc.gui == null) return;
            mc.gui.hud.getChat().addClientSystemMessage(text);
        });
    }

    private static String stripLegacy(String s) {
        // Returns the input as is when it has no §, and null becomes "".
        if (s == null || s.isEmpty() || s.indexOf('\u00a7') < 0) return s == null ? "" : s;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Drops the § and the code character after it, so "§aBob" becomes "Bob". A lone § at
            // the end is kept as text.
            if (c == '\u00a7' && i + 1 < s.length()) { i++; continue; }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Parses a string containing §-prefixed Minecraft color/format codes into a Component.
     * If no § present, applies the palette color by hash to the whole string.
     */
    private static MutableComponent parseLegacy(String s) {
        if (s == null || s.isEmpty()) return Component.empty();
        if (s.indexOf('\u00a7') < 0) {
            return Component.literal(s)
                .withStyle(colorFor(s));
        }
        MutableComponent out = Component.empty();
        StringBuilder buf = new StringBuilder();
        List<ChatFormatting> active = new ArrayList<>();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Pending text is flushed with the formats that were active before this code is
            // applied, so each run keeps its own style.
            if (c == '\u00a7' && i + 1 < s.length()) {
                if (!buf.isEmpty()) {
                    MutableComponent t = Component.literal(buf.toString());
                    for (ChatFormatting f : active) t = t.withStyle(f);
                    out.append(t);
                    buf.setLength(0);
                }
                ChatFormatting f = ChatFormatting.getByCode(s.charAt(i + 1));
                if (f != null) {
                    // Formats add up until RESET; when a later color is applied after an earlier
                    // one, the later color wins. An unknown code character is dropped without
                    // changing the style.
                    if (f == ChatFormatting.RESET) active.clear();
                    else active.add(f);
                }
                i++;
            } else {
                buf.append(c);
            }
        }
        if (!buf.isEmpty()) {
            MutableComponent t = Component.literal(buf.toString());
            for (ChatFormatting f : active) t = t.withStyle(f);
            out.append(t);
        }
        return out;
    }

    /**
     * Same as parseLegacy but parses the entire content with given defaults; § codes override.
     */
    private static MutableComponent parseLegacyContent(String s, ChatFormatting... defaults) {
        if (s == null || s.isEmpty()) return Component.empty();
        if (s.indexOf('\u00a7') < 0) {
            MutableComponent t = Component.literal(s);
            for (ChatFormatting f : defaults) t = t.withStyle(f);
            return t;
        }
        // Parse manually, but seed style with defaults
        List<ChatFormatting> initial = new ArrayList<>();
        for (ChatFormatting f : defaults) initial.add(f);
        MutableComponent out = Component.empty();
        StringBuilder buf = new StringBuilder();
        // Starts from the caller's defaults, for example YELLOW and BOLD for a mention, so text
        // before the first § code still gets them.
        List<ChatFormatting> active = new ArrayList<>(initial);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00a7' && i + 1 < s.length()) {
                if (!buf.isEmpty()) {
                    MutableComponent t = Component.literal(buf.toString());
                    for (ChatFormatting f : active) t = t.withStyle(f);
                    out.append(t);
                    buf.setLength(0);
                }
                ChatFormatting f = ChatFormatting.getByCode(s.charAt(i + 1));
                if (f != null) {
                    // Here RESET goes back to the defaults rather than to plain text, so a mention
                    // line stays yellow and bold after a reset.
                    if (f == ChatFormatting.RESET) { active.clear(); active.addAll(initial); }
                    else active.add(f);
                }
                i++;
            } else {
                buf.append(c);
            }
        }
        if (!buf.isEmpty()) {
            MutableComponent t = Component.literal(buf.toString());
            for (ChatFormatting f : active) t = t.withStyle(f);
            out.append(t);
        }
        return out;
    }

    /** Deterministic nick → color. Same nick always returns same color. */
    private static ChatFormatting colorFor(String nick) {
        if (nick == null || nick.isEmpty()) return ChatFormatting.WHITE;
        if ("SYSTEM".equals(nick)) return ChatFormatting.GOLD;
        // The remainder lies between -11 and 11, and abs maps it to a valid index from 0 to 11.
        // For example, a hash of -25 gives -1, then 1, which is LIGHT_PURPLE.
        int idx = Math.abs(nick.hashCode() % NICK_PALETTE.length);
        return NICK_PALETTE[idx];
    }

    public List<Entry> snapshot() {
        // Returns an immutable copy taken under the lock, so callers can iterate it while new
        // entries keep arriving.
        synchronized (log) { return List.copyOf(log); }
    }

    public void addLogListener(Consumer<Entry> l) { logListeners.add(l); }
    public void removeLogListener(Consumer<Entry> l) { logListeners.remove(l); }
}
