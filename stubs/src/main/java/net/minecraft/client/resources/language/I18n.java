// Stand-in for Minecraft 1.20.1 (not part of the mod): translation lookup.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {
    }

    public static String m_118938_(String key, Object... args) {
        return Language.getInstance().format(key, args);
    }
}
