package com.renmeren.roseapplemusic.host;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renmeren.rosequeue.IQueueCallback;
import com.renmeren.rosequeue.IQueueService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stands in for the device's queue service (com.renmeren.rosequeue/.service.QueueService): one play queue
 * filled from the data files apps leave in the shared ROSE_WARE folder, that tells the app of a track's
 * play type which track to play. Callbacks come on the main looper, as binder calls would come in order.
 */
public class DeviceQueueService extends IQueueService.Stub {
    public static final int SHUFFLE_NONE = 0, SHUFFLE_NORMAL = 1;
    public static final int REPEAT_NONE = 0, REPEAT_CURRENT = 1, REPEAT_ALL = 2;
    /** Queue types of setOpenPlaylist: replace the queue, append, play now, play next. */
    public static final int CLEAN_ADD = 12, LAST_ADD = 13, DIRECT_ADD = 15, NEXT_ADD = 16;

    /** One queued track: the app's play type and the track as that app wrote it (JSON). */
    public static final class Entry {
        public final String playType;
        public final String track;

        Entry(String playType, String track) {
            this.playType = playType;
            this.track = track;
        }
    }

    /** What an app reported through onError. */
    public static final class Failure {
        public final String playType;
        public final int type;

        Failure(String playType, int type) {
            this.playType = playType;
            this.type = type;
        }
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random random = new Random(7);
    private final Map<String, IQueueCallback> callbacks = new HashMap<>();
    private final List<Entry> queue = new ArrayList<>();
    private int current = -1;
    private int shuffle = SHUFFLE_NONE;
    private int repeat = REPEAT_ALL;

    private final List<Failure> errors = new ArrayList<>();
    private final List<String> playStarts = new ArrayList<>();
    private final List<String> recommendations = new ArrayList<>();
    private int completions;

    public DeviceQueueService(Context context) {
        this.context = context;
    }

    static File dataFile(String key) {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ROSE_WARE", key + ".json");
    }

    /** Reads and removes an app's data file; null when it is missing. */
    private static String takeDataFile(String key) {
        if (key == null) return null;
        File file = dataFile(key);
        if (!file.exists()) return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    @Override
    public synchronized void registerCallback(IQueueCallback callback, String playType) {
        callbacks.put(playType, callback);
    }

    @Override
    public synchronized void setOpenPlaylist(String playType, String dataKey, String playlistId, int position,
                                             int queueType, int shuffleMode) {
        String json = takeDataFile(dataKey);
        if (json == null) return;
        List<Entry> tracks = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) tracks.add(new Entry(playType, e.toString()));
        if (tracks.isEmpty()) return;
        if (shuffleMode == SHUFFLE_NONE || shuffleMode == SHUFFLE_NORMAL) shuffle = shuffleMode;
        int start = shuffleMode == SHUFFLE_NORMAL ? random.nextInt(tracks.size())
                : Math.max(0, Math.min(position, tracks.size() - 1));
        boolean wasEmpty = current < 0;
        switch (queueType) {
            case CLEAN_ADD:
                queue.clear();
                queue.addAll(tracks);
                current = start;
                play();
                break;
            case LAST_ADD:
                queue.addAll(tracks);
                if (wasEmpty) {
                    current = queue.size() - tracks.size() + start;
                    play();
                }
                break;
            case NEXT_ADD:
                queue.addAll(current + 1, tracks);
                if (wasEmpty) {
                    current = start;
                    play();
                }
                break;
            default: // DIRECT_ADD and any other: play now
                queue.addAll(current + 1, tracks);
                current = current + 1 + start;
                play();
                break;
        }
    }

    @Override
    public synchronized int getShuffle() {
        return shuffle;
    }

    @Override
    public synchronized int getRepeat() {
        return repeat;
    }

    /** mode -1 toggles. */
    @Override
    public synchronized void setShuffle(String playType, int mode) {
        shuffle = mode < 0 ? (shuffle == SHUFFLE_NONE ? SHUFFLE_NORMAL : SHUFFLE_NONE) : mode;
        broadcast("queue.shuffle.change");
    }

    /** mode -1 steps none, current, all. */
    @Override
    public synchronized void setRepeat(String playType, int mode) {
        repeat = mode < 0 ? (repeat + 1) % 3 : mode;
        broadcast("queue.cycle.change");
    }

    @Override
    public synchronized void onCompletion(String playType) {
        completions++;
        if (repeat == REPEAT_CURRENT) play();
        else advance();
    }

    @Override
    public synchronized void onError(String playType, int errorType) {
        errors.add(new Failure(playType, errorType));
    }

    @Override
    public synchronized void onPlayStart(String playType) {
        Entry entry = currentEntry();
        if (entry == null) return;
        playStarts.add(entry.track);
        // The last track asks its app for tracks to go on with.
        if (current == queue.size() - 1 && repeat == REPEAT_NONE) {
            IQueueCallback cb = callbacks.get(entry.playType);
            if (cb != null) main.post(() -> {
                try {
                    cb.setRecommandSource(entry.playType, entry.track);
                } catch (RemoteException ignored) {
                }
            });
        }
    }

    @Override
    public synchronized void onPrevPlay() {
        if (queue.isEmpty()) return;
        if (current > 0) current--;
        else if (repeat == REPEAT_ALL) current = queue.size() - 1;
        play();
    }

    @Override
    public synchronized void onNextPlay(int nextMode) {
        advance();
    }

    @Override
    public synchronized void setRecommand(String playType, String dataKey) {
        recommendations.add(takeDataFile(dataKey));
    }

    private void advance() {
        if (queue.isEmpty()) return;
        if (shuffle == SHUFFLE_NORMAL && queue.size() > 1) {
            int next = random.nextInt(queue.size() - 1);
            current = next >= current ? next + 1 : next;
        } else if (current + 1 < queue.size()) {
            current++;
        } else if (repeat == REPEAT_ALL) {
            current = 0;
        } else {
            Entry last = currentEntry();
            IQueueCallback cb = last == null ? null : callbacks.get(last.playType);
            if (cb != null) main.post(() -> {
                try {
                    cb.onQueueCompletion(last.playType);
                } catch (RemoteException ignored) {
                }
            });
            broadcast("com.renmeren.common.ACTION_ROSE_QUEUE_LAST_SONG_PLAY_STOP");
            return;
        }
        play();
    }

    /** Hands the current track to the app of its play type. */
    private void play() {
        Entry entry = currentEntry();
        if (entry == null) return;
        IQueueCallback cb = callbacks.get(entry.playType);
        if (cb == null) return;
        main.post(() -> {
            try {
                cb.setQueueSingleSource(entry.track);
            } catch (RemoteException ignored) {
            }
        });
    }

    private void broadcast(String action) {
        main.post(() -> context.sendBroadcast(new Intent(action)));
    }

    private Entry currentEntry() {
        return current >= 0 && current < queue.size() ? queue.get(current) : null;
    }

    // Read access for tests.

    public synchronized List<Entry> queue() {
        return new ArrayList<>(queue);
    }

    /** The track JSON handed to the app last, or null. */
    public synchronized String currentTrack() {
        Entry entry = currentEntry();
        return entry == null ? null : entry.track;
    }

    public synchronized List<Failure> errors() {
        return new ArrayList<>(errors);
    }

    /** Track JSON of each onPlayStart. */
    public synchronized List<String> playStarts() {
        return new ArrayList<>(playStarts);
    }

    /** Content of each setRecommand data file (null when the app sent no file). */
    public synchronized List<String> recommendations() {
        return new ArrayList<>(recommendations);
    }

    public synchronized int completions() {
        return completions;
    }
}
