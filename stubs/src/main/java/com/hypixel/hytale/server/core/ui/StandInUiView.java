// Stand-in of the Hytale client's side of a custom page or HUD (not the real server or client): the
// elements declared as `Type #Id` in the appended documents, the values set on them and the event
// bindings. Like the client, it refuses a `set` or binding that names an element the documents lack,
// or a property / event the element's type does not have.
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInUiView {

    /** The text before a `{`: an element type and an optional #Id. */
    private static final Pattern HEAD = Pattern.compile("([\\w$.@]+)\\s*(?:#(\\w+))?\\s*$");
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    /** Orders "#Row2" before "#Row10". */
    private static final Comparator<String> NATURAL = Comparator.comparing(
            (String path) -> NUMBER.matcher(path).replaceAll(m -> "%09d".formatted(Long.parseLong(m.group()))));
    private static final Map<String, Set<String>> PROPERTY_TYPES = Map.of(
            "Text", Set.of("Label", "TextButton"),
            "TextSpans", Set.of("Label"),
            "Entries", Set.of("DropdownBox"),
            "Value", Set.of("TextField", "NumberField", "DropdownBox", "CheckBox", "ProgressBar"));
    private static final Map<CustomUIEventBindingType, Set<String>> BINDING_TYPES = Map.of(
            CustomUIEventBindingType.Activating, Set.of("TextButton", "Button"),
            CustomUIEventBindingType.ValueChanged, Set.of("TextField", "NumberField", "DropdownBox", "CheckBox"),
            CustomUIEventBindingType.FocusGained, Set.of("TextField", "NumberField"));

    private final List<String> documents;
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, String> parents = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private final List<UIEventBuilder.Binding> bindings;

    public StandInUiView(UICommandBuilder cmd, UIEventBuilder ev) {
        documents = List.copyOf(cmd.getDocuments().keySet());
        cmd.getDocuments().forEach(this::parse);
        bindings = List.copyOf(ev.getBindings());
        for (UIEventBuilder.Binding b : bindings) {
            String type = typeOf(b.selector(), b.type() + " binding");
            if (!BINDING_TYPES.get(b.type()).contains(type)) {
                throw new IllegalStateException(b.type() + " binding on " + b.selector() + ", a " + type);
            }
        }
        update(false, cmd);
    }

    /** Checks and applies the set commands; clear drops the current values first. */
    public void update(boolean clear, UICommandBuilder cmd) {
        for (String path : cmd.getSets().keySet()) {
            int dot = path.indexOf('.');
            String type = typeOf(dot < 0 ? path : path.substring(0, dot), "set " + path);
            Set<String> allowed = PROPERTY_TYPES.get(path.substring(dot + 1));
            if (allowed != null && !allowed.contains(type)) {
                throw new IllegalStateException("set " + path + ": a " + type + " has no such property");
            }
        }
        if (clear) {
            values.clear();
        }
        values.putAll(cmd.getSets());
    }

    public List<String> documents() {
        return documents;
    }

    /** Element type of #id, or null if the documents do not declare it. */
    public String type(String id) {
        return types.get(id);
    }

    /** False if the element or a named ancestor has Visible set to false. */
    public boolean visible(String id) {
        for (String e = id; e != null; e = parents.get(e)) {
            if (Boolean.FALSE.equals(values.get("#" + e + ".Visible"))) {
                return false;
            }
        }
        return true;
    }

    public Object value(String path) {
        return values.get(path);
    }

    /** Sets a value as the player's input does (type). */
    public void input(String id, String text) {
        values.put("#" + id + ".Value", text);
    }

    /**
     * The payloads the client sends for the bindings of this event on #id: plain keys as written,
     * "@" keys with the current value of the element property they name (left out if never set).
     */
    public List<Map<String, String>> fire(CustomUIEventBindingType type, String id) {
        List<Map<String, String>> out = new ArrayList<>();
        for (UIEventBuilder.Binding b : bindings) {
            if (b.type() != type || !b.selector().equals("#" + id)) {
                continue;
            }
            Map<String, String> payload = new LinkedHashMap<>();
            b.data().entries().forEach((k, v) -> {
                if (!k.startsWith("@")) {
                    payload.put(k, v);
                } else if (values.containsKey(v)) {
                    payload.put(k, format(values.get(v)));
                }
            });
            out.add(payload);
        }
        return out;
    }

    /** One "#Id.Prop = value" line per value set, in natural order, optionally only paths containing filter. */
    public List<String> dump(String filter) {
        List<String> lines = new ArrayList<>();
        Map<String, Object> sorted = new TreeMap<>(NATURAL);
        sorted.putAll(values);
        sorted.forEach((path, v) -> {
            if (filter == null || path.contains(filter)) {
                lines.add(path + " = " + format(v));
            }
        });
        return lines;
    }

    /** Messages show through their toString (their text); entries as [Label=value, ...]. */
    private static String format(Object v) {
        return String.valueOf(v);
    }

    private String typeOf(String selector, String use) {
        String type = selector.startsWith("#") ? types.get(selector.substring(1)) : null;
        if (type == null) {
            throw new IllegalStateException("UI element " + selector + " (" + use + ") is not in " + documents);
        }
        return type;
    }

    /** Records every `Type #Id {` with its nearest named ancestor; skips strings and comments. */
    private void parse(String path, String text) {
        List<String> stack = new ArrayList<>();
        StringBuilder head = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || text.startsWith("//", i) || text.startsWith("/*", i)) {
                String end = c == '"' ? "\"" : text.charAt(i + 1) == '/' ? "\n" : "*/";
                int at = text.indexOf(end, i + 1);
                if (at < 0) {
                    break;
                }
                i = at + end.length() - 1;
            } else if (c == '{') {
                Matcher m = HEAD.matcher(head);
                String parent = stack.isEmpty() ? null : stack.getLast();
                String id = m.find() ? m.group(2) : null;
                if (id != null) {
                    if (types.putIfAbsent(id, m.group(1)) != null) {
                        throw new IllegalStateException("UI element #" + id + " declared twice (" + path + ")");
                    }
                    parents.put(id, parent);
                }
                stack.add(id != null ? id : parent);
                head.setLength(0);
            } else if (c == '}' || c == ';') {
                if (c == '}' && !stack.isEmpty()) {
                    stack.removeLast();
                }
                head.setLength(0);
            } else {
                head.append(c);
            }
        }
    }
}
