/*
 * Drives the room's other screens (song list, favourites, playlist, likes, genre choice and help)
 * against the jukebox server that JukeboxRule starts for each test. Each test writes the room's
 * files, opens a screen with its extras through open, reads or taps its list once the adapter is
 * bound, and checks toasts and the files the screen writes back. The song list and favourites read
 * the SONGS music list, so row positions in the tests follow its genre order.
 */
package com.example.jones.musicaux;

import static com.example.jones.musicaux.JukeboxRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class RoomScreensTest {
    /**
     * Three songs in the music list format, genre first and repeated, lines ending in CR LF; Blue
     * Night's path keeps a plus sign, which must reach the playlist path file unchanged.
     */
    private static final String SONGS = "Jazz --Blue Night --Ella Keys --Jazz --/music/blue+night.mp3\r\n"
            + "Rock --Amp & Volt --The Pebbles --Rock --/music/amp.mp3\r\n"
            + "Rock --Stone Road --The Pebbles --Rock --/music/stone.mp3\r\n";

    @Rule
    public JukeboxRule server = new JukeboxRule();

    /**
     * Extras come in name and value pairs, so an odd count runs past the array; the screen is
     * built with that intent and taken through setup.
     */
    private static <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the screen's list to be bound, then returns its rows. */
    private static List<String> rows(Activity activity, int listId) throws InterruptedException {
        ListView list = activity.findViewById(listId);
        // await idles the looper until an adapter is set and fails after 30 seconds; each item is
        // then turned into text with String.valueOf.
        await(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    /**
     * Measures and lays out the list at 480 by 800 so it has child views; children count from the
     * first visible row, so a row off screen gives null.
     */
    private static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    private static void menu(DatabaseActivity activity, int id) {
        // Idles the looper first, so work posted while the screen opened has run before the menu
        // item is performed.
        ShadowLooper.idleMainLooper();
        activity.topmenu.performIdentifierAction(id, 0);
    }

    /**
     * Writes party.txt, opens the song list for room party and DJ Bob, and waits until its rows
     * are bound.
     */
    private DatabaseActivity songList() throws Exception {
        server.write("party.txt", SONGS);
        DatabaseActivity activity = open(DatabaseActivity.class, "ROOM", "party", "DJNAME", "Bob");
        rows(activity, R.id.songdatabaseView);
        return activity;
    }

    @Test
    public void songListSortsAndFilters() throws Exception {
        DatabaseActivity activity = songList();
        assertEquals("There are 3 songs", ShadowToast.getTextOfLatestToast());
        // By default rows read genre, title, artist, in genre order.
        assertEquals(Arrays.asList("Jazz -- Blue Night -- Ella Keys", "Rock -- Amp & Volt -- The Pebbles", "Rock -- Stone Road -- The Pebbles"),
                rows(activity, R.id.songdatabaseView));

        // Sorting by title changes both the order and the row layout to title, artist, genre; the
        // await holds until the new first row is Amp & Volt.
        menu(activity, R.id.title);
        await(() -> ((ListView) activity.findViewById(R.id.songdatabaseView)).getAdapter().getItem(0).equals("Amp & Volt -- The Pebbles -- Rock"));
        assertEquals(Arrays.asList("Amp & Volt -- The Pebbles -- Rock", "Blue Night -- Ella Keys -- Jazz", "Stone Road -- The Pebbles -- Rock"),
                rows(activity, R.id.songdatabaseView));
        menu(activity, R.id.artist);
        await(() -> ((ListView) activity.findViewById(R.id.songdatabaseView)).getAdapter().getItem(0).equals("Ella Keys -- Blue Night -- Jazz"));

        // The search box is the first child of the searchBar group.
        EditText search = (EditText) ((ViewGroup) activity.findViewById(R.id.searchBar)).getChildAt(0);
        // The filter ignores case: PEBBLES finds The Pebbles' two songs, still in the artist-first
        // layout, and clearing the text brings back all three.
        search.setText("PEBBLES");
        assertEquals(Arrays.asList("The Pebbles -- Amp & Volt -- Rock", "The Pebbles -- Stone Road -- Rock"), rows(activity, R.id.songdatabaseView));
        search.setText("");
        assertEquals(3, rows(activity, R.id.songdatabaseView).size());
    }

    @Test
    public void songListTapQueuesTheSongAndTellsWhenItIsQueuedAlready() throws Exception {
        DatabaseActivity activity = songList();
        ListView list = activity.findViewById(R.id.songdatabaseView);
        // Row 1 in genre order is Amp & Volt; with no playlist file yet, the tap writes it as the
        // only line.
        tap(list, 1);
        await(() -> "Amp & Volt added.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Amp & Volt|Bob|\n", server.read("playlistparty.txt"));
        assertEquals("/music/amp.mp3\n", server.read("playlistpathparty.txt"));

        // Stone Road is now second in the playlist under Cy, so tapping it warns that it is 2
        // songs away, yet Bob's entry is still appended.
        server.write("playlistparty.txt", "Blue Night|Ann|\nStone Road|Cy|\n");
        tap(list, 2);
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("DJ "));
        assertEquals("DJ Cy already selected Stone Road. It is 2 songs away.", ShadowToast.getTextOfLatestToast());
        await(() -> server.read("playlistparty.txt").endsWith("Stone Road|Bob|\n"));

        server.stopServer();
        tap(list, 0);
        await(() -> "Blue Night could not be added.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void longPressMarksAFavouriteThatTheFavouritesScreenListsAndQueues() throws Exception {
        DatabaseActivity activity = songList();
        ListView list = activity.findViewById(R.id.songdatabaseView);
        // Calls the long-press listener directly on row 0, Blue Night; the likes line gives none
        // as its DJ.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        assertEquals("Blue Night added to your favorites", ShadowToast.getTextOfLatestToast());
        await(() -> server.read("likesparty.txt") != null);
        assertEquals("Bob likes Blue Night (DJ none)\n", server.read("likesparty.txt"));

        menu(activity, R.id.favoritespage);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The favourites screen is built from the intent the menu started, so it gets the song
        // list's ROOM and DJNAME.
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, started).setup().get();
        assertEquals(Arrays.asList("Jazz -- Blue Night -- Ella Keys"), rows(favorites, R.id.songdatabaseView));
        assertEquals("There are 1 songs", ShadowToast.getTextOfLatestToast());
        tap(favorites.findViewById(R.id.songdatabaseView), 0);
        await(() -> "Blue Night added.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("/music/blue+night.mp3\n", server.read("playlistpathparty.txt"));

        // Favourites belong to a DJ name: Ann, in the same room, sees none and a count of 0.
        FavoritesActivity nobody = open(FavoritesActivity.class, "ROOM", "party", "DJNAME", "Ann");
        assertTrue(rows(nobody, R.id.songdatabaseView).isEmpty());
        assertEquals("There are 0 songs", ShadowToast.getTextOfLatestToast());

        // The favourites screen also reports a failed add when the server is down.
        server.stopServer();
        tap(favorites.findViewById(R.id.songdatabaseView), 0);
        await(() -> "Blue Night could not be added.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void songListMenuOpensTheOtherScreensWithTheExtras() throws Exception {
        DatabaseActivity activity = songList();
        Object[][] screens = {{R.id.playlist, PlaylistActivity.class}, {R.id.mainpage, MainActivity.class},
                {R.id.favoritespage, FavoritesActivity.class}, {R.id.likespage, FavDJsActivity.class}};
        for (Object[] screen : screens) {
            menu(activity, (Integer) screen[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
            assertEquals("party", started.getStringExtra("ROOM"));
            // Only the favourites and likes screens are checked for DJNAME.
            if (screen[1] == FavoritesActivity.class || screen[1] == FavDJsActivity.class) {
                assertEquals("Bob", started.getStringExtra("DJNAME"));
            }
        }
    }

    @Test
    public void listScreensShowTheRoomsFilesOrSayTheyAreEmpty() throws Exception {
        // Likes, playlist and genre list files are shown line by line as written, | separators
        // included; help's first row is fixed text.
        server.write("likesparty.txt", "Bob likes Blue Night (DJ Ann)\n");
        server.write("playlistparty.txt", "Blue Night|Ann|\nStone Road|Cy|\n");
        server.write("genrelistparty.txt", "Jazz|\nRock|\n");
        assertEquals(Arrays.asList("Bob likes Blue Night (DJ Ann)"), rows(open(FavDJsActivity.class, "ROOM", "party"), R.id.likesView));
        assertEquals(Arrays.asList("Blue Night|Ann|", "Stone Road|Cy|"), rows(open(PlaylistActivity.class, "ROOM", "party"), R.id.playlistView));
        assertEquals(Arrays.asList("Jazz|", "Rock|"), rows(open(SettingsActivity.class, "ROOM", "party"), R.id.playlistView));
        assertTrue(rows(open(Help.class, "ROOM", "party"), R.id.playlistView).get(0).startsWith("Musicaux help"));

        // Empty likes and playlist files give a single placeholder row instead of an empty list.
        server.write("likesquiet.txt", "");
        server.write("playlistquiet.txt", "");
        assertEquals(Arrays.asList("No Likes Entered In The Room"), rows(open(FavDJsActivity.class, "ROOM", "quiet"), R.id.likesView));
        assertEquals(Arrays.asList("No Songs Entered"), rows(open(PlaylistActivity.class, "ROOM", "quiet"), R.id.playlistView));
    }

    @Test
    public void hostChoosesTheGenresThatGuestsSee() throws Exception {
        // The room name R&B holds an ampersand, so every file name the screens use must carry it
        // unchanged.
        server.write("roomslist.txt", "lobby|lobby\nR&B|pw\n");
        server.write("masterR&B.txt", SONGS + "Pop --Sunny --Kay --Pop --/music/sunny.mp3\r\n");
        server.write("genrelistR&B.txt", "Jazz|\nPop|\nRock|\n");
        server.write("genreschosenR&B.txt", "Jazz|\nPop|\nRock|\n");
        ChoosegenreActivity activity = open(ChoosegenreActivity.class, "ROOM", "R&B", "PWORD", "pw");
        assertEquals(Arrays.asList("Jazz", "Pop", "Rock"), rows(activity, R.id.checkable_list));
        ListView list = activity.findViewById(R.id.checkable_list);
        // Genres listed in genreschosen start checked; tapping Pop, row 1, unchecks it.
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1) && list.isItemChecked(2));
        tap(list, 1);
        assertFalse(list.isItemChecked(1));
        ((ViewGroup) list.getParent()).getChildAt(1).performClick();
        // Clicking the view after the list in its parent saves the choice: the toast lists the
        // kept genres, and the chosen file loses Pop.
        assertEquals("You have selected \n-Jazz\n-Rock\n", ShadowToast.getTextOfLatestToast());
        await(() -> "Jazz|\nRock|\n".equals(server.read("genreschosenR&B.txt")));

        // A guest's song list for R&B then leaves out Sunny, the only Pop song in masterR&B.txt.
        DatabaseActivity songs = open(DatabaseActivity.class, "ROOM", "R&B", "DJNAME", "Bob");
        assertEquals(Arrays.asList("Jazz -- Blue Night -- Ella Keys", "Rock -- Amp & Volt -- The Pebbles", "Rock -- Stone Road -- The Pebbles"),
                rows(songs, R.id.songdatabaseView));
    }

    @Test
    public void onlyTheHostsPasswordOpensTheGenres() throws Exception {
        server.write("roomslist.txt", "lobby|lobby\nparty|pw\n");
        server.write("genrelistparty.txt", "Jazz|\nRock|\n");
        // A wrong password is refused as soon as the screen opens, and clicking the view after the
        // list repeats the refusal.
        ChoosegenreActivity activity = open(ChoosegenreActivity.class, "ROOM", "party", "PWORD", "guess");
        String refused = "Only HOST can change available genres. Password does not match PW on file for this room";
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        ListView list = activity.findViewById(R.id.checkable_list);
        ((ViewGroup) list.getParent()).getChildAt(1).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // The pause lets any late work land, so a missing adapter and a missing chosen file show
        // that nothing was loaded or saved.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(list.getAdapter());
        assertNull(server.read("genreschosenparty.txt"));

        // A slow network must not hold up the screen's opening.
        AtomicBoolean over = server.stall(2000);
        // The held port answers nothing for 2 seconds, so a false flag once open returns shows the
        // screen did not wait on the network; awaiting the flag keeps the test running until the
        // port is freed.
        open(ChoosegenreActivity.class, "ROOM", "party", "PWORD", "pw");
        assertFalse(over.get());
        await(over::get);
    }
}
