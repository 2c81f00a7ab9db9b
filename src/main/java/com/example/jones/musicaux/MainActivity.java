/*
 * Runs a shared jukebox room against an HTTP server. The Host button checks the room password and
 * uploads this device's song list, launch plays the room's playlist on this device, and menu items
 * send play, pause and skip requests or open other screens. ServerPoller wakes every 5 seconds and
 * reads the room's skip and pause codes and the first two playlist lines. It applies a code only
 * when the typed password matches the room's, through handlers that run on the main thread.
 * launchPlaylist swaps in a player for the next path and queues itself again when the song
 * completes, after removeSong. The player, the playlist lines and the abort flag are fields shared
 * across threads.
 */
package com.example.jones.musicaux;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutionException;

/**
 * Every Handler below is created in onCreate on the main thread, so its handleMessage runs there
 * even when ServerPoller sends from its own thread; the AsyncTasks are inner classes that read and
 * write this activity's fields and views directly.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Starts as an empty player so the play/pause menu item can call it before any song is
     * launched; launchPlaylist replaces it with one created for each song and releases the
     * previous instance.
     */
    MediaPlayer mp = new MediaPlayer();
    Handler nextSongHandler;
    /**
     * Raw first and second lines of the room's playlist file, in the form "title|dj|";
     * launchPlaylist.onPostExecute cuts them down to the title alone until the next poll or launch
     * refills them.
     */
    String newsong,newnewsong;
    /**
     * ServerPoller compares each fetched first line with currentsong to detect a new song; on a
     * change the old value moves to lastsong, which favoriteHandler sends as the favorite.
     */
    String currentsong,lastsong;
    String toggleheart;
    String newnewsongtv,newsongtv;
    String newsongdjtv,newnewsongdjtv;
    Thread thread;
    /**
     * Playback flag kept as a string. launchPlaylist sets "no" once it opened the path file, "yep"
     * when that file is empty and "nohost" when the skip reset or opening the path file fails.
     * playSong and pauseSong set "yes" when their requests fail and reset it to "no" after their
     * toast, and the Pause menu item sets "yes" after queuing pauseSong.
     */
    String abort;
    /**
     * Field delimiter inside the song lines built by displayList; dloadHostlist splits room files
     * on the same literal " --", so both must stay in step.
     */
    String separator=" --";
    /**
     * Number of rows in the audio cursor that displayList last counted.
     */
    int songcount=0;
    String globalroomname;
    String globaldjname;
    String newsongdj,newnewsongdj;
    private Context context;
    Menu topmenu;
    Handler displayHandler;
    TextView nowPlayingView,nowDjView,nextPlayingView,nextDjView;
    /**
     * Set by getroomPWord.onPostExecute; the Host button's anonymous subclass overrides that
     * method, so only other uses of the task update it.
     */
    String returnedPWord = "return";
    /**
     * Latest values read from the room's skip and pause code files, "none" when a file cannot be
     * read; ServerPoller stores each task's result here.
     */
    String nextcommand = "none";
    String pausecommand = "none";
    String beforeafter;
    boolean skip = false;
    Handler pauseHandler,playHandler,favoriteHandler;
    String randomlypickedsong;
    String launched="no"; //when the host presses launch, change this to yes





    /**
     * Restores the saved room, DJ name and password, starts ServerPoller, then builds the handlers
     * and fills the fields. The poller thread starts before the handlers are assigned. It reads
     * the fields first and then sleeps 5 seconds before it touches any handler, and that sleep is
     * what gives onCreate time to assign them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        globalroomname = "room";
        globaldjname="globalDJ";
        newsong="";
        currentsong="";
        lastsong="";
        toggleheart="";
        newnewsong="";
        launched="no";
        newsongtv="";
        newnewsongtv="";
        // The permission request is asynchronous: onCreate carries on without waiting for the
        // user's answer, and the request code only comes back in the result callback.
        int STORAGE_PERMISSION_CODE = 23;
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);

        super.onCreate(savedInstanceState);
        // getPreferences keeps these keys private to this activity and onStop writes them, so on
        // the very first run each field shows its own key name as the default, e.g. the room field
        // reads "roomname".
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        String roomname2 = prefs.getString("roomname", "roomname");
        String djname2 = prefs.getString("djname", "djname");
        String PWord2 = prefs.getString("PWord", "PWord");
        globalroomname=roomname2;
        globaldjname=djname2;

        setContentView(R.layout.activity_main);
        context=this;

        //polls the server for skip/pause requests and playlist changes
        thread = new Thread(new ServerPoller());
        thread.start();

        // Runs on the main thread when the poller sees a skip request with a matching password.
        // AsyncTask.execute uses one serial executor by default, so removeSong finishes deleting
        // the current entry before launchPlaylist reads the first line, which is then the next
        // song.
        nextSongHandler  = new Handler(){

            @Override
            public void handleMessage(android.os.Message msg) {
                // topmenu is set only once onCreateOptionsMenu has run; the title "Pause" marks
                // the player as playing, and resetplaypauseSong later reports that state to the
                // server.
                topmenu.findItem(R.id.playpause).setTitle("Pause");

                //delete the first song on the playlist
                new removeSong().execute();

                //find next song to play
                new launchPlaylist().execute();

            }


        };
        // Turns the raw lines in newsong and newnewsong into the four labels. String.split drops
        // trailing empty strings, so "Song A|dj1|" gives ["Song A","dj1"], while "Song A||" gives
        // only ["Song A"] and takes the else branch.
        displayHandler = new Handler(){

            @Override
            public void handleMessage(android.os.Message msg) {

                String[] newsongsplit = newsong.split("\\|");
                if (newsongsplit.length>1){
                    newsongtv=newsongsplit[0];
                    newsongdjtv=newsongsplit[1];
                    if (newsongdjtv.equals("")){
                        newsongdjtv="end of list";
                    }
                }else{
                    // A line with no "|" is shown whole as the title, with "end of list" as its
                    // DJ.
                    newsongtv=newsongsplit[0];
                    newsongdjtv="end of list";
                }
                String[] newnewsongsplit = newnewsong.split("\\|");
                // Unlike the current song, a next line with no DJ part shows "end of list" for
                // both title and DJ, so a bare "Song B" is not displayed.
                if (newnewsongsplit.length>1){
                    newnewsongtv=newnewsongsplit[0];
                    newnewsongdjtv=newnewsongsplit[1];
                }else{
                    newnewsongtv="end of list";
                    newnewsongdjtv="end of list";
                }

                nowPlayingView.setText(newsongtv);
                nowDjView.setText(newsongdjtv);
                nextPlayingView.setText(newnewsongtv);
                nextDjView.setText(newnewsongdjtv);

            }


        };
        // Applies a pause request from the server. The title changes to "Play" before
        // resetplaypauseSong is queued because that task reads the title to report status
        // "paused", and its pausecode=no reset keeps the poller from pausing again on the next
        // round.
        pauseHandler  = new Handler(){

            @Override
            public void handleMessage(android.os.Message msg) {
                topmenu.findItem(R.id.playpause).setTitle("Play");
                mp.pause();
                //reset pause to none
                new resetplaypauseSong().execute();


            }


        };
        // Mirror of pauseHandler for a play request: the "Pause" title makes resetplaypauseSong
        // report status "playing" while it clears the pause code.
        playHandler  = new Handler(){

            @Override
            public void handleMessage(android.os.Message msg) {
                topmenu.findItem(R.id.playpause).setTitle("Pause");
                mp.start();
                //reset pause to none
                new resetplaypauseSong().execute();


            }


        };
        // Called by the poller each time the first playlist line changes. A checked heart sends
        // the song that just left first place (lastsong, a whole "title|dj|" line) as this DJ's
        // favorite, and the toggle is then cleared so one tap counts for one song.
        favoriteHandler  = new Handler(){

            @Override
            public void handleMessage(android.os.Message msg) {

                // see if the "favorite me" button is checked
                ToggleButton heartToggleButton = findViewById(R.id.button_favorite);

                if (heartToggleButton.isChecked()) {
                    Toast.makeText(MainActivity.this, "Favorite Checked", Toast.LENGTH_LONG).show();
                    //add this song/dj to the database so when you pick your favorites it's there to pick
                    new addFavorite().execute(globalroomname, lastsong,globaldjname);

                }
                heartToggleButton.setChecked(false);



            }


        };


        // Starts unchecked, so no favorite is sent until the user taps the heart during a song.
        ToggleButton heartToggleButton = findViewById(R.id.button_favorite);
        heartToggleButton.setChecked(false);

        // The saved values fill the editable fields; the poller and tasks such as launchPlaylist
        // read the room name back from this field each time they run, not from the preferences.
        EditText roomEdit = findViewById(R.id.RoomText);
        roomEdit.setText(roomname2, TextView.BufferType.EDITABLE);

        EditText djEdit = findViewById(R.id.DJText);
        djEdit.setText(djname2, TextView.BufferType.EDITABLE);

        EditText pwEdit = findViewById(R.id.PWText);
        pwEdit.setText(PWord2, TextView.BufferType.EDITABLE);
        // Placeholder texts shown until the first poll or launch fills the labels.
        nowPlayingView = findViewById(R.id.NowPlayingText);
        nowPlayingView.setText("currentsong ");
        nowDjView = findViewById(R.id.NowDJText);
        nowDjView.setText("djname");
        nextPlayingView = findViewById(R.id.NextPlayingText);
        nextPlayingView.setText("nextsongname ");
        nextDjView = findViewById(R.id.NextDJText);
        nextDjView.setText("nextdjname");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Host flow: fetch the stored password for the typed room, then decide in onPostExecute on
        // the main thread. That override replaces getroomPWord's own onPostExecute, so
        // returnedPWord is not set here. Blank fields are checked only after the fetch returns.
        final Button hostButton = findViewById(R.id.hostbutton);
        hostButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedbutton) {


                EditText roomEdit = findViewById(R.id.RoomText);
                String roomname = roomEdit.getText().toString();

                //get host PW text
                EditText pwEdit = findViewById(R.id.PWText);
                String PWord = pwEdit.getText().toString();

                //get host dj name text
                EditText djEdit = findViewById(R.id.DJText);
                String djname = djEdit.getText().toString();

                //send a request to http url to get PW information for this room name, and carry on when it comes back
                new getroomPWord() {
                    protected void onPostExecute(final String pwordonfileforthisroom) {
                        if (PWord.equals("") || roomname.equals("") || djname.equals("")){
                            //djname, PW or roomname are blank, send and error message
                            Toast.makeText(MainActivity.this, "DJ Name, Password and Room Name cannot be empty", Toast.LENGTH_LONG).show();

                        }else {
                            Toast.makeText(MainActivity.this, "Checking for room", Toast.LENGTH_LONG).show();

                            // Three outcomes: the typed password matches the stored one, the room
                            // is absent ("nowordonfile"), or anything else. The last includes a
                            // null result when the room list could not be read, which therefore
                            // shows the mismatch message.
                            if (PWord.equals(pwordonfileforthisroom)) {

                                //upload music list to room music list file
                                uploadJukebox("BillsJukeBox");
                                // The toast appears as soon as the upload is queued, not when it
                                // finishes.
                                Toast.makeText(MainActivity.this, "Your Music List has been uploaded", Toast.LENGTH_LONG).show();

                            } else if ("nowordonfile".equals(pwordonfileforthisroom)) {
                                // room does not exist, add room number and password to the room list file
                                new addRoom().execute(roomname, PWord);
                                // song list is uploaded
                                uploadJukebox("BillsJukeBox");
                                // When this toast shows, both tasks are only queued; addRoom was
                                // queued first, so on the serial default executor the room entry
                                // is requested before uploadFile starts the list upload.
                                Toast.makeText(MainActivity.this, "Your Music List and Room have been created", Toast.LENGTH_LONG).show();

                            } else if (!PWord.equals(pwordonfileforthisroom)) {
                                //if room number exists but PW is not correct, alert user
                                Toast.makeText(MainActivity.this, "Password does not match PW on file for this room", Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                }.execute(roomname);
            }
        });

        // Aux flow: reload the saved room name into globalroomname, then open DatabaseActivity
        // with the room and DJ name currently typed; the poller copies the field back into
        // globalroomname on its next round.
        final Button auxButton = findViewById(R.id.auxbutton);
        auxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickedbutton) {

                SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
                String roomname2 = prefs.getString("roomname", "roomname");
                globalroomname=roomname2;
                dloadJukebox("BillsJukeBox");

            }

        });

    }

    /**
     * Opens DatabaseActivity with the typed room under "ROOM" and the typed DJ name under
     * "DJNAME".
     */
    private void dloadJukebox(String jukeBoxName) {
        //start userdata intent

        Intent myIntent = new Intent(this,DatabaseActivity.class);

                // get room name text
                EditText roomEdit = findViewById(R.id.RoomText);
                String roomname = roomEdit.getText().toString();

                //get host dj name text
                EditText djEdit = findViewById(R.id.DJText);
                String djname = djEdit.getText().toString();

                //put room name and dj name in the intent
                myIntent.putExtra("ROOM",roomname);
                myIntent.putExtra("DJNAME",djname);



                startActivity(myIntent);



    }

    /**
     * Builds this device's song list sorted by genre, writes it to the app-private file myfile.txt
     * with each entry ending in CRLF, and queues uploadFile, which reads the same file. The file
     * is written and closed on the calling thread before the task is queued, so the upload sees
     * the complete list. openFileOutput in MODE_PRIVATE replaces any earlier list.
     */
    private void uploadJukebox(String jukeBoxName) {



        String filename = "myfile.txt";

        //scan for songs on phone and store in string array
        String[] songs = displayList("genre");

        FileOutputStream outputStream;

        try {
            outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
            for (String s : songs) {
                outputStream.write(s.getBytes());
                outputStream.write("\r\n".getBytes());
            }
            outputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        String storepath = String.valueOf(getApplicationContext().getFilesDir());

        try {
            File unzippedText = new File(storepath + "/" + "myfile.txt");
            BufferedReader br = new BufferedReader(new FileReader(unzippedText));
            String line;

            line = br.readLine();

            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

                    //upload to FTP site
                    new uploadFile().execute();




    }

    /**
     * Collects title, artist, genre name and file path for the device's songs and returns them as
     * " --"-joined entries sorted by the sortOrder field. Each entry carries its sort key in
     * front, so "genre" yields lines like "Rock --Song --Artist --Rock --/path/song.mp3". Only
     * "name", "singer" and "genre" fill the sorted list. With no songs it returns a single
     * placeholder entry.
     */
    private String[] displayList(String sortOrder) {
        ArrayList<String> audioList = new ArrayList<String>();
        ArrayList<String> songnameDBList = new ArrayList<String>();
        ArrayList<String> songsingerDBList = new ArrayList<String>();
        ArrayList<String> songgenreDBList = new ArrayList<String>();
        ArrayList<String> songsortedDBList = new ArrayList<String>();
        String[][] songsDB = new String[10000][4];

        //get a cursor for the audio library on the android device
        String[] proj = { MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.GENRE_ID};
        int genreid = 0;
        // Genre member lists are queried by numeric genre id, starting at 0; the loop further down
        // advances the id one at a time.
        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreid);
        Cursor audioCursor = this.getContentResolver().query(uri, proj, null, null, null);


        //if genre 0 has no members, fall back to the full audio library, which holds every genre's songs
        boolean wholelibrary = false;
        songcount=0;
        songcount = audioCursor.getCount();
        if (songcount==0) {
            wholelibrary = true;
            // Repeats the whole-library query while the id counts up, until it returns rows or the
            // id reaches 25; the non-short-circuit & evaluates both tests. With a 40-song library
            // the first pass sets genreid to 1, sees 40 rows and stops.
            do {
                genreid++;
                uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreid);
                audioCursor.close();
                audioCursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
                songcount = audioCursor.getCount();
            } while (!(genreid == 25) & !(songcount > 0));
        }

        //get the list of genres on the android device and pass that into the genre cursor

        String[] genreTopproj = {
                MediaStore.Audio.Genres.NAME};
        // Names and ids come from two separate queries on the same genres URI and are stepped
        // together, so genreList[i] and genrenumsList[i] are taken to describe the same genre.
        String[] genreTopIDproj = {
                MediaStore.Audio.Genres._ID};
        Uri genreTopuri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
        Cursor genreTopCursor = this.getContentResolver().query(genreTopuri, genreTopproj,null,null,null);
        Cursor genreTopIDCursor = this.getContentResolver().query(genreTopuri, genreTopIDproj,null,null,null);

        String[] genreList = new String[100000]; // list of all the genres on the android device
        String[] genrenumsList = new String[100000]; // list of all the genre id numbers


        //this is the index number of how many genres there are
        int genrenum = 0;

        // get all the valid genres on the android device and stick them into a string array
        if (genreTopCursor.moveToFirst()) {
            genreTopIDCursor.moveToFirst();
            do {
                genreList[genrenum] = genreTopCursor.getString(0);//get the name of 'i' genre
                genrenumsList[genrenum] = genreTopIDCursor.getString(0);

                genrenum++;
                genreTopIDCursor.moveToNext();
            } while (genreTopCursor.moveToNext());
        }
        genreTopCursor.close();
        genreTopIDCursor.close();
        int genrelocation =0;

        String[] audiopathArray = new String[100000];
        String[] audionameArray = new String[100000];
        String[] audioartistArray = new String[100000];
        String[] audiogenreArray = new String[100000];


        String songName;
        String songSinger;
        String songGenre;
        String songGenreID;
        String songPath;


        int arraynum = 0;

            //walk through the songs of every genre
            if (audioCursor != null) {
                // Outer loop with one pass per genre cursor. After each pass the next id's member
                // list is queried. The loop stops once genreid reaches genrenum, the number of
                // genre rows, or after a single pass over the whole library when wholelibrary is
                // set.
                do {
                    if (audioCursor.moveToFirst()) {
                        do {
                            int titleGenre = audioCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                            int artistGenre = audioCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                            int genreidGenre = audioCursor.getColumnIndex(MediaStore.Audio.Media.GENRE_ID);
                            int audiopathGenre = audioCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                            songName = audioCursor.getString(titleGenre);
                            songSinger = audioCursor.getString(artistGenre);
                            songGenreID = audioCursor.getString(genreidGenre);
                            // Finds the genre row whose id matches the song's GENRE_ID, and the
                            // last match wins. With no match genrelocation keeps its previous
                            // value, so such a song takes the genre of the song before it, or
                            // genreList[0] if it is the first.
                            for (int genrearraynum = 0;genrearraynum<genrenum;genrearraynum++){
                                String compareID =genrenumsList[genrearraynum];
                                if(compareID != null && compareID.equals(songGenreID)){
                                    genrelocation = genrearraynum;
                                }
                            }

                            songPath = audioCursor.getString(audiopathGenre);
                                songGenre = genreList[genrelocation];

                                songsDB[arraynum][0] = songName;
                                songsDB[arraynum][1] = songSinger;
                                songsDB[arraynum][2] = songGenre;
                                if (songSinger.compareTo("T.I.") == 0) {
                                    songsDB[arraynum][2] = songGenre;
                                }
                                songsDB[arraynum][3] = songPath;
                                // The same fields go into three lists, each with a different sort
                                // key in front, so the chosen list sorts by that field and ties
                                // fall back to the remaining fields in order.
                                songnameDBList.add(songName+separator+songName+separator+songSinger+separator+songGenre+separator+songPath);

                                songsingerDBList.add(songSinger+separator+songName+separator+songSinger+separator+songGenre+separator+songPath);
                                songgenreDBList.add(songGenre+separator+songName+separator+songSinger+separator+songGenre+separator+songPath);

                                audiopathArray[arraynum] = songPath;
                                arraynum++;

                        } while (audioCursor.moveToNext());
                        //get the next genre, if there is one
                        genreid++;
                        uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreid);
                        audioCursor.close();
                        audioCursor = this.getContentResolver().query(uri, proj, null, null, null);
                    } else {
                        //get the next genre, if there is one
                        genreid++;
                        uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreid);
                        audioCursor.close();
                        audioCursor = this.getContentResolver().query(uri, proj, null, null, null);
                    }
                } while (genreid < genrenum && !wholelibrary);

            }
        //end the cursor
        audioCursor.close();
        //create the sorting section if sort order is name or singer or genre
        if (Objects.equals(sortOrder, "name")){
            // Collections.sort compares whole strings by character code, so case matters: "rock"
            // sorts after "Zydeco".
            Collections.sort(songnameDBList);
            songsortedDBList = songnameDBList;
        }
        if (Objects.equals(sortOrder, "singer")){
            Collections.sort(songsingerDBList);
            songsortedDBList = songsingerDBList;
        }
        if (Objects.equals(sortOrder, "genre")){
            Collections.sort(songgenreDBList);
            songsortedDBList = songgenreDBList;
        }

        // make sure that arraynum is >=1 to avoid a crash when 0 songs are found
        String[] songsArr = new String[arraynum];
        if (arraynum < 1)
        {
            arraynum=1;

            songsArr = new String[arraynum];
            songsArr[0]="1 --No --Songs --Found --5";


        }else {
            //convert the sorted array list to a sorted string array
            songsArr = new String[arraynum];
            songsArr = songsortedDBList.toArray(songsArr);

        }

        // Splits each entry back into its fields; index 0 is the sort key, so indices 1 to 4 are
        // title, artist, genre and path. The do-while runs at least once, which is why arraynum
        // was raised to 1 for the placeholder.
        int songrow=0;
        do{
            String[] separated = new String[1];

            String CurrentString;
            if (songsArr[songrow]!=null) {
                CurrentString = songsArr[songrow];
            }else{
                CurrentString="1~~2~~3~~4";
            }
            separated = CurrentString.split(separator);
            songName = separated[1];
            songSinger = separated[2];
            songGenre = separated[3];
            songPath = separated[4];
            audiopathArray[songrow] = songPath;
            audionameArray[songrow] = songName;
            audioartistArray[songrow] = songSinger;
            audiogenreArray[songrow] = songGenre;

            audioList.add(songName + " (" + songSinger + ") " + "[" + songGenre +"]");

            songrow++;
        }while (songrow<arraynum);

        // The entries keep their sort-key prefix; uploadJukebox writes them as they are, and
        // dloadHostlist reads a room file of the same layout, taking field 1 as the title and
        // field 4 as the path.
        return songsArr;

    }

    /**
     * Stores the menu in topmenu for the handlers and resetplaypauseSong, which set or read the
     * play/pause title; until this runs topmenu is null. Four items from the menu resource are
     * hidden on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        topmenu=menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem item = menu.findItem(R.id.artist);
        item.setVisible(false);
        MenuItem item2 = menu.findItem(R.id.genre);
        item2.setVisible(false);
        MenuItem item3 = menu.findItem(R.id.title);
        item3.setVisible(false);
        MenuItem item4 = menu.findItem(R.id.mainpage);
        item4.setVisible(false);

        return true;

    }

    /**
     * Dispatches action-bar items. Each branch handled here returns true, and any other item goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.playpause) {

            //if playing, change title to play and send a pause request
            //if paused, change title to pause and send a play request

            if (item.toString().equals("Pause")){
                // The title names the action the item performs: "Pause" means the room is playing,
                // so tapping it shows "Play" and sends a pause request. The current title is read
                // through the item's toString.
                item.setTitle("Play");
                new pauseSong().execute();

                abort="yes";
            }else{
                item.setTitle("Pause");
                new playSong().execute();

            }

            // Besides the server request, the local player is toggled at once according to its own
            // state, so on the device that launched the playlist the sound changes without waiting
            // for the poller.
            if (mp!= null){

              if (mp.isPlaying()){
                  mp.pause();
               }else{
                mp.start();
               }

            }

            return true;
        }else {

            if (id == R.id.playlist) {


                // PlaylistActivity, Help and the screens below each get the typed room under
                // "ROOM"; the settings screen also gets "PWORD", and the two favourites screens
                // get "DJNAME".
                Intent myIntent = new Intent(this, PlaylistActivity.class);
                EditText roomEdit = findViewById(R.id.RoomText);
                String roomname = roomEdit.getText().toString();
                myIntent.putExtra("ROOM",roomname);


                startActivity(myIntent);
                return true;

            }
        }
        // Starts playback on this device: the title becomes "Pause" at once, while launchPlaylist
        // fetches the song in the background.
        if (id == R.id.launchplaylist) {

            launched="yes";

            // the band has been launched, switch playpause title to pause
            topmenu.findItem(R.id.playpause).setTitle("Pause");



            //find next song to play
            new launchPlaylist().execute();


            return true;
        }

        // Next only writes a skip code on the server. The device whose poller sees it with a
        // matching password performs the skip, which can take about 5 seconds plus that round's
        // own requests.
        if (id == R.id.next) {
            Toast.makeText(this, "You pressed Next. Current song will be skipped in a moment.", Toast.LENGTH_SHORT).show();
            //change play/pause back to pause, since the next song will start playing
            topmenu.findItem(R.id.playpause).setTitle("Pause");

            new nextSong().execute();
            return true;
        }

        if (id == R.id.help) {


            Intent myIntent = new Intent(this,Help.class);
            EditText roomEdit = findViewById(R.id.RoomText);
            String roomname = roomEdit.getText().toString();
            myIntent.putExtra("ROOM",roomname);


            startActivity(myIntent);
            return true;
        }
        if (id == R.id.settingspage) {


            Intent myIntent = new Intent(this,ChoosegenreActivity.class);
            EditText roomEdit = findViewById(R.id.RoomText);
            String roomname = roomEdit.getText().toString();
            EditText pwEdit = findViewById(R.id.PWText);
            String PWord = pwEdit.getText().toString();
            myIntent.putExtra("ROOM",roomname);
            myIntent.putExtra("PWORD",PWord);

            startActivity(myIntent);
            return true;
        }
        if (id == R.id.favoritespage) {



            Intent myIntent = new Intent(this,FavoritesActivity.class);
            EditText roomEdit = findViewById(R.id.RoomText);
            String roomname = roomEdit.getText().toString();
            EditText djEdit = findViewById(R.id.DJText);
            String djname = djEdit.getText().toString();

            myIntent.putExtra("ROOM", roomname);
            myIntent.putExtra("DJNAME",djname);

            startActivity(myIntent);
            return true;
        }
        if (id == R.id.likespage) {

            Intent myIntent = new Intent(this,FavDJsActivity.class);
            EditText roomEdit = findViewById(R.id.RoomText);
            String roomname = roomEdit.getText().toString();
            EditText djEdit = findViewById(R.id.DJText);
            String djname = djEdit.getText().toString();
            myIntent.putExtra("ROOM",roomname);
            myIntent.putExtra("DJNAME",djname);

            startActivity(myIntent);

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the three typed fields whenever the activity leaves the screen so onCreate can restore
     * them; commit writes synchronously.
     */
    @Override
    protected void onStop() {
        super.onStop();

        EditText roomEdit = findViewById(R.id.RoomText);
        String roomname = roomEdit.getText().toString();
        EditText pwEdit = findViewById(R.id.PWText);
        String PWord = pwEdit.getText().toString();
        EditText djEdit = findViewById(R.id.DJText);
        String djname = djEdit.getText().toString();
        //write roomname, PW and DJ name to the preferences
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =prefs.edit();
        editor.putString("roomname",roomname);
        editor.putString("djname",djname);
        editor.putString("PWord",PWord);
        editor.commit();



    }


    /**
     * Looks up a room in roomslist.txt, whose lines are "room|password". It returns the password,
     * "nowordonfile" when no line matches, or null when the list cannot be read before any line is
     * parsed. A line without "|" throws inside the loop, and the value from the previous line is
     * returned.
     */
    private class getroomPWord extends AsyncTask<String, Void, String> {
        String roomcompare, PWordcompare,roominfoline;
        String[] roomlinesplit;
        protected String doInBackground(String... params) {
            String inroom = params[0];


            try {
                //url of room name list file
                URL url = new URL(getString(R.string.http_location)+"/roomslist.txt");

                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                String line = in.readLine();
                roominfoline=line;
                roomlinesplit = roominfoline.split("\\|");
                roomcompare=roomlinesplit[0];
                PWordcompare=roomlinesplit[1];
                roomcompare = roomcompare.replaceAll("\\uFEFF", "");//strip the byte order mark
                // The condition tests the room from the previous line before using the new one.
                // With "kitchen|abc" then "den|xyz" and room "den", the first line sets "kitchen",
                // the loop parses "den", and the next test stops because the room now matches.
                while ((line = in.readLine()) != null && (!roomcompare.equals(inroom))) {//keep reading until the room is found or the list ends

                    roominfoline=line;
                    roomlinesplit = roominfoline.split("\\|");
                    roomcompare=roomlinesplit[0];
                    PWordcompare=roomlinesplit[1];



                }
                // Only the first line has its byte order mark removed; later lines are compared as
                // read.
                if (roomcompare.equals(inroom)){

                }else {
                    PWordcompare="nowordonfile";

                }

                in.close();
            } catch (MalformedURLException e) {
            } catch (IOException e) {

            } catch (Exception e) {
                e.printStackTrace();

            }

            return PWordcompare;
        }
        /**
         * Runs only for plain instances. The poller calls get() on this task, which blocks its
         * thread until doInBackground returns and, with the serial default executor, until any
         * task queued ahead of it has finished.
         */
        protected void onPostExecute(final String returnedWord) {
            returnedPWord =returnedWord;

        }

    }
    /**
     * Registers a new room and its password through writetoroomlist.cgi. The one response line is
     * read and dropped, and all three catch blocks absorb failures, so the Host toast is shown
     * whether or not the room was created.
     */
    private class addRoom extends AsyncTask<String, Void, Void> {
        String passed="";

        protected Void doInBackground(String... params) {
            try {

                URL urladdsong = new URL(getString(R.string.http_location)+"/writetoroomlist.cgi?roomname=" + DatabaseActivity.encodeParam(params[0]) + "&roompw=" + DatabaseActivity.encodeParam(params[1]));

                BufferedReader in = new BufferedReader(new InputStreamReader(urladdsong.openStream()));
                in.readLine();



            } catch (MalformedURLException e) {
            } catch (IOException e) {

            } catch (Exception e) {
                e.printStackTrace();



            }
            return null;
        }

    }

    /**
     * Sends one favourite: params are the room, the whole "title|dj|" line of the song and the
     * liker's DJ name.
     */
    private class addFavorite extends AsyncTask<String, Void, Void> {
        String passed="";

        protected Void doInBackground(String... params) {
            try {





                // Each "&" not already followed by "amp;" becomes the marker WRJandWRJ before
                // encoding, e.g. "Rock & Roll|dj|" is sent as "Rock WRJandWRJ Roll|dj|".
                params[1] = params[1].replaceAll("&(?!amp;)","WRJandWRJ");
                URL urladdsong = new URL(getString(R.string.http_location)+"/enterfavorite.cgi?roomname=" + DatabaseActivity.encodeParam(params[0]) + "&songdjname=" + DatabaseActivity.encodeParam(params[1])+"&likername=" + DatabaseActivity.encodeParam(params[2]));

                BufferedReader in = new BufferedReader(new InputStreamReader(urladdsong.openStream()));
                in.readLine();



            } catch (MalformedURLException e) {
            } catch (IOException e) {

            } catch (Exception e) {
                e.printStackTrace();



            }
            return null;
        }

    }

    /**
     * Plays the first song of the room's playlist on this device. It clears the skip code and
     * reads the song's path from playlistpath<room>.txt and the current and next lines from
     * playlist<room>.txt. It then stops the old player and, if abort is "no", starts a new one.
     * beforeafter records whether the path file was opened, which decides how an IOException is
     * handled.
     */
    private class launchPlaylist extends AsyncTask<String, Void, Void> {
        String playlistpath="";
        protected Void doInBackground(String... params) {
            EditText roomEdit = findViewById(R.id.RoomText);
            String roomname = roomEdit.getText().toString();

            try {

                // Resetting the skip code first keeps the poller from skipping the new song
                // because of the request that led to this launch.
                beforeafter="before";
                //first clear the skip code file
                URL urlskipsong = new URL(getString(R.string.http_location)+"/skiprequest.cgi" + "?roomname=" + roomname + "&skipcode=no" );

                BufferedReader skipin = new BufferedReader(new InputStreamReader(urlskipsong.openStream()));
                skipin.readLine();

                // get playlist file and find out next song path
                URL url;
                url = new URL(getString(R.string.http_location)+"/playlistpath" + roomname + ".txt");
                BufferedReader pathIn = new BufferedReader(new InputStreamReader(url.openStream()));
                // beforeafter turns "after" only once the path file has opened, so a missing path
                // file or a failed skip reset lands in the "before" case and becomes "nohost".
                beforeafter="after";
                abort="no";
                String pathStrLine = pathIn.readLine();
                // An empty path file leaves no song to play: abort becomes "yep", so no player is
                // created and the placeholder lines below trigger a random pick.
                if (pathStrLine==null){
                    pathStrLine="No Songs Entered";
                    abort = "yep";

                }

                playlistpath = pathStrLine;
                URL url2;
                url2 = new URL(getString(R.string.http_location)+"/playlist" + roomname + ".txt");
                BufferedReader SongIn = new BufferedReader(new InputStreamReader(url2.openStream()));
                String StrLine = SongIn.readLine();
                if (StrLine==null){
                    newsong="end of list" + "|end of list" + "|";
                }else {
                    newsong = StrLine;
                }
                StrLine = SongIn.readLine();
                if (StrLine==null){
                    newnewsong="end of list" + "|end of list" + "|";
                }else {
                    newnewsong = StrLine;
                }



            } catch (MalformedURLException e) {
            } catch (IOException e) {
                // Reached before the path file opened, abort becomes "nohost"; after it opened,
                // abort stays "no" and the song still plays with whatever lines newsong already
                // held.
                if (beforeafter.equals("before")) {
                    abort = "nohost";
                    newnewsong="must hit host first" + "|must hit host first" + "|";

                }
            } catch (Exception e) {
                e.printStackTrace();
                newnewsong="end of list" + "|end of list" + "|";

            }




            // The current song is stopped before abort is checked, so a launch that finds nothing
            // to play leaves silence until the random pick launches again.
            mp.stop();//not sure if this is necessary
            //fix the UTF BOM character
            playlistpath = playlistpath.replaceAll("\\uFEFF", "");
            // Turns each "WRJWRJ" marker in the stored path back into "&" before the path is
            // parsed as a Uri.
            playlistpath = playlistpath.replaceAll("WRJWRJ", "&");
            if (abort.equals("no")) {
                // The old player is kept until the new one exists and is then released, so mp
                // never points at a released player; MediaPlayer.create returns null when the file
                // cannot be opened.
                MediaPlayer stoppedplayer = mp;
                mp = MediaPlayer.create(MainActivity.this, Uri.parse(playlistpath));
                if (mp == null) {
                    //this device cannot open the song's file: keep an empty player, so later calls on it stay safe
                    mp = new MediaPlayer();
                }
                stoppedplayer.release();

                // Completion chains the next song. removeSong deletes the finished entry and,
                // queued first on the serial executor, completes before the new launchPlaylist
                // reads the list. abort is checked when the song ends, not when the listener is
                // set.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        //remove the finished song from playlist
                        new removeSong().execute();
                        //as long as playlist isn't empty, call launchplaylist
                        if (abort.equals("no")) {
                            new launchPlaylist().execute();
                        }

                    }
                });
            }


            // Placeholder lines for the labels. For "yep" the first title holds "end of list",
            // which makes onPostExecute fetch a random song. For "nohost" it does not, so nothing
            // is added until Host is tapped.
            if (!abort.equals("no")){
                newnewsong="end of list" + "|end of list" + "|";
                newsong="end of list" + "|end of list abort equals no" + "|";

                if (abort.equals("nohost")) {
                    newsong="must tap host before launch" + "|must tap host before lauch" + "|";
                }
            }


            if (abort.equals("no")){
                mp.start();
            }

             return null;
        }
        /**
         * Runs on the main thread. It cuts newsong and newnewsong down to their titles, keeps the
         * DJs in newsongdj and newnewsongdj, shows a toast and sets the four labels. E.g. "Song
         * A|dj1|" shows "Song A" with "DJ: dj1".
         */
        protected void onPostExecute(final Void unused) {
            Context context = getApplicationContext();


            String[] newsongsplit = newsong.split("\\|");
            if (newsongsplit.length>1){
                newsong = newsongsplit[0];
                newsongdj = newsongsplit[1];
            }else{
                newsong="end of list";
                newsongdj="end of list";

            }
            CharSequence text = newsong + "\nDJ: " + newsongdj;

            // Any title containing "end of list", including the "yep" placeholder, queues
            // dloadHostlist to add a random song and launch again.
            if (newsong.contains("end of list")) {

                text = "No Songs On The List, Retrieving Random Song";
                //grab a random song from the host file(s)
                new dloadHostlist().execute();
            }

            if (newsong.equals("must tap host before launch")) {

                text = "Tap HOST, then launch playlist";
            }
            String[] newnewsongsplit = newnewsong.split("\\|");
            if (newnewsongsplit.length>1){
                newnewsong = newnewsongsplit[0];
                newnewsongdj = newnewsongsplit[1];
            }else{
                newnewsong="end of list";
                newnewsongdj="end of list";

            }


            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(context, text, duration);
            toast.setGravity(Gravity.TOP, 0, 300);
            toast.show();

            nowPlayingView.setText(newsong);
            nowDjView.setText(newsongdj);
            nextPlayingView.setText(newnewsong);
            nextDjView.setText(newnewsongdj);



        }

    }

    /**
     * Picks a random line from the room's file <room>.txt in two passes, first counting the lines
     * and then re-reading up to the chosen one, and adds that song to the playlist as DJ "bot". It
     * then queues launchPlaylist whatever the outcome and sleeps 2 seconds. On the serial default
     * executor that launch starts only after this task returns, at least 2 seconds later.
     */
    private class dloadHostlist extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(String... params) {
            randomlypickedsong="random";
            EditText roomEdit = findViewById(R.id.RoomText);
            String roomname = roomEdit.getText().toString();

            try {

                URL url = new URL(getString(R.string.http_location) + "/" + roomname+".txt");
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                String hostline;
                int i=0;
                int numberhostlines=0;
                while ((hostline=in.readLine())!=null){
                    numberhostlines=numberhostlines+1;
                }
                Random randInt = new Random();
                // nextInt(n)+1 gives 1..n; with 3 lines it is 1, 2 or 3, and the loop below keeps
                // the randomLine-th line. An empty file makes nextInt(0) throw
                // IllegalArgumentException, which the last catch handles by setting the "end of
                // list" next line.
                int randomLine = randInt.nextInt(numberhostlines)+1;

                //reopen file for second pass
                BufferedReader in2 = new BufferedReader(new InputStreamReader(url.openStream()));
                i=0;

                while (i<randomLine){
                    randomlypickedsong=in2.readLine();
                    i=i+1;
                }

                // Room file lines follow displayList's layout "key --title --artist --genre
                // --path", so field 1 is the title and field 4 the path.
                String[] newrandomsongstring = randomlypickedsong.split(" --");
                String newrandomsong = newrandomsongstring[1];
                String newrandompath = newrandomsongstring[4];


                // Ampersands become WRJandWRJ, as in addFavorite, before the fields are encoded.
                newrandompath=newrandompath.replaceAll("&(?!amp;)","WRJandWRJ");
                newrandomsong=newrandomsong.replaceAll("&(?!amp;)","WRJandWRJ");

                //add the picked song to the room's playlist as the bot dj
                URL urladdsong = new URL(getString(R.string.http_location)+"/enterpicks.cgi?numsongs=1&line1=on&path1=" + DatabaseActivity.encodeParam(newrandompath) + "%0A" +"&title1=" + DatabaseActivity.encodeParam(newrandomsong) + "&roomname=" + DatabaseActivity.encodeParam(roomname) + "&djname=bot" );

                // The request names one song (numsongs=1, line1=on) and appends "%0A", an encoded
                // line feed, to its path.
                BufferedReader inaddsong = new BufferedReader(new InputStreamReader(urladdsong.openStream()));
                inaddsong.readLine();
                      inaddsong.close();

            } catch (MalformedURLException e) {
            } catch (IOException e) {
                // On an IOException, e.g. a missing room file, abort is set to "nohost", though
                // the launchPlaylist queued next sets its own value.
                abort="nohost";
                newnewsong="must hit host first" + "|must hit host first" + "|";

            } catch (Exception e) {
                e.printStackTrace();
                newnewsong="end of list" + "|end of list" + "|";

            }
            new launchPlaylist().execute();
            try {
                     Thread.sleep(2000);
                } catch (InterruptedException e) {
                e.printStackTrace();
                }
                return null;
        }
        protected void onPostExecute(final Void unused) {

        }

    }

    private class addSong extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(String... params) {

            EditText roomEdit = findViewById(R.id.RoomText);
            String roomname = roomEdit.getText().toString();


            return null;
        }


    }

    /**
     * Clears the room's pause code (pausecode=no) and reports whether this device is now playing
     * or paused, taken from the menu title: "Pause" gives "playing", "Play" gives "paused" and any
     * other title gives "unknown". The handlers set the title before queuing this task so the
     * status matches the player.
     */
    private class resetplaypauseSong extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(String... params) {

            MenuItem playpauseItem = topmenu.findItem(R.id.playpause);
            String playpauseStatus = "unknown";

            if  (playpauseItem.toString().equals("Pause")){
                playpauseStatus="playing";
            }
            if  (playpauseItem.toString().equals("Play")){
                playpauseStatus="paused";
            }

            try {
                EditText roomEdit = findViewById(R.id.RoomText);
                globalroomname = roomEdit.getText().toString();
                URL urlpausesong = new URL(getString(R.string.http_location) + "/pauserequest.cgi?" + "roomname=" + globalroomname + "&pausecode=no" + "&status=" + playpauseStatus);
                BufferedReader skipin = new BufferedReader(new InputStreamReader(urlpausesong.openStream()));
                skipin.readLine();

                skipin.close();
            } catch (MalformedURLException e) {
            } catch (IOException e) {

            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }


    }

    /**
     * Asks the room to resume by writing pausecode=play; the device whose poller sees it with a
     * matching password calls playHandler. The path file is opened only to check that a playlist
     * was launched, and a failure there or in the request sets abort to "yes" for the toast.
     */
    private class playSong extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(String... params) {



            try {
                EditText roomEdit = findViewById(R.id.RoomText);
                globalroomname = roomEdit.getText().toString();
                //opening the path file fails if the playlist has not been launched yet
                URL url = new URL(getString(R.string.http_location) + "/playlistpath"+globalroomname+".txt");
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                URL urlpausesong = new URL(getString(R.string.http_location) + "/pauserequest.cgi?" + "roomname=" + globalroomname + "&pausecode=play" + "&status=paused");
                BufferedReader skipin = new BufferedReader(new InputStreamReader(urlpausesong.openStream()));
                skipin.readLine();

                skipin.close();
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                abort="yes";

            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }
        /**
         * Shows the not-launched toast once and resets abort to "no", so the next request starts
         * clean.
         */
        protected void onPostExecute(final Void unused) {
            if (abort.equals("yes")){
                Toast.makeText(MainActivity.this, "The HOST has not lauched this room's playlist yet.", Toast.LENGTH_SHORT).show();
                abort="no";
            }else {
                Toast.makeText(MainActivity.this, "You pressed Play. Sending request to jukebox. If you do not hear any music has the HOST launched the playlist yet?", Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * Same as playSong with pausecode=pause; abort is reset to "no" first, so a "yes" left from an
     * earlier failure does not produce the error toast.
     */
    private class pauseSong extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(String... params) {



            try {
                EditText roomEdit = findViewById(R.id.RoomText);
                globalroomname = roomEdit.getText().toString();

                abort="no";

                //opening the path file fails if the playlist has not been launched yet
                URL url = new URL(getString(R.string.http_location) + "/playlistpath"+globalroomname+".txt");
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                URL urlpausesong = new URL(getString(R.string.http_location) + "/pauserequest.cgi?" + "roomname=" + globalroomname + "&pausecode=pause" + "&status=playing");
                BufferedReader skipin = new BufferedReader(new InputStreamReader(urlpausesong.openStream()));
                skipin.readLine();
                skipin.close();
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                abort="yes";
            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }
        protected void onPostExecute(final Void unused) {
            if (abort.equals("yes")){
                Toast.makeText(MainActivity.this, "The HOST has not lauched this room's playlist yet.", Toast.LENGTH_SHORT).show();
                abort="no";
            }else {
                Toast.makeText(MainActivity.this, "You pressed Pause. Sending request to jukebox.", Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * Writes skipcode=yes for the typed room. Nothing changes locally; the device that polls that
     * code with a matching password runs nextSongHandler.
     */
    private class nextSong extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(String... params) {



            try {
                //send a skip request for this room
                EditText roomEdit = findViewById(R.id.RoomText);
                globalroomname = roomEdit.getText().toString();
                URL urlskipsong = new URL(getString(R.string.http_location)+"/skiprequest.cgi" + "?roomname=" + globalroomname + "&skipcode=yes" );
                BufferedReader skipin = new BufferedReader(new InputStreamReader(urlskipsong.openStream()));
                skipin.readLine();

                skipin.close();
            } catch (MalformedURLException e) {
            } catch (IOException e) {

            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }


    }

    /**
     * Asks deletefrompathtoplaylist.cgi to drop the room's first playlist entry. It is queued
     * right before launchPlaylist in both the skip path and the completion path, and the serial
     * executor keeps that order.
     */
    private class removeSong extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(String... params) {



            EditText roomEdit = findViewById(R.id.RoomText);
            String roomname = roomEdit.getText().toString();


            try {
                //remove the first song from this room's playlist
                URL urlremovesong = new URL(getString(R.string.http_location)+"/deletefrompathtoplaylist.cgi" + "?roomname=" + roomname);
                BufferedReader inaddsong = new BufferedReader(new InputStreamReader(urlremovesong.openStream()));
                inaddsong.readLine();
                inaddsong.close();



            } catch (MalformedURLException e) {
            } catch (IOException e) {

            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }


    }

    /**
     * Sends myfile.txt to <room>.txt and master<room>.txt under the ftp_location string, then
     * calls writetogenrelist.cgi for the room. A failure in the first copy skips the second copy
     * and the notification, and a malformed second URL returns without notifying.
     */
    private class uploadFile extends AsyncTask<Void, Void, Void> {


        protected Void doInBackground(Void... voids) {
            String storepath;

            storepath = String.valueOf(getApplicationContext().getFilesDir());

            EditText roomEdit = findViewById(R.id.RoomText);
            String roomname = roomEdit.getText().toString();

            String ftppath = getString(R.string.ftp_location);//path where you want to upload the file on FTP server

            StringBuffer sb = new StringBuffer(ftppath + "/"+roomname+".txt");  // get ftppath in string format

            File uploadfile = new File(storepath+"/"+"myfile.txt");

            //upload a copy to the master jukebox file
            StringBuffer sb2 = new StringBuffer(ftppath + "/master"+roomname+".txt");


            try {




                    // The file is copied one byte at a time through buffered streams, and closing
                    // the connection's output stream finishes each copy.
                    URL url = new URL(sb.toString());                             // get URL of sb string
                    URLConnection urlc = url.openConnection();                    // Open URL connection
                    BufferedOutputStream bos = new BufferedOutputStream(urlc.getOutputStream());

                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream (uploadfile));
                    int i;
                    while ((i = bis.read()) != -1)
                    {
                        bos.write(i);
                    }
                    bis.close();
                    // Close connection
                    bos.close();



                URL url1;
                try {
                    url1 = new URL(sb2.toString());                           // get URL of sb2 string
                } catch (MalformedURLException e) {
                    return null;
                }
                URLConnection urlc1 = url1.openConnection();                  // open url.  'urlc1' is used for writing.
                BufferedOutputStream bos1 = new BufferedOutputStream(urlc1.getOutputStream());        // get outputstream of urlc1
                BufferedInputStream bis1 = new BufferedInputStream(new FileInputStream (uploadfile));
                int i1;
                while ((i1 = bis1.read()) != -1)
                {
                    bos1.write(i1);
                }
                bis1.close();
                // Close connection
                bos1.close();

                    //tell the server that this room's list has been uploaded
                    URL urladdsong = new URL(getString(R.string.http_location)+"/writetogenrelist.cgi?roomname=" + roomname);

                    BufferedReader in = new BufferedReader(new InputStreamReader(urladdsong.openStream()));
                    in.readLine();

            } catch (MalformedURLException e) {

                Toast toast = Toast.makeText(MainActivity.this, "malform error", Toast.LENGTH_LONG);
                toast.show();



            } catch (IOException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }
    }

    /**
     * Reads the first line of skipcode<room>.txt, shaped "value|spare", and returns the value; an
     * unreadable file or a line without "|" gives "none". The poller receives the result through
     * get(), and onPostExecute also stores it in nextcommand.
     */
    private class checkforNext extends AsyncTask<String, Void, String> {
        String nextfileinfoline;
        String[] nextfilelinesplit;
        String nextvalue,sparevalue;
        protected String doInBackground(String... params) {

            try {
                URL nexturl = new URL(getString(R.string.http_location)+"/skipcode"+globalroomname+".txt");

                BufferedReader in = new BufferedReader(new InputStreamReader(nexturl.openStream()));

                String line = in.readLine();
                nextfileinfoline=line;
                nextfilelinesplit = nextfileinfoline.split("\\|");
                nextvalue=nextfilelinesplit[0];
                sparevalue=nextfilelinesplit[1];
                in.close();
            } catch (MalformedURLException e) {
            } catch (IOException e) {

                nextvalue="none";
            } catch (Exception e) {
                nextvalue="none";
                e.printStackTrace();

            }

            return nextvalue;
        }
        protected void onPostExecute(final String returnedWord) {
            nextcommand= returnedWord;
        }

    }

    /**
     * Same as checkforNext for pausecode<room>.txt; the poller acts on the values "pause" and
     * "play".
     */
    private class checkforPause extends AsyncTask<String, Void, String> {
        String nextfileinfoline;
        String[] nextfilelinesplit;
        String nextvalue,sparevalue;
        protected String doInBackground(String... params) {

            try {
                URL nexturl = new URL(getString(R.string.http_location)+"/pausecode"+globalroomname+".txt");

                BufferedReader in = new BufferedReader(new InputStreamReader(nexturl.openStream()));

                String line = in.readLine();
                nextfileinfoline=line;
                nextfilelinesplit = nextfileinfoline.split("\\|");
                nextvalue=nextfilelinesplit[0];
                sparevalue=nextfilelinesplit[1];
                in.close();
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                nextvalue="none";
            } catch (Exception e) {
                nextvalue="none";
                e.printStackTrace();
            }

            return nextvalue;
        }
        protected void onPostExecute(final String returnedWord) {
            pausecommand = returnedWord;
        }


    }

    /**
     * Loop body of the poller thread. Each round reads the typed fields, sleeps 5 seconds and
     * fetches the skip and pause codes. It acts on a code if the typed password matches the
     * room's, then refreshes the now and next lines. All UI work goes through the handlers, which
     * run on the main thread.
     */
    class ServerPoller implements Runnable {
        @Override
        public void run() {





            boolean keepPolling = true;
            // isDestroyed turns true only after onDestroy, so rounds keep running while the
            // activity is stopped in the background.
            while (keepPolling && !isDestroyed()) {

                EditText pwEdit = findViewById(R.id.PWText);
                String PWord = pwEdit.getText().toString();

                //get room text
                EditText roomEdit = findViewById(R.id.RoomText);
                String roomname = roomEdit.getText().toString();
                // globalroomname is what checkforNext and checkforPause put into their file names,
                // so it is copied from the field before they run.
                globalroomname = roomname;
                globaldjname = ((EditText) findViewById(R.id.DJText)).getText().toString();


                try{
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // get() blocks this thread until each task has returned, so both codes are fresh
                // before they are tested below.
                try {
                    //store the skip and pause commands that the tasks fetched
                    nextcommand = new checkforNext().execute("room").get();
                    pausecommand = new checkforPause().execute("room").get();


                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }

                String nextstring = nextcommand;
                String pausestring = pausecommand;
                //remove non-ASCII characters from the commands
                nextstring = nextstring.replaceAll("[^\\x00-\\x7F]","");
                pausestring = pausestring.replaceAll("[^\\x00-\\x7F]","");
                //pause was pressed

                if (pausestring.equals("pause")) {
                    // Each request is applied only if the typed password equals the room's stored
                    // one. The pause branch re-reads password and room from the fields, while the
                    // play and next branches use the values read before the sleep.
                    Message message = pauseHandler.obtainMessage();
                    message.arg1 = 5;
                    //check to see if password matches file

                    EditText pwEdit2 = findViewById(R.id.PWText);
                    PWord = pwEdit2.getText().toString();
                    EditText roomEdit2 = findViewById(R.id.RoomText);
                    roomname = roomEdit2.getText().toString();
                    String pwordonfileforthisroom = "none";
                    try {
                        pwordonfileforthisroom=new getroomPWord().execute(roomname).get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    if (PWord.equals(pwordonfileforthisroom)) {
                    pauseHandler.sendMessage(message);
                    }

                }
                if (pausestring.equals("play")) {
                    Message message = playHandler.obtainMessage();
                    message.arg1 = 5;
                    //check to see if password matches file

                    String pwordonfileforthisroom = "none";
                    try {
                        pwordonfileforthisroom=new getroomPWord().execute(roomname).get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    if (PWord.equals(pwordonfileforthisroom)) {
                        playHandler.sendMessage(message);
                    }

                }

                //next song was pressed
                if ("yes".equals(nextstring)) {
                    Message message = nextSongHandler.obtainMessage();
                    message.arg1 = 5;

                    //check to see if password matches file

                    String pwordonfileforthisroom ="none";
                    try {
                        pwordonfileforthisroom=new getroomPWord().execute(roomname).get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    if (PWord.equals(pwordonfileforthisroom)) {

                        nextSongHandler.sendMessage(message);
                    }

                    // Only the local copy becomes "no"; the server's "yes" stays until
                    // launchPlaylist resets it with skipcode=no.
                    nextcommand="no";
                    //keep looping while the jukebox jumps to a new song (creates a little time lag)
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                //refresh the now playing / next song display from the playlist

                try {

                        EditText roomEdit2 = findViewById(R.id.RoomText);
                        String roomname2 = roomEdit2.getText().toString();

                        URL url2;
                        // The playlist is reread each round even when no command came, so the
                        // labels follow the server's list round by round.
                        url2 = new URL(getString(R.string.http_location) + "/playlist" + roomname2 + ".txt");
                        BufferedReader SongIn = new BufferedReader(new InputStreamReader(url2.openStream()));
                        newsong = "";
                        String StrLine = SongIn.readLine();
                        if (StrLine==null){
                            newsong="end of list" + "|end of list" + "|";
                        }else {
                            newsong = StrLine;
                        }

                        // A changed first line means a new current song. On the first successful
                        // round currentsong is "", so the first line counts as a change and
                        // lastsong becomes "", which favoriteHandler would send if the heart were
                        // checked.
                        if (!newsong.equals(currentsong)) {
                            lastsong = currentsong;
                            currentsong = newsong;
                            Message message = favoriteHandler.obtainMessage();
                            message.arg1 = 5;
                            favoriteHandler.sendMessage(message);

                        }

                        StrLine = SongIn.readLine();
                        if (StrLine==null){
                            newnewsong="end of list" + "|end of list" + "|";
                        }else {
                            newnewsong = StrLine;
                        }
                        SongIn.close();


                        // displayHandler reads newsong and newnewsong from the shared fields when
                        // it runs, not from the message.
                        Message message = displayHandler.obtainMessage();
                        message.arg1 = 5;
                        displayHandler.sendMessage(message);

                } catch (MalformedURLException e) {
                } catch (IOException e) {
                    // A missing or unreadable playlist file shows "end of list" for both songs.
                    Message message = displayHandler.obtainMessage();
                    message.arg1 = 5;
                    newsong = "end of list" + "|end of list" + "|";
                    newnewsong="end of list" + "|end of list" + "|";
                    displayHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other failure keeps newsong unless it is empty or the bare "end of list"
                    // title left by launchPlaylist.onPostExecute; those two are rewrapped into the
                    // "title|dj|" form that displayHandler splits.
                    if (newsong.equals("end of list")) {
                        newsong="end of list" + "|end of list" + "|";

                    }
                    if (newsong.equals("")){
                        newsong="end of list" + "|end of list" + "|";
                    }
                    newnewsong = "end of list" + "|end of list" + "|";
                    Message message = displayHandler.obtainMessage();
                    message.arg1 = 5;
                    displayHandler.sendMessage(message);
                }


            }
        }


    }






}
