/*
 * Downloads help.txt from the server address in R.string.http_location and shows each line, in
 * file order, as a row of playlistView in the reused playlist layout. The displayHelp task reads
 * the file off the UI thread and binds the list in onPostExecute; an empty file shows one
 * placeholder row, and a request that fails before any line is read leaves the list empty.
 */
package com.example.jones.musicaux;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Help extends AppCompatActivity {
    public String[] playList = {"song1", "song2", "song3", "song4"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        playList[0] = "zero";
        // Started before setContentView; the list view is looked up only in onPostExecute, which
        // runs on the UI thread after onCreate returns.
        new displayHelp().execute();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private class displayHelp extends AsyncTask<Void, Void, Void> {
        String textResult;
        ArrayList<String> playlistarrayList = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... arg0) {
            playList[0] = "test1";

            try {
                String line;
                // The ROOM value is discarded; with no extras this throws and the outer catch
                // leaves the list empty.
                getIntent().getExtras().getString("ROOM");

                try {
                    // Create a URL for the desired page
                    URL url = new URL(getString(R.string.http_location)+"/help.txt");
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(url.openStream()));
                    // An empty file yields the placeholder as the only row; otherwise every line
                    // is added in order.
                    line = in.readLine();
                    if(line==null){
                        line="No Songs Entered";
                    }
                    playlistarrayList.add(line);
                    while ((line = in.readLine()) != null)
                    {
                        playlistarrayList.add(line);
                    }
                    in.close();
                    textResult = line;

                } catch (MalformedURLException me) {
                } catch (IOException ioe) {
                }

            } catch (Exception conx) {
                conx.printStackTrace();
            }

            playList[0] = textResult;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            playList[0] = textResult;
            ListView audioView = findViewById(R.id.playlistView);
            // Rows appear as read, unsorted.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(Help.this, android.R.layout.simple_list_item_1, android.R.id.text1, playlistarrayList);
            audioView.setAdapter(adapter);
            super.onPostExecute(aVoid);
        }
    }
}
