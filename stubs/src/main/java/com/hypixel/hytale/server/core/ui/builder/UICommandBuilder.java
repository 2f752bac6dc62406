// Stand-in of the Hytale server API (not the real server): collects the documents to append and the
// element values to set. append() loads Common/UI/Custom/<path> through the caller's class loader
// (the plugin's asset pack) and fails if it is missing.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UICommandBuilder {

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final Map<String, String> documents = new LinkedHashMap<>();
    private final Map<String, Object> sets = new LinkedHashMap<>();

    public void append(String uiDocumentPath) {
        String resource = "Common/UI/Custom/" + uiDocumentPath;
        try (InputStream in = WALKER.getCallerClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("UI document not found: " + resource);
            }
            documents.put(uiDocumentPath, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void set(String path, boolean value) {
        sets.put(path, value);
    }

    public void set(String path, String value) {
        sets.put(path, value);
    }

    public void set(String path, float value) {
        sets.put(path, value);
    }

    public void set(String path, Message value) {
        sets.put(path, value);
    }

    public void set(String path, List<DropdownEntryInfo> entries) {
        sets.put(path, List.copyOf(entries));
    }

    /** Stand-in accessor: appended documents, path to text. */
    public Map<String, String> getDocuments() {
        return documents;
    }

    /** Stand-in accessor: "#Id.Property" to the last value set. */
    public Map<String, Object> getSets() {
        return sets;
    }
}
