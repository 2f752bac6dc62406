package io.github.eldarex.twitchtale.user;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Loads and saves one JSON file per player, {@code <baseDir>/<uuid>.json}, and keeps the loaded
 * {@link UserData} as the live instance every caller shares. The {@code enabled} flag is only
 * ever written back as read: granting access is left to an admin editing the file.
 */
public final class UserDataManager {
    /** Delay before a scheduled save runs; later requests in that window replace its task. */
    private static final long SAVE_DELAY_MS = 1000;

    private final Path baseDir;
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(UserData.class, new UserDataAdapter())
            .registerTypeAdapter(EventAction.class, new EventActionAdapter())
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();
    private final Map<UUID, UserData> loaded = new HashMap<>();
    private final Map<UUID, Runnable> pending = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Twitchtale-UserData-Save");
        t.setDaemon(true);
        return t;
    });

    public UserDataManager(Path baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * The live instance, read from disk on first access; null when the player has no file.
     *
     * @throws JsonParseException when the file is not valid user data
     */
    public synchronized UserData get(UUID uuid) throws IOException {
        UserData data = loaded.get(uuid);
        Path file = file(uuid);
        if (data == null && Files.exists(file)) {
            data = gson.fromJson(Files.readString(file), UserData.class);
            if (data == null) throw new JsonParseException("empty file");
            loaded.put(uuid, data);
        }
        return data;
    }

    /**
     * Called on join: re-reads the file (so an admin's edits take effect), updates the display
     * name, or creates the defaults for a new player, and saves. A malformed file is left as it
     * is for {@link #loadValidated} to report.
     */
    public synchronized void createOrUpdate(UUID uuid, String displayName) throws IOException {
        loaded.remove(uuid);
        UserData data;
        try {
            data = get(uuid);
        } catch (JsonParseException e) {
            return;
        }
        if (data == null) {
            data = new UserData(uuid, displayName);
            loaded.put(uuid, data);
        } else {
            data.displayName = displayName;
        }
        save(data);
    }

    /**
     * Validates the live instance, writing the normalized data back when the validator changed
     * it. A file that cannot be parsed gives a result with null data and the parse error.
     */
    public synchronized UserDataValidator.Result loadValidated(UUID uuid) throws IOException {
        UserData data;
        try {
            data = get(uuid);
        } catch (JsonParseException e) {
            UserDataValidator.Result failed = UserDataValidator.validateAndNormalize(null);
            failed.errors().add(file(uuid) + ": " + e.getMessage());
            return failed;
        }
        UserDataValidator.Result result = UserDataValidator.validateAndNormalize(data);
        if (result.changed()) save(data);
        return result;
    }

    /** Writes the data to its player's file, through a temporary file and a rename. */
    public synchronized void save(UserData data) throws IOException {
        Path file = file(data.uuid);
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, gson.toJson(data, UserData.class));
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Same as {@link #save}; the name the scheduled goal-state task uses. */
    public void saveNow(UserData data) throws IOException {
        save(data);
    }

    /**
     * Runs the task once after a short delay. A newer task for the same player replaces one not
     * yet run, so a burst of requests gives a single save.
     */
    public void scheduleSave(UUID uuid, Runnable task) {
        if (pending.put(uuid, task) == null)
            scheduler.schedule(() -> flushPending(uuid), SAVE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** Runs the player's pending task now, on the calling thread, if there is one. */
    public void flushPending(UUID uuid) {
        Runnable task = pending.remove(uuid);
        if (task != null) task.run();
    }

    public synchronized void updateSettings(UUID uuid, String source, String socket) throws IOException {
        UserData data = get(uuid);
        if (data == null) return;
        data.source = source;
        data.socket = socket;
        save(data);
    }

    /**
     * Moves fromBucket/oldId to toBucket/newId (the action's id becomes newId), sets min and max
     * when given, and saves. Nothing happens when the player or the action does not exist.
     */
    public synchronized void updateEventAction(UUID playerId, String fromBucket, String toBucket, String oldId,
                                               String newId, Integer min, Integer max) throws IOException {
        UserData data = get(playerId);
        Map<String, EventAction> from = data == null ? null : data.eventActions.get(fromBucket);
        EventAction action = from == null ? null : from.remove(oldId);
        if (action == null) return;
        action.id = newId;
        if (min != null) action.minAmount = min;
        if (max != null) action.maxAmount = max;
        data.getOrCreateActions(toBucket).put(newId, action);
        save(data);
    }

    /** Runs every pending task, then stops the scheduler. */
    public void close() {
        for (UUID uuid : List.copyOf(pending.keySet())) flushPending(uuid);
        scheduler.shutdownNow();
    }

    private Path file(UUID uuid) {
        return baseDir.resolve(uuid + ".json");
    }
}
