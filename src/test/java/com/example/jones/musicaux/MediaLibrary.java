/*
 * Serves a fixed music library to content queries, with rows in array order, since only the URI
 * and projection are read.
 */
package com.example.jones.musicaux;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;

/** The device's music library for the tests: three genres and four songs, answering displayList's queries. */
public class MediaLibrary extends ContentProvider {
    static final String[][] GENRES = {{"1", "Rock"}, {"2", "Jazz"}, {"3", "Pop"}};
    /**
     * Each song is title, artist, path and the id of its genre in GENRES.
     */
    static final String[][] SONGS = {
            {"Stone Road", "The Pebbles", "/music/stone.mp3", "1"},
            {"Blue Night", "Ella Keys", "/music/blue night.mp3", "2"},
            {"Amp & Volt", "The Pebbles", "/music/amp.mp3", "1"},
            {"Sunny", "Kay", "/music/sunny.mp3", "3"}};

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // MatrixCursor rejects a row whose length differs from the projection's column count, so
        // genre queries must ask for one column and song queries for four.
        MatrixCursor cursor = new MatrixCursor(projection);
        List<String> path = uri.getPathSegments();
        if (path.get(path.size() - 1).equals("genres")) {
            for (String[] genre : GENRES) {
                // A projection naming name gets the genre names; any other single column gets the
                // ids.
                cursor.addRow(new Object[] {projection[0].equals("name") ? genre[1] : genre[0]});
            }
        } else {
            // A path ending in members filters by the segment before it: .../genres/1/members
            // gives Stone Road and Amp & Volt; other paths give all four songs.
            String genre = path.get(path.size() - 1).equals("members") ? path.get(path.size() - 2) : null;
            for (String[] song : SONGS) {
                if (genre == null || genre.equals(song[3])) {
                    cursor.addRow(song);
                }
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
