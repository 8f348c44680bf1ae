/*
 * Immutable protocol message exchanged with the chat server as one JSON object per line, built and
 * parsed with Gson. The factory methods stamp a fresh 8-character id and the current time in
 * milliseconds. fromJson fills any absent or non-primitive field with a default, so a bare {}
 * parses as a chat message with a new id, empty texts and the current time. Optional identity
 * fields are left out of toJson when empty and read back as empty strings, so a message survives a
 * round trip unchanged.
 */
package com.example.nirc.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

public final class Message {

    /**
     * Values of the type field; PeerClient answers ping, drops pong and handles auth_challenge
     * itself, and hands every other type to its listeners.
     */
    public static final String TYPE_CHAT = "chat";
    public static final String TYPE_JOIN = "join";
    public static final String TYPE_LEAVE = "leave";
    public static final String TYPE_HELLO = "hello";
    public static final String TYPE_PING = "ping";
    public static final String TYPE_PONG = "pong";
    public static final String TYPE_JOIN_CHANNEL = "join_channel";      // client → server: content = channel name (optionally "\tpassword")
    public static final String TYPE_CHANNEL_LIST = "channel_list";
    public static final String TYPE_CURRENT_CHANNEL = "current_channel";
    public static final String TYPE_ADMIN_CMD = "admin_cmd";            // client → server: payload in content
    public static final String TYPE_AUTH_CHALLENGE = "auth_challenge";  // server → client: content = serverId for Yggdrasil
    public static final String TYPE_AUTH_RESPONSE = "auth_response";   // client → server: after the Mojang join call
    public static final String TYPE_USER_LIST_REQUEST = "user_list_request"; // client → server: ask for current channel user list
    public static final String TYPE_USER_LIST = "user_list";

    /**
     * id and type are stored exactly as given and may be null; every other string field is turned
     * from null into an empty string by the full constructor.
     */
    public final String id;
    public final String type;
    public final String user;
    public final String content;
    public final long ts;
    /** Sender's Mojang UUID. Empty if not sent. */
    public final String uuid;
    /** Sender's Mojang username. Empty if not sent. */
    public final String mcName;
    /** Sender's mod version. Empty if not sent. */
    public final String clientVersion;

    /**
     * The shorter constructors delegate to the full one with empty strings for the missing
     * optional fields.
     */
    public Message(String id, String type, String user, String content, long ts) {
        this(id, type, user, content, ts, "", "", "");
    }

    public Message(String id, String type, String user, String content, long ts, String uuid) {
        this(id, type, user, content, ts, uuid, "", "");
    }

    public Message(String id, String type, String user, String content, long ts, String uuid, String mcName) {
        this(id, type, user, content, ts, uuid, mcName, "");
    }

    public Message(String id, String type, String user, String content, long ts, String uuid, String mcName, String clientVersion) {
        this.id = id;
        this.type = type;
        this.user = user == null ? "" : user;
        this.content = content == null ? "" : content;
        this.ts = ts;
        this.uuid = uuid == null ? "" : uuid;
        this.mcName = mcName == null ? "" : mcName;
        this.clientVersion = clientVersion == null ? "" : clientVersion;
    }

    public static Message chat(String user, String text) {
        return new Message(shortId(), TYPE_CHAT, user, text, System.currentTimeMillis());
    }

    public static Message join(String user) {
        return new Message(shortId(), TYPE_JOIN, user, "", System.currentTimeMillis());
    }

    public static Message leave(String user) {
        return new Message(shortId(), TYPE_LEAVE, user, "", System.currentTimeMillis());
    }

    public static Message hello(String user) {
        return new Message(shortId(), TYPE_HELLO, user, "", System.currentTimeMillis());
    }

    public static Message ping() {
        return new Message(shortId(), TYPE_PING, "", "", System.currentTimeMillis());
    }

    public static Message pong() {
        return new Message(shortId(), TYPE_PONG, "", "", System.currentTimeMillis());
    }

    public String toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", type);
        o.addProperty("user", user);
        o.addProperty("content", content);
        o.addProperty("ts", ts);
        // user, content and ts are always written; uuid, mcName and clientVersion appear only when
        // non-empty.
        if (uuid != null && !uuid.isEmpty()) o.addProperty("uuid", uuid);
        if (mcName != null && !mcName.isEmpty()) o.addProperty("mcName", mcName);
        if (clientVersion != null && !clientVersion.isEmpty()) o.addProperty("clientVersion", clientVersion);
        return o.toString();
    }

    /**
     * Throws an unchecked Gson exception when text is not valid JSON or not an object, and
     * getAsLong throws on a non-numeric ts, so callers must catch RuntimeException.
     */
    public static Message fromJson(String text) {
        JsonObject o = JsonParser.parseString(text).getAsJsonObject();
        return new Message(
                getString(o, "id", shortId()),
                getString(o, "type", TYPE_CHAT),
                getString(o, "user", ""),
                getString(o, "content", ""),
                o.has("ts") && o.get("ts").isJsonPrimitive() ? o.get("ts").getAsLong() : System.currentTimeMillis(),
                getString(o, "uuid", ""),
                getString(o, "mcName", ""),
                getString(o, "clientVersion", "")
        );
    }

    /**
     * A key counts only when present and primitive; an object, array or JSON null yields the
     * fallback. A number primitive comes back as its text, e.g. 42 becomes "42".
     */
    private static String getString(JsonObject o, String key, String fallback) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : fallback;
    }

    /**
     * Keeps the eight hex digits before the first hyphen of a random UUID, so ids are short but
     * uniqueness is not guaranteed.
     */
    private static String shortId() {
        return UUID.randomUUID().toString().substring(0, 8);
    }
}
