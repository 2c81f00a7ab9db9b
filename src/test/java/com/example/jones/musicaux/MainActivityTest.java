/*
 * Drives MainActivity under Robolectric against the jukebox server that JukeboxRule starts fresh
 * for each test, checking the screen's fields, toasts and menu and the room files the server
 * keeps. A test arranges a room by writing its files through the rule, acts by filling the three
 * fields, clicking buttons or running menu items, then uses await to idle the main looper until
 * background work shows on screen or in a file. Each song path the player must load is first
 * registered with ShadowMediaPlayer. Fixed waits appear only where a test must show that something
 * did not happen.
 */
package com.example.jones.musicaux;

import static com.example.jones.musicaux.JukeboxRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit runs the rule's before and after around each test, so every test starts with an empty
     * data folder and a running server, and nothing it writes reaches the next test.
     */
    @Rule
    public JukeboxRule server = new JukeboxRule();

    /**
     * Takes the launcher screen through its full start and idles the main looper so work posted
     * during start-up runs first; only then are the fields filled, so the given values replace
     * those restored from preferences.
     */
    private static MainActivity host(String room, String dj, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        fill(activity, room, dj, password);
        return activity;
    }

    private static void fill(MainActivity activity, String room, String dj, String password) {
        ((EditText) activity.findViewById(R.id.RoomText)).setText(room);
        ((EditText) activity.findViewById(R.id.DJText)).setText(dj);
        ((EditText) activity.findViewById(R.id.PWText)).setText(password);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void menu(MainActivity activity, int id) {
        activity.topmenu.performIdentifierAction(id, 0);
    }

    /**
     * Writes the room list with the lobby and this room, then one playlist line and one path line
     * per song, with each song's DJ named dj plus its first letter: Alpha gives Alpha|djA| and
     * /music/Alpha.mp3. Each path is registered as a 60-second song so the player can load it.
     * Each call rewrites roomslist.txt, so only the last room written sits beside the lobby; with
     * no songs both playlist files are empty.
     */
    private void room(String room, String password, String... playlist) throws Exception {
        server.write("roomslist.txt", "lobby|lobby\n" + room + "|" + password + "\n");
        StringBuilder titles = new StringBuilder();
        StringBuilder paths = new StringBuilder();
        for (String song : playlist) {
            titles.append(song).append("|dj").append(song.charAt(0)).append("|\n");
            paths.append("/music/").append(song).append(".mp3\n");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/" + song + ".mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        server.write("playlist" + room + ".txt", titles.toString());
        server.write("playlistpath" + room + ".txt", paths.toString());
    }

    /**
     * Before the looper runs, the fields already hold the values of a first start: roomname,
     * djname and PWord.
     */
    @Test
    public void startsFromTheManifestWithFieldsFromPreferencesAndMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("roomname", text(activity, R.id.RoomText));
        assertEquals("djname", text(activity, R.id.DJText));
        assertEquals("PWord", text(activity, R.id.PWText));
        // The menu title is read only after the main looper has run its posted work.
        ShadowLooper.idleMainLooper();
        assertEquals("Launch", activity.topmenu.findItem(R.id.launchplaylist).getTitle().toString());
    }

    @Test
    public void hostCreatesTheRoomAndUploadsTheMusicLibrarySortedByGenre() throws Exception {
        // Lets the app's queries to the media authority reach MediaLibrary's four songs.
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        MainActivity activity = host("party", "Bob", "pw");
        activity.findViewById(R.id.hostbutton).performClick();
        // Hosting works in the background, so the test waits for the genre list file before
        // reading the others.
        await(() -> server.file("genrelistparty.txt").toFile().exists());
        assertEquals("Your Music List and Room have been created", ShadowToast.getTextOfLatestToast());
        assertEquals("lobby|lobby\nparty|pw\n", server.read("roomslist.txt"));
        // Each expected line is genre, title, artist, genre and path joined by " --" and ending in
        // CR LF; genres come in order and, within Rock, Amp & Volt comes before Stone Road,
        // although MediaLibrary lists Stone Road first.
        String songs = "Jazz --Blue Night --Ella Keys --Jazz --/music/blue night.mp3\r\n"
                + "Pop --Sunny --Kay --Pop --/music/sunny.mp3\r\n"
                + "Rock --Amp & Volt --The Pebbles --Rock --/music/amp.mp3\r\n"
                + "Rock --Stone Road --The Pebbles --Rock --/music/stone.mp3\r\n";
        assertEquals(songs, server.read("party.txt"));
        assertEquals(songs, server.read("masterparty.txt"));
        // Each genre appears once and in order, though MediaLibrary gives Rock, Jazz, Pop.
        assertEquals("Jazz|\nPop|\nRock|\n", server.read("genrelistparty.txt"));
    }

    @Test
    public void hostOfAnExistingRoomNeedsItsPasswordAndEveryField() throws Exception {
        Robolectric.setupContentProvider(MediaLibrary.class, "media");
        // The room already exists, so hosting it must upload the music list without adding a
        // second party line.
        server.write("roomslist.txt", "lobby|lobby\nparty|pw\n");
        MainActivity activity = host("party", "", "pw");
        activity.findViewById(R.id.hostbutton).performClick();
        await(() -> "DJ Name, Password and Room Name cannot be empty".equals(ShadowToast.getTextOfLatestToast()));

        fill(activity, "party", "Bob", "wrong");
        activity.findViewById(R.id.hostbutton).performClick();
        await(() -> "Password does not match PW on file for this room".equals(ShadowToast.getTextOfLatestToast()));
        // The fixed pause gives any background upload time to land, so the null check shows that
        // none was made.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(server.read("party.txt"));

        fill(activity, "party", "Bob", "pw");
        activity.findViewById(R.id.hostbutton).performClick();
        await(() -> "Your Music List has been uploaded".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> server.file("genrelistparty.txt").toFile().exists());
        assertTrue(server.read("party.txt").contains("Stone Road"));
        assertEquals("lobby|lobby\nparty|pw\n", server.read("roomslist.txt"));

        // A slow network must not hold up the tap.
        AtomicBoolean over = server.stall(2000);
        // The server answers nothing for 2 seconds, so a false flag right after the click shows
        // the click returned without waiting on the network; awaiting the flag keeps the test
        // running until the held port is released.
        activity.findViewById(R.id.hostbutton).performClick();
        assertFalse(over.get());
        await(over::get);
    }

    @Test
    public void auxOpensTheSongListForTheFieldsRoomAndDj() {
        MainActivity activity = host("party", "Bob", "pw");
        activity.findViewById(R.id.auxbutton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DatabaseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("party", started.getStringExtra("ROOM"));
        assertEquals("Bob", started.getStringExtra("DJNAME"));
    }

    @Test
    public void launchPlaysThePlaylistAndMovesOnWhenASongCompletes() throws Exception {
        room("launch", "pw", "Alpha", "Beta");
        // The skip code starts at yes; after launch the file reads no|launch while Alpha is still
        // the song playing.
        server.write("skipcodelaunch.txt", "yes|launch\n");
        MainActivity activity = host("launch", "Bob", "pw");
        menu(activity, R.id.launchplaylist);
        await(() -> text(activity, R.id.NowPlayingText).equals("Alpha"));
        assertEquals("djA", text(activity, R.id.NowDJText));
        assertEquals("Beta", text(activity, R.id.NextPlayingText));
        assertEquals("djB", text(activity, R.id.NextDJText));
        assertEquals("no|launch\n", server.read("skipcodelaunch.txt"));
        assertEquals(Uri.parse("/music/Alpha.mp3"), shadowOf(activity.mp).getSourceUri());
        assertTrue(activity.mp.isPlaying());

        // Ending the song as the player would moves on to Beta: Alpha's line leaves both playlist
        // files, and with nothing after Beta the next field reads end of list.
        shadowOf(activity.mp).invokeCompletionListener();
        await(() -> text(activity, R.id.NowPlayingText).equals("Beta"));
        assertEquals("end of list", text(activity, R.id.NextPlayingText));
        assertEquals("Beta|djB|\n", server.read("playlistlaunch.txt"));
        assertEquals("/music/Beta.mp3\n", server.read("playlistpathlaunch.txt"));
        assertTrue(activity.mp.isPlaying());

        // A song that this device cannot open is shown, and the player stays usable; as on a phone,
        // starting a player with nothing loaded reports an error.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Gone's path was never registered, so the player cannot load it; the song is still
        // announced in a toast, and the player ends up not playing.
        server.write("playlistlaunch.txt", "Beta|djB|\nGone|djG|\n");
        server.write("playlistpathlaunch.txt", "/music/Beta.mp3\n/music/gone.mp3\n");
        shadowOf(activity.mp).invokeCompletionListener();
        await(() -> "Gone\nDJ: djG".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.mp.isPlaying());
    }

    @Test
    public void launchWithoutAPlaylistAsksForHostAndWithAnEmptyOneQueuesARandomSong() throws Exception {
        MainActivity activity = host("nofile", "Bob", "pw");
        menu(activity, R.id.launchplaylist);
        await(() -> "Tap HOST, then launch playlist".equals(ShadowToast.getTextOfLatestToast()));

        // quiet has empty playlist files but a one-song music list, so the song launch queues is
        // fixed, under the DJ name bot.
        room("quiet", "pw");
        server.write("quiet.txt", "Rock --Stone & Road --The Pebbles --Rock --/music/stone.mp3\r\n");
        // room() was given no songs here, so the queued song's path is registered separately.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/stone.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        fill(activity, "quiet", "Bob", "pw");
        menu(activity, R.id.launchplaylist);
        await(() -> text(activity, R.id.NowPlayingText).equals("Stone & Road"));
        assertEquals("bot", text(activity, R.id.NowDJText));
        assertEquals("Stone & Road|bot|\n", server.read("playlistquiet.txt"));
        assertEquals("/music/stone.mp3\n", server.read("playlistpathquiet.txt"));
        assertTrue(activity.mp.isPlaying());

        // A first launch with the server out of reach also asks for HOST.
        MainActivity first = host("quiet", "Bob", "pw");
        // The server stops only after the fresh screen is open, so only its launch meets the dead
        // network; the reminder appears in the now-playing field, not in a toast.
        server.stopServer();
        menu(first, R.id.launchplaylist);
        await(() -> text(first, R.id.NowPlayingText).equals("must tap host before launch"));
    }

    @Test
    public void nextIsCarriedOutByTheHostsPollingThread() throws Exception {
        room("skipper", "pw", "Alpha", "Beta", "Gamma");
        MainActivity activity = host("skipper", "Bob", "pw");
        menu(activity, R.id.launchplaylist);
        await(() -> text(activity, R.id.NowPlayingText).equals("Alpha"));
        // Next only asks for a skip, and the polling thread carries it out, so the change is
        // awaited.
        menu(activity, R.id.next);
        await(() -> text(activity, R.id.NowPlayingText).equals("Beta"));
        // Two more polling cycles must not skip again.
        long cycles = System.currentTimeMillis() + 11000;
        // Idles the looper for eleven seconds of wall time; afterwards Beta still plays from its
        // own path, the playlist holds Beta and Gamma, and the skip code is back to no, so the
        // single request caused exactly one skip.
        await(() -> System.currentTimeMillis() > cycles);
        assertEquals("Beta", text(activity, R.id.NowPlayingText));
        assertEquals("Gamma", text(activity, R.id.NextPlayingText));
        assertEquals("Beta|djB|\nGamma|djG|\n", server.read("playlistskipper.txt"));
        assertEquals(Uri.parse("/music/Beta.mp3"), shadowOf(activity.mp).getSourceUri());
        assertEquals("no|skipper\n", server.read("skipcodeskipper.txt"));
    }

    @Test
    public void playPauseSendsTheRequestThatThePollingThreadCarriesOut() throws Exception {
        MainActivity activity = host("pauser", "Bob", "pw");
        // A phone's player reports an error, not a crash, when started with nothing to play.
        shadowOf(activity.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // No playlist has been launched for pauser yet, so play/pause only reports that in a
        // toast.
        menu(activity, R.id.playpause);
        await(() -> "The HOST has not lauched this room's playlist yet.".equals(ShadowToast.getTextOfLatestToast()));

        room("pauser", "pw", "Alpha");
        menu(activity, R.id.launchplaylist);
        await(() -> activity.mp.isPlaying());
        // The player pauses at once on the tap, while the pause code file is written later by the
        // polling thread; the menu title turns to Play.
        menu(activity, R.id.playpause);
        assertFalse(activity.mp.isPlaying());
        await(() -> "no|paused\n".equals(server.read("pausecodepauser.txt")));
        assertEquals("Play", activity.topmenu.findItem(R.id.playpause).getTitle().toString());

        // Playing again mirrors this: the player resumes at once, the file then reads no|playing,
        // and the title goes back to Pause.
        menu(activity, R.id.playpause);
        assertTrue(activity.mp.isPlaying());
        await(() -> "no|playing\n".equals(server.read("pausecodepauser.txt")));
        assertEquals("Pause", activity.topmenu.findItem(R.id.playpause).getTitle().toString());
    }

    @Test
    public void nowPlayingFollowsThePlaylistAndTheHeartLikesTheSongThatEnded() throws Exception {
        // The song name holds an ampersand, which must reach the screen and the likes file
        // unchanged.
        room("hearts", "pw", "Hot & Cold");
        MainActivity activity = host("hearts", "Bob", "pw");
        // No launch is made here: the host's polling fills the now-playing fields from the
        // playlist file alone.
        await(() -> text(activity, R.id.NowPlayingText).equals("Hot & Cold"));
        assertEquals("djH", text(activity, R.id.NowDJText));
        assertEquals("end of list", text(activity, R.id.NextPlayingText));
        ToggleButton heart = activity.findViewById(R.id.button_favorite);
        // The heart is checked while Hot & Cold is current; replacing the playlist makes Beta
        // current, and that change records the like for the song that ended, shows a toast and
        // unchecks the heart.
        heart.setChecked(true);
        server.write("playlisthearts.txt", "Beta|djB|\n");
        await(() -> text(activity, R.id.NowPlayingText).equals("Beta"));
        assertEquals("Favorite Checked", ShadowToast.getTextOfLatestToast());
        assertFalse(heart.isChecked());
        await(() -> server.read("likeshearts.txt") != null);
        assertEquals("Bob likes Hot & Cold (DJ djH)\n", server.read("likeshearts.txt"));
    }

    @Test
    public void menuOpensTheOtherScreensWithTheFieldsValues() {
        MainActivity activity = host("party", "Bob", "pw");
        // Each row holds a menu item, the screen it must start, and an extra name with its
        // expected value, or nulls when only ROOM is checked.
        Object[][] screens = {
                {R.id.playlist, PlaylistActivity.class, null, null},
                {R.id.help, Help.class, null, null},
                {R.id.settingspage, ChoosegenreActivity.class, "PWORD", "pw"},
                {R.id.favoritespage, FavoritesActivity.class, "DJNAME", "Bob"},
                {R.id.likespage, FavDJsActivity.class, "DJNAME", "Bob"}};
        for (Object[] screen : screens) {
            menu(activity, (Integer) screen[0]);
            // Each started intent is taken off Robolectric's queue, so every pass sees the intent
            // its own menu item started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
            assertEquals("party", started.getStringExtra("ROOM"));
            if (screen[2] != null) {
                assertEquals(screen[3], started.getStringExtra((String) screen[2]));
            }
        }
    }

    @Test
    public void stopSavesTheFieldsForTheNextStartAndDestroyEndsThePolling() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        fill(controller.get(), "party", "Bob", "pw");
        // Fields filled after setup are saved when pause and stop follow, and a second screen
        // opened in the same test starts with them.
        controller.pause().stop();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("party", text(next, R.id.RoomText));
        assertEquals("Bob", text(next, R.id.DJText));
        assertEquals("pw", text(next, R.id.PWText));

        // After destroy the activity's polling thread must end; join waits up to 20 seconds before
        // the check.
        controller.destroy();
        controller.get().thread.join(20000);
        assertFalse(controller.get().thread.isAlive());
    }
}
