// Stand-in for Minecraft's Component: a translatable chat text, resolved from the lang file of its namespace.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Component {
    private final String key;

    private Component(String key) {
        this.key = key;
    }

    public static Component translatable(String key) {
        return new Component(key);
    }

    /**
     * The English text, as the game's language manager finds it. Keys name their namespace second,
     * as in "chat.mymod.hello"; an unknown key shows as itself.
     */
    public String getString() {
        String[] parts = key.split("\\.");
        String file = "/assets/" + (parts.length > 1 ? parts[1] : "minecraft") + "/lang/en_us.json";
        try (InputStream in = Component.class.getResourceAsStream(file)) {
            if (in == null) {
                return key;
            }
            Map<String, String> lang = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                new TypeToken<Map<String, String>>() { }.getType());
            return lang.getOrDefault(key, key);
        } catch (java.io.IOException e) {
            return key;
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
