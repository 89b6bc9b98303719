/*
 * Holds an album's fields and tracks, plus two helpers that fill one. PlaylistExpander adds tracks
 * from parallel arrays and copies itself out with build. PlaylistLoader writes and reads a private
 * app file in one fixed field order. Each helper keeps a volatile state that another thread may
 * set to cancelled; it is checked between tracks, so a cancel takes effect at the next track
 * rather than at once.
 */
package com.nordeto.tygamusicofalbum;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its fields and its tracks.
 */
public class Playlist {
    /**
     * Must equal the length of albumFields and the indexes used by setAlbumFields, or load reads
     * the file out of step.
     */
    private static final int FIELD_COUNT = 10;

    public String id;
    public String title;
    public String artwork;
    public String description;
    public String album;
    public String artist;
    public String author;
    public String genre;
    public String category;
    public String folder;
    public int sortOrder;
    public int flags;
    public List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * This order is the on-disk order that save writes and load reads back.
     */
    private String[] albumFields() {
        return new String[] {id, title, artwork, description, album, artist, author, genre, category, folder};
    }

    private void setAlbumFields(String[] fields) {
        id = fields[0];
        title = fields[1];
        artwork = fields[2];
        description = fields[3];
        album = fields[4];
        artist = fields[5];
        author = fields[6];
        genre = fields[7];
        category = fields[8];
        folder = fields[9];
    }

    /**
     * Builds a new playlist with the given fields and one track per entry of the resource arrays.
     */
    public static class PlaylistExpander extends Playlist {
        private enum Step { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that a cancel from another thread is seen by the loop in addTracks.
         */
        private volatile Step step = Step.PENDING;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Adds one AudioItem per file, taking the same index from titles, descriptions and
         * trackTypes, which must be at least as long as files. With three files and a cancel
         * arriving while the second is added, the check before the third stops the loop, leaving
         * two tracks and step CANCELLED.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (step == Step.CANCELLED) {
                return this;
            }
            step = Step.RUNNING;
            for (int i = 0; i < files.length; i++) {
                // checked between tracks, so a cancel from another thread stops the expansion
                if (step == Step.CANCELLED) {
                    return this;
                }
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            step = Step.DONE;
            return this;
        }

        /**
         * Returns a plain Playlist with the same fields, sortOrder and flags, and a new track list
         * that holds the same AudioItem objects. After a cancel it holds whatever tracks were
         * added so far.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, title);
            // The cast lets this nested subclass call Playlist's private albumFields, which a
            // subclass does not inherit.
            playlist.setAlbumFields(((Playlist) this).albumFields());
            playlist.sortOrder = sortOrder;
            playlist.flags = flags;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            step = Step.CANCELLED;
        }

        public boolean isCancelled() {
            return step == Step.CANCELLED;
        }

        public boolean isPending() {
            return step == Step.PENDING;
        }

        public boolean isRunning() {
            return step == Step.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files dir. Setting state to CANCELLED from
     * another thread stops a load or save between tracks.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Other threads cancel by assigning CANCELLED here, and load and save poll it once per
         * track.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a long timestamp, ten optional strings, sortOrder, flags and a track count, then
         * five optional strings per track. The playlist is built locally and assigned, together
         * with timestamp and DONE, only after the last track. A cancel, or an IOException such as
         * a missing or truncated file, therefore leaves the previous playlist in place.
         */
        public void load(Context context, String name) throws IOException {
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                long savedAt = in.readLong();
                String[] fields = new String[FIELD_COUNT];
                for (int i = 0; i < FIELD_COUNT; i++) {
                    fields[i] = readString(in);
                }
                Playlist read = new Playlist(fields[0], fields[1]);
                read.setAlbumFields(fields);
                read.sortOrder = in.readInt();
                read.flags = in.readInt();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    // Arguments are evaluated left to right, so the four reads take title,
                    // description, file and type in the order save wrote them.
                    AudioItem item = new AudioItem(readString(in), readString(in), readString(in), readString(in));
                    item.path = readString(in);
                    read.tracks.add(item);
                }
                timestamp = savedAt;
                playlist = read;
                state = LoadState.DONE;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * When a cancel is seen between tracks, writing stops and the stream still closes. The
         * file is then deleted and an InterruptedIOException is thrown, leaving state CANCELLED
         * and timestamp unchanged. Other IOExceptions set FAILED and are rethrown.
         */
        public void save(Context context, String name) throws IOException {
            state = LoadState.SAVING;
            long now = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
                out.writeLong(now);
                for (String field : playlist.albumFields()) {
                    writeString(out, field);
                }
                out.writeInt(playlist.sortOrder);
                out.writeInt(playlist.flags);
                // The full count precedes the tracks, so a list cut short by a cancel would make
                // load hit end of file.
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    if (state == LoadState.CANCELLED) {
                        break;
                    }
                    writeString(out, item.title);
                    writeString(out, item.description);
                    writeString(out, item.file);
                    writeString(out, item.type);
                    writeString(out, item.path);
                }
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            if (state == LoadState.CANCELLED) {
                // a partly written file is not left behind
                context.deleteFile(name);
                throw new InterruptedIOException("Saving " + name + " was cancelled");
            }
            timestamp = now;
            state = LoadState.DONE;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        /**
         * A presence flag, followed by modified UTF-8 when it is true, lets null fields survive a
         * save and load.
         */
        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        /**
         * writeUTF rejects values over 65535 encoded bytes with UTFDataFormatException, which save
         * reports as FAILED.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }
    }
}
