/*
 * Shows a room's song catalogue from the server in a searchable list and lets the DJ queue or
 * favorite songs from it. The room and DJ names come from the launching intent's ROOM and DJNAME
 * extras; the tasks use them and the menu passes them on to other screens. A displayPlaylist task
 * downloads and sorts the catalogue, then builds the list, the search filter and the click
 * handlers. A tap runs addSong, which checks the room's playlist file and then submits the pick,
 * and a long press runs addFavorite. Menu items rerun displayPlaylist with another sort key or
 * open other activities.
 */
package com.example.jones.musicaux;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mancj.materialsearchbar.MaterialSearchBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

public class DatabaseActivity extends AppCompatActivity{
    /**
     * Passed to String.split, so it is read as a regular expression; it also joins the rebuilt
     * catalogue lines so they split back into fields at the same indices.
     */
    String separator = " --";
    /**
     * Outcome flag shared between addSong's background and UI halves: "yes" for a match, "failed"
     * when the pick could not be sent, and any other value is reported as added.
     */
    String songalreadyonlist = "no";
    String songchosen = "none";
    /**
     * 1-based playlist position of the last matching line, shown only when songalreadyonlist is
     * "yes".
     */
    int chosensonglocation = 1;
    /**
     * DJ name from the playlist file; set from the first line before any match is checked, then
     * overwritten by each later match.
     */
    String alreadychosendj = "none";
    /**
     * Copied from the intent by displayPlaylist and sent with the long-press favorite request.
     */
    String djfavname = "none";
    String roomfavname = "none";
    Menu topmenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The task starts before the layout is set; onPostExecute, which looks up the list and
        // search bar, runs on the main thread only after onCreate has returned.
        displayPlaylist displaysongs = new displayPlaylist();
        displaysongs.execute("genre");




        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept on the activity; the four items below are hidden on this screen.
        topmenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem playpause = menu.findItem(R.id.playpause);
        playpause.setVisible(false);

        MenuItem launchplaylist = menu.findItem(R.id.launchplaylist);
        launchplaylist.setVisible(false);

        MenuItem nextsong = menu.findItem(R.id.next);
        nextsong.setVisible(false);

        MenuItem settingspage = menu.findItem(R.id.settingspage);
        settingspage.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.playlist) {
            // Each navigation branch forwards ROOM from this activity's intent; the favorites and
            // likes branches also forward DJNAME.
            Intent myIntent = new Intent(DatabaseActivity.this, PlaylistActivity.class);
            Bundle extras = getIntent().getExtras();
            String roomname = extras.getString("ROOM");
            myIntent.putExtra("ROOM", roomname);
            startActivity(myIntent);
            return true;
        }
        else if (id == R.id.mainpage) {
            Intent myIntent = new Intent(DatabaseActivity.this, MainActivity.class);
            Bundle extras = getIntent().getExtras();
            String roomname = extras.getString("ROOM");
            myIntent.putExtra("ROOM", roomname);
            startActivity(myIntent);
            return true;
        }
        else if (id == R.id.artist) {
            // Each sort choice starts a fresh task with new lists, so the list is rebuilt rather
            // than appended to.
            displayPlaylist playlistdisplayer = new displayPlaylist();
            playlistdisplayer.execute("artist");
            return true;
        }
        else if (id == R.id.genre) {
            displayPlaylist playlistdisplayer = new displayPlaylist();
            playlistdisplayer.execute("genre");
            return true;
        }
        else if (id == R.id.title) {
            displayPlaylist playlistdisplayer = new displayPlaylist();
            playlistdisplayer.execute("title");
            return true;
        }
        else if (id == R.id.favoritespage) {
            Intent myIntent = new Intent(DatabaseActivity.this, FavoritesActivity.class);
            Bundle extras = getIntent().getExtras();
            String roomname = extras.getString("ROOM");
            String djname = extras.getString("DJNAME");
            myIntent.putExtra("ROOM", roomname);
            myIntent.putExtra("DJNAME", djname);
            startActivity(myIntent);
            return true;
        }
        else if (id == R.id.likespage) {
            Intent myIntent = new Intent(DatabaseActivity.this, FavDJsActivity.class);
            Bundle extras = getIntent().getExtras();
            String roomname = extras.getString("ROOM");
            String djname = extras.getString("DJNAME");
            myIntent.putExtra("ROOM", roomname);
            myIntent.putExtra("DJNAME", djname);
            startActivity(myIntent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected  void onPause() {
        super.onPause();
    }

    @Override
    protected  void onStop() {
        super.onStop();
        // Saves the room and DJ names into this activity's private preferences each time it stops;
        // commit writes synchronously on the main thread.
        Bundle extras = getIntent().getExtras();
        String roomname = extras.getString("ROOM");
        String djname = extras.getString("DJNAME");
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("roomname", roomname);
        editor.putString("djname", djname);
        editor.commit();

    }

    @Override
    protected  void onResume() {
        super.onResume();
    }

    /**
     * String.valueOf turns a null into the text "null", so a missing extra is sent as that word
     * rather than failing.
     */
    static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Takes (title, path). In the background it scans the room's playlist file for a line whose
     * first pipe-separated field equals the title, then submits the pick whether or not it
     * matched; onPostExecute reports the outcome from the activity fields.
     */
    private class addSong extends AsyncTask<String, Void, Void> {
        String passed = "";
        @Override
        protected Void doInBackground(String... pathTitle) {

            passed = pathTitle[1];

            try {

                Bundle extras = getIntent().getExtras();
                String roomname = extras.getString("ROOM");
                String djname = extras.getString("DJNAME");

                // Stored on the activity so onPostExecute can name the song in its toast.
                songchosen = pathTitle[0];
                // Resetting the flag to a value other than "yes" or "failed" keeps a previous
                // run's outcome from carrying over; if no line matches it stays this way and the
                // toast says added.
                songalreadyonlist = getString(R.string.http_location) + "/playlist" + roomname + ".txt";

                try {
                    // Counts playlist lines from 1; a match on the third line gives
                    // chosensonglocation 3.
                    int cursorlocation = 1;
                    URL url = new URL(getString(R.string.http_location) + "/playlist" + roomname + ".txt");
                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));


                    String roominfoline;
                    String[] roomlinesplit;
                    roominfoline = in.readLine();
                    // The pipe is escaped because split takes a regular expression; a line with
                    // fewer than two fields throws, which ends the scan, and the pick is still
                    // sent.
                    roomlinesplit = roominfoline.split("\\|");
                    String songcompare = roomlinesplit[0];
                    String djcompare = roomlinesplit[1];
                    alreadychosendj = djcompare;
                    if (songcompare.equals(songchosen)) {
                        songalreadyonlist = "yes";
                        chosensonglocation = cursorlocation;
                    }
                    while ((roominfoline = in.readLine()) != null) {
                        roomlinesplit = roominfoline.split("\\|");

                        songcompare = roomlinesplit[0];
                        djcompare = roomlinesplit[1];
                        cursorlocation++;
                        if (songcompare.equals(songchosen)) {
                            songalreadyonlist = "yes";
                            alreadychosendj = djcompare;
                            chosensonglocation=cursorlocation;

                        }
                    }


                    in.close();
                } catch (MalformedURLException e) {

                } catch (IOException e) {

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An ampersand not followed by "amp;" becomes the token, e.g. "A & B" turns into
                // "A WRJandWRJ B", while "&amp;" is kept. This runs after the lookup, so the
                // comparison and the toast use the unaltered title.
                pathTitle[1] = pathTitle[1].replaceAll("&(?!amp;)", "WRJandWRJ");
                pathTitle[0] = pathTitle[0].replaceAll("&(?!amp;)", "WRJandWRJ");
                // Both fields are URL-encoded after the ampersand replacement, and %0A, an encoded
                // line feed, follows the path. A MalformedURLException is caught before the
                // IOException handler, so it does not mark the pick as failed.
                URL urladdsong = new URL(getString(R.string.http_location)+"/enterpicks.cgi?numsongs=1&line1=on&path1="+encodeParam(pathTitle[1])+"%0A&title1="+encodeParam(pathTitle[0])+"&roomname="+encodeParam(roomname)+"&djname="+encodeParam(djname));
                BufferedReader inaddsong = new BufferedReader(new InputStreamReader(urladdsong.openStream()));
                // Reading one line makes the request complete; the response itself is discarded.
                inaddsong.readLine();
                inaddsong.close();

            } catch (MalformedURLException e) {

            } catch (IOException e) {
                // the pick did not reach the server
                songalreadyonlist = "failed";
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Reports a match, a pick that could not be sent, or "added".
            if(songalreadyonlist.equals("failed")) {
                Toast.makeText(DatabaseActivity.this, songchosen + " could not be added.", Toast.LENGTH_LONG).show();
            }

            else if(songalreadyonlist.equals("yes")) {
                Toast.makeText(DatabaseActivity.this, "DJ " + alreadychosendj + " already selected " + songchosen + ". It is "+chosensonglocation+" songs away.", Toast.LENGTH_LONG).show();
            }

            else {

                Toast.makeText(DatabaseActivity.this, songchosen + " added.", Toast.LENGTH_LONG).show();
            }
        }
    }


/**
 * Expects (room, song entry, liker) and sends them as roomname, songdjname and likername; the
 * first response line is read so the request completes, every failure is swallowed, and the caller
 * gets no result.
 */
private class addFavorite extends AsyncTask<String, Void, Void> {
    String passed = "";
    @Override
    protected Void doInBackground(String... strings) {
        try {
            URL urladdsong = new URL(getString(R.string.http_location) + "/enterfavorite.cgi?roomname=" + encodeParam(strings[0]) + "&songdjname=" + encodeParam(strings[1]) + "&likername=" + encodeParam(strings[2]));
            BufferedReader in = new BufferedReader(new InputStreamReader(urladdsong.openStream()));
            in.readLine();
            in.close();

        } catch (MalformedURLException e) {

        } catch (IOException e) {

        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }
}

    /**
     * Takes a sort mode of "genre", "title" or "artist". The background half downloads the room's
     * catalogue into two parallel lists, one full line per song and one display string per song,
     * and sorts both; the UI half binds the display list, the search filter and the click
     * handlers.
     */
    private class displayPlaylist extends AsyncTask<String, Void, Void> {
        String textResult;
        final ListView audioView = findViewById(R.id.songdatabaseView);
        ArrayList<String> playlistarrayList = new ArrayList<>();
        /**
         * Display strings shown in the list; the click handlers find the tapped text here and use
         * its index into the arrays built from playlistarrayList, so both lists must sort into the
         * same song order.
         */
        ArrayList<String> artistsonggenrelistarrayList = new ArrayList<>();
        /**
         * Backing list of the adapter; the search filter empties it and refills it from the
         * delivered snapshot.
         */
        ArrayList<String> artistsonggenrelistarrayListCOPY = new ArrayList<>();


        @Override
        protected Void doInBackground(String... displaytype) {

            try {
                try {
                    Bundle extras = getIntent().getExtras();
                    String roomname = extras.getString("ROOM");
                    String djname = extras.getString("DJNAME");
                    // Stored on the activity for the long-press favorite request.
                    djfavname = djname;
                    roomfavname = roomname;

                    URL url = new URL(getString(R.string.http_location) + "/" + roomname + ".txt");
                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));


                    String songline;
                    String[] separatedsongline;

                    songline = in.readLine();

                    // If the file is empty, readLine gives null and this split throws; the outer
                    // handler prints it, and the list is left empty.
                    separatedsongline = songline.split(separator);

                    // Genre mode keeps the raw line, so it sorts by its first field.
                    if (displaytype[0].equals("genre")) {
                        playlistarrayList.add(songline);
                        artistsonggenrelistarrayList.add(separatedsongline[0] + " -- " + separatedsongline[1] + " -- " + separatedsongline[2]);
                    }
                    else if (displaytype[0].equals("title")) {
                        // Title mode puts field 1 in front as a sort key and keeps fields 1 to 4
                        // at the same indices as the raw line, e.g. fields a,b,c,d,e become
                        // b,b,c,d,e, so the later split finds them at 1 to 4 in every mode.
                        playlistarrayList.add(separatedsongline[1] + separator + separatedsongline[1] + separator + separatedsongline[2] + separator + separatedsongline[3] + separator + separatedsongline[4]);
                        // The display string leads with the same key, so both lists sort by it.
                        artistsonggenrelistarrayList.add(separatedsongline[1]+ " -- " + separatedsongline[2]+ " -- " + separatedsongline[0]);

                    }
                    else if (displaytype[0].equals("artist")) {
                        // Artist mode uses field 2 as the key, e.g. a,b,c,d,e becomes c,b,c,d,e,
                        // and its display string also starts with c.
                        playlistarrayList.add(separatedsongline[2]+ separator + separatedsongline[1] + separator + separatedsongline[2] + separator + separatedsongline[3] + separator + separatedsongline[4]);
                        artistsonggenrelistarrayList.add(separatedsongline[2]+ " -- " + separatedsongline[1]+ " -- " + separatedsongline[0]);

                    }

                    while ((songline = in.readLine()) != null) {
                        separatedsongline = songline.split(separator);
                        if (displaytype[0].equals("genre")) {
                            playlistarrayList.add(songline);
                            if (separatedsongline[0].contains("Rap")) {

                            }
                            artistsonggenrelistarrayList.add(separatedsongline[0] + " -- " + separatedsongline[1] +  " -- " + separatedsongline[2]);
                        }
                        else if (displaytype[0].equals("title")) {
                            playlistarrayList.add(separatedsongline[1] + separator + separatedsongline[1] + separator + separatedsongline[2] + separator + separatedsongline[3] + separator + separatedsongline[4]);
                            artistsonggenrelistarrayList.add(separatedsongline[1]+  " -- " + separatedsongline[2]+ " -- " + separatedsongline[0] );

                        }
                        else if (displaytype[0].equals("artist")) {
                            playlistarrayList.add(separatedsongline[2]+ separator + separatedsongline[1] + separator + separatedsongline[2] + separator + separatedsongline[3] + separator + separatedsongline[4]);
                            artistsonggenrelistarrayList.add(separatedsongline[2]+ " -- " + separatedsongline[1]+  " -- " + separatedsongline[0]);

                        }
                    }


                    in.close();

                    textResult = songline;
                } catch (MalformedURLException e) {

                } catch (IOException e) {

                }
        } catch (Exception e) {
                e.printStackTrace();
            }

            // Sorting runs off the main thread; the two lists are sorted separately, and their
            // shared leading keys keep matching positions.
            Collections.sort(playlistarrayList);
            Collections.sort(artistsonggenrelistarrayList);

            return null;


        }
        @Override
        protected void onPostExecute(Void result) {
            ListView audioView = findViewById(R.id.songdatabaseView);

            // ArrayAdapter keeps a reference to this list, so adding to it and calling
            // notifyDataSetChanged, or calling adapter.clear, changes what is shown.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(DatabaseActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, artistsonggenrelistarrayListCOPY);
            // Snapshot used as the unfiltered source for the initial copy and for every search.
            String[] deliveredarray = artistsonggenrelistarrayList.toArray(new String[artistsonggenrelistarrayList.size()]);
            final int numdelivered = artistsonggenrelistarrayList.size();
            for (int copyline=0;copyline<numdelivered;copyline++) {
                artistsonggenrelistarrayListCOPY.add(deliveredarray[copyline]);

            }
            audioView.setAdapter(adapter);


            MaterialSearchBar searchbar = findViewById(R.id.searchBar);

            searchbar.setHint("Search..");
            searchbar.setSpeechMode(false);
            searchbar.addTextChangeListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable charSequence) {
                    // Case-insensitive substring filter over the snapshot; an empty query matches
                    // every entry, which brings back the full list.
                    String charseq = charSequence + "";
                    // clear empties the adapter's backing list, the COPY list, before the matching
                    // entries are added back in sorted order.
                    adapter.clear();
                    for (int arrline=0;arrline<numdelivered;arrline++) {
                        if (deliveredarray[arrline].toLowerCase().contains(charseq.toLowerCase())) {
                            artistsonggenrelistarrayListCOPY.add(deliveredarray[arrline]);
                        }

                    }

                    adapter.notifyDataSetChanged();



                }

            });



            // Number of catalogue lines, shown to the user.
            int songCount = playlistarrayList.size();
            Toast.makeText(DatabaseActivity.this, "There are " + songCount + " songs", Toast.LENGTH_LONG).show();
            String[] audiopathArray = new String[songCount];
            String[] audionameArray = new String[songCount];
            String[] audioartistArray = new String[songCount];
            String[] audiogenreArray = new String[songCount];
            String[] allsongsArray = new String[songCount];
            // Builds arrays indexed like the sorted lists, so position i refers to the same song
            // as entry i of the display list.
            for (int i = 0; i < songCount; i++) {
                allsongsArray[i] = playlistarrayList.get(i);
                String[] separated = allsongsArray[i].split(separator);
                String songName = separated[1];
                String songArtist = separated[2];
                String songGenre = separated[3];

                String songPath = separated[4];
                audiopathArray[i] = songPath;
                audionameArray[i] = songName;
                audioartistArray[i] = songArtist;
                audiogenreArray[i] = songGenre;
            }

            audioView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked text is searched for rather than using position, because
                    // filtering changes positions; the first equal entry wins, so duplicate
                    // display strings map to the earliest song.
                    String item = ((TextView) view).getText().toString();
                    int selectionnumber = -1;
                    boolean nomatch = true;
                    while (nomatch) {
                        selectionnumber = selectionnumber + 1;
                        if (artistsonggenrelistarrayList.get(selectionnumber).equals(item)) {
                            nomatch = false;
                        }
                    }
                    addSong addtolist = new addSong();
                    // Passes (title, path), the order addSong expects.
                    addtolist.execute(audionameArray[selectionnumber], audiopathArray[selectionnumber]);
                }
            });

            audioView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                    String item = ((TextView) view).getText().toString();
                    int selectionnumber = -1;
                    boolean nomatch = true;
                    while (nomatch) {
                        selectionnumber = selectionnumber + 1;
                        if (artistsonggenrelistarrayList.get(selectionnumber).equals(item)) {
                            nomatch = false;
                        }
                    }
                    addFavorite addtofavorites = new addFavorite();
                    // The favorite entry is the song name followed by "|none|"; the toast appears
                    // at once, before the request finishes.
                    addtofavorites.execute(roomfavname,audionameArray[selectionnumber]+"|none|", djfavname);
                    Toast.makeText(DatabaseActivity.this, audionameArray[selectionnumber]+" added to your favorites", Toast.LENGTH_LONG).show();
                    // Returning true consumes the long press, so a normal click is not also
                    // delivered.
                    return true;
                }
            });
            super.onPostExecute(result);
        }


    }
}
