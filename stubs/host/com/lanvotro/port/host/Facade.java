// Stand-in for the game's native library, the facade behind MainActivity's native methods: a
// Robolectric shadow of MainActivity, named in robolectric.properties, so that the calls reach it
// as they would reach the library. It keeps the last value that each call told it, for a run to
// read, and converts saves between JSON and MessagePack. The game's own member names are not
// known here: a top-level object goes by position.
package com.lanvotro.port.host;

import com.lanvotro.port.MainActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.value.Value;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class Facade extends ShadowActivity {

    public static volatile String pads;
    public static volatile Boolean inCall;
    public static volatile Boolean paused;
    public static volatile int bleats;
    public static volatile Boolean gpuBegin;
    public static volatile String gpuScene;
    public static volatile Integer frameDiag;

    @Implementation
    protected static void nativePads(String pads) {
        Facade.pads = pads;
    }

    @Implementation
    protected static void nativeCall(boolean inCall) {
        Facade.inCall = inCall;
    }

    @Implementation
    protected static void nativeLifecycle(boolean paused) {
        Facade.paused = paused;
    }

    @Implementation
    protected static void nativeBleat() {
        bleats++;
    }

    @Implementation
    protected static void nativeGpuEvent(boolean on, String scene) {
        gpuBegin = on;
        gpuScene = scene;
    }

    @Implementation
    protected static void nativeFrameDiag(int mode) {
        frameDiag = mode;
    }

    // MessagePack in, JSON out: a top-level array becomes an object keyed by position. Null when
    // the data is not MessagePack.
    @Implementation
    protected static byte[] nativeConvertSave(byte[] blob, boolean meta) {
        try {
            Value value = MessagePack.newDefaultUnpacker(blob).unpackValue();
            if (!value.isArrayValue()) return value.toJson().getBytes(StandardCharsets.UTF_8);
            StringBuilder json = new StringBuilder("{");
            int i = 0;
            for (Value item : value.asArrayValue()) {
                json.append(i > 0 ? ",\"" : "\"").append(i++).append("\":").append(item.toJson());
            }
            return json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // JSON in, MessagePack out: a top-level object becomes an array of its members' values in
    // their order. Null when the data is not a JSON object.
    @Implementation
    protected static byte[] nativeSaveToMessagePack(byte[] blob, boolean meta) {
        try (MessageBufferPacker packer = MessagePack.newDefaultBufferPacker()) {
            JSONObject save = new JSONObject(new String(blob, StandardCharsets.UTF_8));
            packer.packArrayHeader(save.length());
            for (Iterator<String> keys = save.keys(); keys.hasNext(); ) pack(packer, save.get(keys.next()));
            packer.flush();
            return packer.toByteArray();
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static void pack(MessagePacker packer, Object value) throws IOException, JSONException {
        if (value == JSONObject.NULL) {
            packer.packNil();
        } else if (value instanceof Boolean) {
            packer.packBoolean((Boolean) value);
        } else if (value instanceof Integer || value instanceof Long) {
            packer.packLong(((Number) value).longValue());
        } else if (value instanceof Number) {
            packer.packDouble(((Number) value).doubleValue());
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            packer.packArrayHeader(array.length());
            for (int i = 0; i < array.length(); i++) pack(packer, array.get(i));
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            packer.packMapHeader(object.length());
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                packer.packString(key);
                pack(packer, object.get(key));
            }
        } else {
            packer.packString(String.valueOf(value));
        }
    }
}
