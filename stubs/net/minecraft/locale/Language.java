// Stand-in for Minecraft's language table: en_us.json of every assets namespace on the class path.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import host.game.Assets;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

public final class Language {
    /**
     * Any letter is treated as a text conversion, where Minecraft accepts only s and %%.
     */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static Map<String, String> table;

    private Language() {
    }

    private static synchronized Map<String, String> table() {
        if (table == null) {
            table = new HashMap<>();
            for (byte[] file : Assets.find("lang/en_us.json").values().stream().flatMap(java.util.List::stream).toList()) {
                JsonParser.parseString(new String(file, StandardCharsets.UTF_8)).getAsJsonObject()
                        .entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
            }
        }
        return table;
    }

    /** The translation of {@code key} with its arguments filled in; an unknown key stands for itself. */
    public static String translate(String key, Object[] args) {
        Matcher matcher = ARG.matcher(table().getOrDefault(key, key));
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String value;
            if (matcher.group(2).equals("%")) {
                value = "%";
            } else {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                // A missing argument becomes empty text here, where Minecraft shows the raw
                // translation unformatted.
                Object arg = index < args.length ? args[index] : "";
                value = arg instanceof Component component ? component.getString() : String.valueOf(arg);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
