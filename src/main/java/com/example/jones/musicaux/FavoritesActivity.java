/*
 * Lists the favorites file kept on the server for the room and DJ named in the intent extras, lets
 * the user filter it, and adds a tapped song to the room's playlist. displayPlaylist asks
 * createfavorites.cgi to build the file, downloads it and splits it into two sorted lists, then
 * binds one to the ListView with a search filter and a click handler. A tap runs addSong, which
 * scans the room's playlist file for the title, submits the pick through enterpicks.cgi and toasts
 * a result held in activity fields. The artist, genre and title menu items rerun the loader with
 * another sort key, and onStop saves the ROOM and DJNAME extras.
 */
package com.example.jones.musicaux;

import android.content.Context;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class FavoritesActivity extends AppCompatActivity {

    /**
     * Holds the options menu handed to onCreateOptionsMenu.
     */
    Menu topmenu;
    /**
     * Field delimiter for favorites rows; String.split treats it as a regex, but it has no special
     * characters, so it matches literally, and a space after it stays on the next field, e.g. "A
     * -- B" splits into "A" and " B".
     */
    String separator = " --";
    /**
     * Outcome of the latest addSong run, read by its onPostExecute: "yes" when the title is
     * already on the playlist, "failed" when the submission threw an IOException, and any other
     * value is reported as added.
     */
    String songalreadyonlist = "no";
    /**
     * Title of the latest tapped song, set by addSong on its background thread and shown in its
     * toast.
     */
    String songchosen = "none";
    /**
     * 1-based line of the playlist file holding the last match for songchosen, shown as how many
     * songs away it is.
     */
    int chosensonglocation = 1;
    /**
     * DJ field of the matching playlist line, shown when the song is already on the list.
     */
    String alreadychosendj = "none";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts loading in genre order before the layout exists; the list is bound in
        // onPostExecute, which runs on the UI thread only after onCreate has returned and
        // setContentView has run.
        new displayPlaylist().execute("genre");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        topmenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Hides the play/pause, launch-playlist, next and settings items of the shared menu
        // resource on this screen.
        MenuItem mi = menu.findItem(R.id.playpause);
        mi.setVisible(false);
        mi = menu.findItem(R.id.launchplaylist);
        mi.setVisible(false);
        mi = menu.findItem(R.id.next);
        mi.setVisible(false);
        mi = menu.findItem(R.id.settingspage);
        mi.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Playlist and main page both forward the ROOM extra; if the launching intent has no
        // extras, getExtras() returns null and this throws a NullPointerException.
        if (id == R.id.playlist) {
            // new launch playlist intent
            Intent myIntent = new Intent(this, PlaylistActivity.class);
            // below method allows data to be passed to new intent
            Bundle extras = getIntent().getExtras();
            String roomname = extras.getString("ROOM");
            myIntent.putExtra("ROOM", roomname);
            this.startActivity(myIntent);
        }
        else if (id == R.id.mainpage) {
            // new launch main page intent
            Intent myIntent = new Intent(this, MainActivity.class);
            // below method allows data to be passed to new intent
            Bundle extras = getIntent().getExtras();
            String roomname = extras.getString("ROOM");
            myIntent.putExtra("ROOM", roomname);
            this.startActivity(myIntent);
        }
        else if (id == R.id.artist) {
            // Each sort choice starts a new loader, whose onPostExecute sets a fresh adapter over
            // the lists it has just built.
            new displayPlaylist().execute("artist");
        }
        else if (id == R.id.genre) {
            new displayPlaylist().execute("genre");
        }
        else if (id == R.id.title) {
            new displayPlaylist().execute("title");
        }
        else return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Called as part of the activity lifecycle when an activity is going into
     * the background, but has not (yet) been killed.  The counterpart to
     * {@link #onResume}.
     *
     * @see #onResume
     * @see #onStop
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called as part of the activity lifecycle when the user no longer sees this activity anymore.
     * Note: This method may never be called, in low memory conditions when this activity is killed after
     * onpause is called.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Copies the room and DJ names from the launching intent into this activity's own
        // preferences file; commit() writes synchronously and its result is not checked.
        Bundle extras=getIntent().getExtras();
        String submittedroomname=extras.getString("ROOM");
        String djname=extras.getString("DJNAME");
        SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);   // 0 is a mode private
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("roomname", submittedroomname);
        editor.putString("djname", djname);
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs for one tapped song with its title and path: it checks the room's playlist, then
     * submits the pick, then toasts the outcome on the UI thread.
     */
    private class addSong extends AsyncTask<String, Void, Void> {

        String passed="";
        /**
         * Checks whether the song is already on the room's playlist, then submits it.
         *
         * @param arg0 song title at index 0, song path at index 1
         * @return null
         */
        @Override
        protected Void doInBackground(String... arg0) {
            // passed keeps the path as given, before the ampersand replacement below alters
            // arg0[1].
            passed=arg0[1];
            try {
                Bundle extras=getIntent().getExtras();
                String roomname=extras.getString("ROOM");
                String djname=extras.getString("DJNAME");
                // Fields written here on the worker thread are read in onPostExecute; AsyncTask
                // makes these writes visible there.
                songchosen=arg0[0];
                // Reset on each run so a result from an earlier tap doesn't carry over; the value
                // is neither "yes" nor "failed", so the toast reports added unless the scan or the
                // submission changes it.
                songalreadyonlist=getString(R.string.http_location)+"/playlist"+roomname+".txt";

                try {
                    // Create a URL for the desired page
                    URL url = new URL(getString(R.string.http_location)+"/playlist"+roomname+".txt");

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(url.openStream()));
                    // i counts file lines from 1; the first line is read before the loop, so it
                    // keeps i=1.
                    int i=1;
                    String line;
                    String[] splitLine;
                    String songcompare;
                    String djcompare;
                    // Lines are title|dj|..., split on an escaped pipe because split takes a
                    // regex. An empty file makes readLine() return null and split throw, and a
                    // line with no pipe throws on splitLine[1]; either ends the scan in the catch
                    // below.
                    line = in.readLine();
                    splitLine = line.split("\\|");
                    songcompare=splitLine[0];
                    djcompare=splitLine[1];
                    // The first line's DJ is stored even without a match; it is only shown once
                    // songalreadyonlist becomes "yes".
                    alreadychosendj=djcompare;
                    if(songcompare.equals(songchosen)){
                        songalreadyonlist="yes";
                        chosensonglocation=i;
                    }
                    while ((line = in.readLine()) != null)
                    {
                        splitLine = line.split("\\|");
                        songcompare=splitLine[0];
                        djcompare=splitLine[1];
                        i=i+1;
                        if(songcompare.equals(songchosen)){
                            songalreadyonlist="yes";
                            alreadychosendj=djcompare;
                            chosensonglocation=i;
                        }
                    }
                    in.close();

                } catch (MalformedURLException me) {
                } catch (IOException ioe) {
                } catch (Exception conx) {
                    // A failed check is printed or dropped; the pick is still submitted below and
                    // songalreadyonlist keeps its reset value.
                    conx.printStackTrace();
                }

                // bare ampersands are replaced by a marker so they do not break the query string
                arg0[1] = arg0[1].replaceAll("&(?!amp;)", "WRJandWRJ");
                // Example: "Rock & Roll" becomes "Rock WRJandWRJ Roll", while "&amp;" is left
                // alone by the lookahead.
                arg0[0] = arg0[0].replaceAll("&(?!amp;)", "WRJandWRJ");
                // %0A is an encoded line feed after the path. The values are URL-encoded.
                URL urladdsong = new URL(getString(R.string.http_location)+"/enterpicks.cgi?numsongs=1&line1=on&path1="+DatabaseActivity.encodeParam(arg0[1])+"%0A&title1="+DatabaseActivity.encodeParam(arg0[0])+"&roomname="+DatabaseActivity.encodeParam(roomname)+"&djname="+DatabaseActivity.encodeParam(djname));
                // openStream() sends the GET; the one reply line is read and dropped, so only a
                // thrown IOException marks the pick as failed.
                BufferedReader inaddsong = new BufferedReader(new InputStreamReader(urladdsong.openStream()));
                inaddsong.readLine();
                inaddsong.close();
            } catch (MalformedURLException me) {
            } catch (IOException ioe) {
                // the pick did not reach the server
                songalreadyonlist="failed";
            } catch (Exception conx) {
                conx.printStackTrace();
            }
            return null;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}.</p>
         *
         * @param aVoid void
         * @see #doInBackground
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if(songalreadyonlist.equals("failed")){
                Toast.makeText(FavoritesActivity.this, songchosen+" could not be added.", Toast.LENGTH_LONG).show();
            }
            else if(songalreadyonlist.equals("yes")){
                Toast.makeText(FavoritesActivity.this, "DJ "+alreadychosendj+" already selected "+ songchosen  +". It is "+chosensonglocation+" songs away.", Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(FavoritesActivity.this, songchosen+" added.", Toast.LENGTH_LONG).show();
            }
        }
    }

        /* =============================================================
           favorites list - loaded in the background
           =============================================================
        */

        private class displayPlaylist extends AsyncTask<String, Void, Void> {
            String textResult;
            /**
             * Bound when the task is constructed; onPostExecute looks the view up again in a local
             * of the same name.
             */
            final ListView audioView = findViewById(R.id.songdatabaseView);
            /**
             * Full rows with the sort key moved to index 0; indices 1 to 4 keep the file's fields
             * 1 to 4, which onPostExecute reads as name, artist, genre and path. In title mode, "g
             * --n --a --x --p" is stored as "n --n --a --x --p".
             */
            ArrayList<String> playlistarrayList = new ArrayList<>();
            /**
             * Display rows, three fields joined by " -- " with the sort key first. The click
             * handler finds a tapped row's index here and uses it on arrays built from
             * playlistarrayList, so the two sorted lists must line up.
             */
            final ArrayList<String> artistsonggenrelistarrayList = new ArrayList<>();
            /**
             * Backing list of the adapter; the search watcher empties and refills it.
             */
            final ArrayList<String> artistsonggenrelistarrayListCOPY = new ArrayList<>();
            @Override
            protected Void doInBackground(String... arg0) {
                String roomname;
                String djname;
                String line;
                String[] splitLine;
                try {
                    try {
                        // Without extras getExtras() is null; the NullPointerException lands in
                        // the outer catch and an empty list is shown.
                        Bundle extras = getIntent().getExtras();
                        roomname = extras.getString("ROOM");
                        djname = extras.getString("DJNAME");

                        // ask the server to create the favorites file
                        URL urlcreatefavorites = new URL(getString(R.string.http_location)+"/createfavorites.cgi?roomname="+roomname+"&djname="+djname);
                        // The reply is read and dropped; this request finishes before the file it
                        // creates is fetched below.
                        BufferedReader increatefavorites = new BufferedReader(new InputStreamReader(urlcreatefavorites.openStream()));
                        increatefavorites.readLine();
                        increatefavorites.close();

                        // Create a URL for the desired page
                        URL url = new URL(getString(R.string.http_location)+"/"+roomname+djname+"Favorites.txt");
                        // The file name joins room and DJ with no separator, e.g. room "r1" and DJ
                        // "d" give "/r1dFavorites.txt".
                        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                        // An empty file makes line null and split throw; the outer catch leaves
                        // both lists empty and the toast reports 0 songs.
                        line = in.readLine();
                        splitLine = line.split(separator);

                        // An unknown mode adds nothing; genre keeps the raw line, while title and
                        // artist move field 1 or field 2 to the front.
                        if (arg0[0].equals("genre")) {
                            playlistarrayList.add(line);
                            // Genre rows need three fields here and title and artist rows five; a
                            // shorter row throws, and it and every line after it are skipped.
                            artistsonggenrelistarrayList.add(splitLine[0] + " -- " + splitLine[1] + " -- " + splitLine[2]);
                        } else if (arg0[0].equals("title")) {
                            playlistarrayList.add(splitLine[1] + separator + splitLine[1] + separator + splitLine[2] + separator + splitLine[3] + separator + splitLine[4]);
                            artistsonggenrelistarrayList.add(splitLine[1] + " -- " + splitLine[2] + " -- " + splitLine[0]);
                        } else if (arg0[0].equals("artist")) {
                            playlistarrayList.add(splitLine[2] + separator + splitLine[1] + separator + splitLine[2] + separator + splitLine[3] + separator + splitLine[4]);
                            artistsonggenrelistarrayList.add(splitLine[2] + " -- " + splitLine[1] + " -- " + splitLine[0]);
                        }

                        while ((line = in.readLine()) != null) {
                            splitLine = line.split(separator);
                            if (arg0[0].equals("genre")) {
                                playlistarrayList.add(line);
                                if (splitLine[0].contains("Rap")) {

                                }

                                artistsonggenrelistarrayList.add(splitLine[0] + " -- " + splitLine[1] + " -- " + splitLine[2]);
                            } else if (arg0[0].equals("title")) {
                                playlistarrayList.add(splitLine[1] + separator + splitLine[1] + separator + splitLine[2] + separator + splitLine[3] + separator + splitLine[4]);
                                artistsonggenrelistarrayList.add(splitLine[1] + " -- " + splitLine[2] + " -- " + splitLine[0]);
                            } else if (arg0[0].equals("artist")) {
                                playlistarrayList.add(splitLine[2] + separator + splitLine[1] + separator + splitLine[2] + separator + splitLine[3] + separator + splitLine[4]);
                                artistsonggenrelistarrayList.add(splitLine[2] + " -- " + splitLine[1] + " -- " + splitLine[0]);
                            }
                        }
                        in.close();
                        textResult = line;
                    } catch (MalformedURLException me) {
                    } catch (IOException ioe) {
                    }

                } catch (Exception conx) {
                    // Any error keeps the rows read before it; they are still sorted and shown.
                    conx.printStackTrace();
                }

                // Natural String order is case-sensitive, so "Zed" sorts before "abc"; the two
                // lists are sorted separately.
                Collections.sort(playlistarrayList);
                Collections.sort(artistsonggenrelistarrayList);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                ListView audioView = findViewById(R.id.songdatabaseView);

                // The adapter is built over the still-empty copy list; ArrayAdapter works on the
                // list it is given, so the copy loop below supplies its rows.
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(FavoritesActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, artistsonggenrelistarrayListCOPY);

                // Snapshot of the full sorted display rows; the search filter always reads from
                // it, so emptying the shown list loses nothing.
                final String[] deliveredarray = artistsonggenrelistarrayList.toArray(new String[artistsonggenrelistarrayList.size()]);
                final int numdelivered = artistsonggenrelistarrayList.size();
                for(int copyline=0;copyline<numdelivered;copyline++){
                    artistsonggenrelistarrayListCOPY.add(deliveredarray[copyline]);
                }

                audioView.setAdapter(adapter);
                MaterialSearchBar searchbar = findViewById(R.id.searchBar);
                searchbar.setHint("Search..");
                searchbar.setSpeechMode(false);
                // filters the displayed list by the search text
                searchbar.addTextChangeListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // below not used
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // below not used
                    }

                    @Override
                    public void afterTextChanged(Editable charSequence) {
                        // clear() empties the adapter's list, the same copy list refilled directly
                        // below. Matching is a case-insensitive substring test, so "roc" keeps a
                        // row starting "Rock", and an empty query matches every row and restores
                        // the full list.
                        String charseq = charSequence.toString();
                        adapter.clear();
                        for(int arrline=0;arrline<numdelivered;arrline++){
                            if(deliveredarray[arrline].toLowerCase().contains(charseq.toLowerCase())){
                                artistsonggenrelistarrayListCOPY.add(deliveredarray[arrline]);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                });

                // Row count shown in the toast and used to size the arrays below.
                int songCount = playlistarrayList.size();
                Toast.makeText(FavoritesActivity.this, "There are "+songCount+" songs", Toast.LENGTH_LONG).show();

                // Parallel arrays indexed by sorted row position; the click handler reads name and
                // path from them.
                final String[] audiopathArray = new String[songCount];
                final String[] audionameArray = new String[songCount];
                final String[] audioartistArray = new String[songCount];
                final String[] audiogenreArray = new String[songCount];
                String[] allsongsArray = new String[songCount];


                for(int i=0;i<songCount;i++){
                    String songName;
                    String songArtist;
                    String songGenre;
                    String songPath;
                    allsongsArray[i]=playlistarrayList.get(i);
                    // Each row needs at least five fields here, since indices 1 to 4 are read;
                    // index 0, the sort key, is skipped.
                    final String[] separated = allsongsArray[i].split(separator);
                    songName=separated[1];
                    songArtist=separated[2];
                    songGenre=separated[3];
                    songPath=separated[4];
                    audiopathArray[i]=songPath;
                    audionameArray[i]=songName;
                    audioartistArray[i]=songArtist;
                    audiogenreArray[i]=songGenre;

                }
                // add the tapped song to the room's playlist
                audioView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Finds the tapped text in the full display list, not the filtered one, so
                        // the index fits the arrays even while a search is active; a row at full
                        // index 7 shown alone at position 0 still yields 7. Duplicate texts
                        // resolve to the first match.
                        int selectionnumber=-1;
                        String item = ((TextView)view).getText().toString();

                        boolean nomatch = true;
                        while(nomatch){
                            selectionnumber+=1;
                            if(artistsonggenrelistarrayList.get(selectionnumber).equals(item)){
                                nomatch=false;
                            }
                        }
                        // Title goes in as arg0[0] and path as arg0[1], the order addSong reads
                        // them.
                        new addSong().execute(audionameArray[selectionnumber],audiopathArray[selectionnumber]);
                    }
                });
                super.onPostExecute(aVoid);
            }
        }

}
