// Stand-in host console (not the real server): client emulation of a player's custom page and HUDs.
//   click <name> #Id          fires the Activating bindings of #Id
//   type <name> #Id <text>    sets #Id.Value, then fires its ValueChanged bindings
//   fill <name> #Id <text>    sets #Id.Value without firing (a value the server sees only with a later click)
//   focus <name> #Id          fires the FocusGained bindings of #Id
//   page <name> [filter]      the values set on the open page, one "#Id.Prop = value" per line
//   hud <name> [filter]       the same for each shown HUD
// Everything runs on the player's world thread; run() returns once it is done.
package com.hypixel.hytale.server.core.console;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.StandInUiView;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public final class StandInUiConsole {

    private static final Set<String> COMMANDS = Set.of("click", "type", "fill", "focus", "page", "hud");

    private StandInUiConsole() {}

    /** Returns false if the line is not one of the UI commands. */
    public static boolean run(String line) {
        String[] p = line.trim().split("\\s+", 4);
        if (!COMMANDS.contains(p[0])) {
            return false;
        }
        PrintStream out = HytaleServer.get().getOutput();
        boolean needsId = !p[0].equals("page") && !p[0].equals("hud");
        if (p.length < 2 || needsId && (p.length < 3 || !p[2].startsWith("#"))) {
            out.println("usage: click|focus <name> #Id, type|fill <name> #Id <text>, page|hud <name> [filter]");
            return true;
        }
        PlayerRef playerRef = Universe.get().getPlayerByUsername(p[1], NameMatching.EXACT_IGNORE_CASE);
        World world = playerRef == null || playerRef.getWorldUuid() == null ? null : Universe.get().getWorld(playerRef.getWorldUuid());
        if (world == null) {
            out.println("no player " + p[1] + " in a world");
            return true;
        }
        try {
            CompletableFuture.runAsync(() -> handle(out, playerRef, p), world).join();
        } catch (RuntimeException e) {
            out.println(p[0] + " failed: " + (e.getCause() != null ? e.getCause() : e));
        }
        return true;
    }

    private static void handle(PrintStream out, PlayerRef playerRef, String[] p) {
        Ref<EntityStore> ref = playerRef.getReference();
        Player player = ref == null || !ref.isValid() ? null : ref.getStore().getComponent(ref, Player.getComponentType());
        if (player == null) {
            out.println("no player entity for " + p[1]);
            return;
        }
        String filter = p.length > 2 ? p[2] : null;
        if (p[0].equals("hud")) {
            player.getHudManager().getViews().forEach((key, view) -> {
                out.println("hud " + key);
                view.dump(filter).forEach(out::println);
            });
            return;
        }
        PageManager pages = player.getPageManager();
        StandInUiView view = pages.getView();
        if (view == null) {
            out.println(p[1] + " has no page open");
            return;
        }
        if (p[0].equals("page")) {
            out.println("page " + String.join(", ", view.documents()));
            view.dump(filter).forEach(out::println);
            return;
        }
        String id = p[2].substring(1);
        String type = view.type(id);
        if (type == null || !view.visible(id)) {
            out.println(p[2] + (type == null ? " is not on the page" : " is hidden"));
            return;
        }
        CustomUIEventBindingType event = switch (p[0]) {
            case "click" -> CustomUIEventBindingType.Activating;
            case "focus" -> CustomUIEventBindingType.FocusGained;
            default -> CustomUIEventBindingType.ValueChanged;
        };
        if (event == CustomUIEventBindingType.ValueChanged) {
            String text = p.length > 3 ? p[3] : "";
            String refusal = refuseInput(view, id, type, text);
            if (refusal != null) {
                out.println(p[2] + " " + refusal);
                return;
            }
            view.input(id, text);
            if (p[0].equals("fill")) {
                return;
            }
        }
        try {
            if (pages.fire(event, id) == 0 && event != CustomUIEventBindingType.ValueChanged) {
                out.println(p[2] + " has no " + event + " binding");
            }
        } catch (RuntimeException e) {
            out.println(p[0] + " " + p[2] + " failed: " + e);
        }
    }

    /** Why the client would not take this text as the element's value, or null if it would. */
    private static String refuseInput(StandInUiView view, String id, String type, String text) {
        switch (type) {
            case "TextField", "NumberField" -> {
                return null;
            }
            case "CheckBox" -> {
                return text.equals("true") || text.equals("false") ? null : "takes true or false";
            }
            case "DropdownBox" -> {
                if (view.value("#" + id + ".Entries") instanceof List<?> entries) {
                    for (Object e : entries) {
                        if (((DropdownEntryInfo) e).value().equals(text)) {
                            return null;
                        }
                    }
                    return "has no entry " + text + " (entries " + entries + ")";
                }
                return "has no entries";
            }
            default -> {
                return "is a " + type + ", not an input";
            }
        }
    }
}
