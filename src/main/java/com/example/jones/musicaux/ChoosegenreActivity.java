/*
 * Lets a room's host pick which genres the room offers. On create it looks up the room's password
 * in the server's rooms list, and only if the PWORD extra matches does it load the room's genre
 * list and its chosen genres, pre-checking the chosen ones in a multi-choice list. Taps toggle
 * entries in the shared selectedItems list, and showSelectedItems checks the password again before
 * sending the selection to the server. Every task reads the room name from the launching intent's
 * ROOM extra.
 */
package com.example.jones.musicaux;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ChoosegenreActivity extends AppCompatActivity
{
    /**
     * Filled by the pre-check loop in fillGenrelist, toggled by the click listener and read by
     * showSelectedItems; it holds row text exactly as shown in the list.
     */
    ArrayList<String> selectedItems = new ArrayList<String>();
    ArrayList<String> genrearrayList = new ArrayList<String>();
    ArrayList<String> genrearraycompareList = new ArrayList<String>();
    String returnedPWord = "return";
    /**
     * Stays "none" until the password lookup returns, so showSelectedItems compares against "none"
     * if it is called before then.
     */
    String pwordonfileforthisroom = "none";
    String chosengenres = "";

    public String[] genreList = { "genre1", "genre2", "genre3", "genre4"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Bundle extras = getIntent().getExtras();
        // PWORD must be present, because equals is called on it in both callbacks.
        final String Pword = extras.getString("PWORD");
        String roomname = extras.getString("ROOM");
        //check pword and returned pword against what is on file, when the room list comes back
        new getroomPWord()
        {
            @Override
            protected void onPostExecute(String returnedWord)
            {
                // This override runs on the UI thread without calling super; if the lookup threw
                // before any password was read, returnedWord is null and the comparison below
                // fails.
                pwordonfileforthisroom = returnedWord;
                if (Pword.equals(pwordonfileforthisroom))
                {
                    // The genre list is loaded only after a match, so a wrong password leaves the
                    // list empty.
                    new fillGenrelist().execute();
                }
                else if (!Pword.equals(pwordonfileforthisroom))
                {
                    //Password incorrect
                    Toast.makeText(ChoosegenreActivity.this, "Only HOST can change available genres. Password does not match PW on file for this room", Toast.LENGTH_LONG).show();
                }
            }
        }.execute(roomname);
        // The task's onPostExecute cannot run until onCreate returns on the main thread, so the
        // layout is already set when fillGenrelist later calls findViewById.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choosegenre);
    }
    //END ONCREATE

    public void showSelectedItems(View view)
    {
        String items = "";
        // Rebuilt from scratch on each call; for the selection Rock, Jazz it becomes
        // "Rock|\nJazz|\n", and items becomes "-Rock\n-Jazz\n".
        chosengenres = "";
        //list all selected items
        for (String item : selectedItems)
        {
            //create list of genres for server
            chosengenres = chosengenres + item + "|\n";

            items = items +  "-" + item + "\n";
        }
        //Check password before Toast
        Bundle extras = getIntent().getExtras();
        String Pword = extras.getString("PWORD");
        // The password is checked again against the value on file that was loaded at create.
        if (Pword.equals(pwordonfileforthisroom))
        {
            new setGenres().execute(chosengenres);
            Toast.makeText(this, "You have selected \n" + items, Toast.LENGTH_LONG).show();
        }
        else if (!Pword.equals(pwordonfileforthisroom))
        {
            //Password incorrect
            Toast.makeText(this, "Only HOST can change available genres. Password does not match PW on file for this room", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the pipe-terminated genre lines to entergenres.cgi for the room, reads one line of the
     * reply and ignores it.
     */
    private class setGenres extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            //send the chosen genres to the server
            Intent intent = getIntent();
            Bundle extra=intent.getExtras();
            String roomname = extra.getString("ROOM");

            // Declare the URL of our web content
            try
            {
                // Each ampersand not already followed by "amp;" is replaced before encoding; for
                // example "R&B|\n" becomes "RWRJandWRJB|\n".
                String genres = params[0].replaceAll("&(?!amp;)", "WRJandWRJ");
                URL urladdsong = new URL(getString(R.string.http_location) + "/entergenres.cgi?roomname=" + DatabaseActivity.encodeParam(roomname) + "&genres=" + DatabaseActivity.encodeParam(genres));

                BufferedReader inaddsong =
                        new BufferedReader
                                (new InputStreamReader(urladdsong.openStream()));

                // Reading the first line makes the request go through to a response; its content
                // is discarded.
                inaddsong.readLine();
                inaddsong.close();

            }
            catch (MalformedURLException e)
            {

            }
            catch (IOException e)
            {

            }
            catch (Exception e)
            {

                e.printStackTrace();
            }

            return null;

        }
    }

    /**
     * Reads genrelist<room>.txt into genrearrayList and genreschosen<room>.txt into
     * genrearraycompareList, keeping only the text before the first pipe on each line, then builds
     * the checkable list on the UI thread.
     */
    private class fillGenrelist extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                try
                {
                    Bundle extras = getIntent().getExtras();
                    String roomname = extras.getString("ROOM");
                    URL url = new URL(getString(R.string.http_location) + "/genrelist" + roomname + ".txt");
                    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                    String genreline = in.readLine();
                    // An empty file still adds one placeholder row, "No Songs Entered".
                    if (genreline == null)
                    {
                        genreline = "No Songs Entered";
                    }


                    // A line "Rock|x" keeps "Rock"; an empty line or one starting with a pipe
                    // keeps "".
                    genreline = genreline.split("\\|")[0];
                    genrearrayList.add(genreline);
                    // add the remaining genres
                    while ((genreline = in.readLine()) != null)
                    {

                        genreline = genreline.split("\\|")[0];
                        genrearrayList.add(genreline);
                    }

                    in.close();

                    //list url below is list of currently selected genres ****

                    URL url2 = new URL(getString(R.string.http_location) + "/genreschosen" + roomname + ".txt");
                    BufferedReader in2 = new BufferedReader(new InputStreamReader(url2.openStream()));
                    String chosenline = in2.readLine();
                    if (chosenline == null)
                    {
                        // The same placeholder goes into the chosen list when the chosen file is
                        // empty.
                        chosenline = "No Songs Entered";
                    }


                    chosenline = chosenline.split("\\|")[0];
                    genrearraycompareList.add(chosenline);
                    // add the remaining chosen genres
                    while ((chosenline = in2.readLine()) != null)
                    {
                        chosenline = chosenline.split("\\|")[0];
                        genrearraycompareList.add(chosenline);
                    }

                    // An IOException partway through is swallowed, leaving whatever was read so
                    // far; onPostExecute still runs with those partial lists.
                    in2.close();
                }

                catch (MalformedURLException e)
                {

                }
                catch (IOException e)
                {

                }
            }
            catch (Exception e)
            {

                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            final ListView genreListView = findViewById(R.id.checkable_list);
            // The ListView tracks the check marks itself, while selectedItems is kept separately
            // for sending.
            genreListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

//Place all items from choices list to display list
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ChoosegenreActivity.this, R.layout.rowlayout, R.id.txt_lan, genrearrayList);
            genreListView.setAdapter(adapter);

//if already selected genre...display as selected
            int compareitems = genrearraycompareList.size();
            int genreitems = genrearrayList.size();
            for (int listcount = 0; listcount < genreitems; listcount++)
            {
                String genreitem = genrearrayList.get(listcount);
                for (int comparelistnum = 0; comparelistnum < compareitems; comparelistnum++)
                {
                    if (genrearraycompareList.get(comparelistnum).equalsIgnoreCase(genreitem))
                    {
                        genreListView.setItemChecked(listcount, true);
                        selectedItems.add(genreitem);
                    }
                }
            }
//toggle items in the selected list on click
            genreListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {

                    // The cast expects the row layout's root view to be the TextView.
                    String selectedItem = ((TextView) view).getText().toString();
                    // contains and remove are case-sensitive and remove only the first matching
                    // entry.
                    if (selectedItems.contains(selectedItem))
                    { //if item is already selected then remove it
                        selectedItems.remove(selectedItem);
                    }
                    else
                    {
                        selectedItems.add(selectedItem);
                    }// add item to selected list
                }
            });
        }
    }


    /**
     * Scans roomslist.txt, where each line is "room|password", and returns the password of the
     * room given as the first parameter.
     */
    private class getroomPWord extends AsyncTask<String, Void, String>
    {
        String PWordcompare,roomcompare, roominfoline;
        String[] roomlinesplit;
        @Override
        protected String doInBackground(String... params)
        {
            String inroom = params[0];

            try
            {
//gets whole room info from file and processes in with mapping
                URL url = new URL(getString(R.string.http_location) + "/roomslist.txt");
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream()));
                // An empty file gives a null line, so the split throws; the generic catch then
                // returns the still-null password. A line with no pipe throws at index 1 in the
                // same way.
                String str = in.readLine();
                roominfoline = str;
                roomlinesplit = roominfoline.split("\\|");
                roomcompare = roomlinesplit[0];
                PWordcompare = roomlinesplit[1];
                //strip byte order mark from the first line
                roomcompare= roomcompare.replaceAll("\\uFEFF", "");
// stop once the room matches... break out and return correct PW
                while ((str = in.readLine()) != null && !roomcompare.equals(inroom))
                {
                    roominfoline = str;
                    roomlinesplit = roominfoline.split("\\|");
                    roomcompare = roomlinesplit[0];
                    PWordcompare = roomlinesplit[1];
                }
                if (!roomcompare.equals(inroom))
                {
                    PWordcompare = "nowordonfile";

                }
                in.close();
            }

            catch (MalformedURLException e) {}
            catch (IOException e) {}
            catch (Exception e)
            {

                e.printStackTrace();
            }
            // Returns null when an exception came before the first split.
            return PWordcompare;
        }

        @Override
        protected void onPostExecute(String returnedWord)
        {
            returnedPWord = returnedWord;
        }
    }
}
