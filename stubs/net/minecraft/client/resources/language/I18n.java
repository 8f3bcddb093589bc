// Stand-in for the Minecraft host API (not the real class): only the members the mod uses.
package net.minecraft.client.resources.language;

import java.util.Arrays;
import java.util.stream.Collectors;
import net.minecraft.network.chat.Component;

/** No language file: a text is its key, with its args appended as "key[a, b]". */
public class I18n {
    public static String m_118938_(String key, Object... args) {
        if (args == null || args.length == 0) return key;
        return key + Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    public static boolean m_118936_(String key) { return false; }
}
