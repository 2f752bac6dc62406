package io.github.eldarex.twitchtale.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Shared tab bar: Events | Settings.
 * Both pages include the same tab UI; clicking switches by opening the corresponding page.
 * Each page toggles Visible on its #TabEvents* and #TabSettings* elements.
 */
public final class TabBarHelper {

    /**
     * The event data key; its value is what handleTab receives as the tab argument.
     */
    public static final String KEY_TAB = "Tab";

    public static final String TAB_EVENTS = "events";
    public static final String TAB_SETTINGS = "settings";

    private TabBarHelper() {}

    /**
     * Sets tab visibility and adds tab click bindings. Call from build().
     *
     * @param cmd       UI builder
     * @param ev        Event builder
     * @param selectedTab one of TAB_EVENTS, TAB_SETTINGS
     */
    public static void setup(UICommandBuilder cmd,
                             UIEventBuilder ev,
                             String selectedTab) {
        // A value matching neither tab leaves both flags false, so both Unselected elements show.
        boolean eventsSelected = TAB_EVENTS.equals(selectedTab);
        boolean settingsSelected = TAB_SETTINGS.equals(selectedTab);

        cmd.set("#TabEventsSelected.Visible", eventsSelected);
        cmd.set("#TabEventsUnselected.Visible", !eventsSelected);
        cmd.set("#TabSettingsSelected.Visible", settingsSelected);
        cmd.set("#TabSettingsUnselected.Visible", !settingsSelected);

        ev.addEventBinding(CustomUIEventBindingType.Activating, "#TabEventsUnselected",
                EventData.of(KEY_TAB, TAB_EVENTS), false);
        // Selected elements are bound as well, so clicking the current tab reopens its own page.
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#TabEventsSelected",
                EventData.of(KEY_TAB, TAB_EVENTS), false);
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#TabSettingsUnselected",
                EventData.of(KEY_TAB, TAB_SETTINGS), false);
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#TabSettingsSelected",
                EventData.of(KEY_TAB, TAB_SETTINGS), false);
    }

    /**
     * Call from handleDataEvent when a tab value is present.
     * Opens the page for the given tab (caller must send UI and return).
     *
     * @param closeCurrentPage optional: close/hide current page before replacing; pass null otherwise
     * @return true if the tab value is a known tab; caller should send UI and return
     */
    public static boolean handleTab(Ref<EntityStore> ref,
                                   Store<EntityStore> store,
                                   String tab,
                                   Runnable closeCurrentPage) {
        // Null becomes an empty string and is rejected below; trimming and lowercasing let "Events
        // " match TAB_EVENTS.
        String t = tab == null ? "" : tab.trim().toLowerCase();
        if (!TAB_EVENTS.equals(t) && !TAB_SETTINGS.equals(t)) {
            return false;
        }

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        Player player = store.getComponent(ref, Player.getComponentType());
        // A known tab still returns true when either component is missing, so the caller treats
        // the event as handled even though no page opens.
        if (playerRef == null || player == null) {
            return true;
        }

        // This runs only for a known tab with both components present, and always before the new
        // page opens.
        if (closeCurrentPage != null) {
            closeCurrentPage.run();
        }
        if (TAB_EVENTS.equals(t)) {
            player.getPageManager().openCustomPage(ref, store,
                    new TwitchtaleEventsPage(playerRef, CustomPageLifetime.CantClose));
            return true;
        }
        player.getPageManager().openCustomPage(ref, store,
                new TwitchtaleSettingsPage(playerRef, CustomPageLifetime.CantClose));
        return true;
    }
}
