package net.beltaza.kits.lib.text;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Colours and placeholders: {@code &c} and {@code &#RRGGBB} become the
 * section-sign form the client reads, {@code %key%} is filled in.
 */
public final class Text {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private Text() {}

    /** "&#FF0000Hi &lthere" becomes "§x§f§f§0§0§0§0Hi §lthere". */
    public static String chat(String text) {
        if (text == null) return "";
        Matcher hex = HEX.matcher(text);
        StringBuilder out = new StringBuilder(text.length() + 16);
        while (hex.find()) {
            StringBuilder code = new StringBuilder("§x");
            for (char digit : hex.group(1).toLowerCase(Locale.ROOT).toCharArray()) code.append('§').append(digit);
            hex.appendReplacement(out, Matcher.quoteReplacement(code.toString()));
        }
        hex.appendTail(out);
        return CODE.matcher(out).replaceAll(code -> "§" + code.group(1).toLowerCase(Locale.ROOT));
    }

    /** Every %key% of the map replaced by its value. */
    public static String apply(String text, Map<String, String> values) {
        if (text == null) return "";
        String out = text;
        for (Map.Entry<String, String> value : values.entrySet()) {
            out = out.replace("%" + value.getKey() + "%", value.getValue());
        }
        return out;
    }

    /** For item names and lore: coloured, after one reset, so the client does not show them in italics. */
    public static String item(String text) {
        return "§r" + chat(text);
    }
}
