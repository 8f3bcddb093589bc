/*
 * Implemented by a screen that DisabledKeybindsScreen asks to refresh its list on close.
 */
package com.zenvavex.combatzone.client.keybinds;

public interface IKeyBindsScreenExtension {
    void combatzone$refreshList();
}
