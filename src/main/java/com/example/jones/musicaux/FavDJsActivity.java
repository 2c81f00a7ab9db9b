/*
 * Lists the likes recorded for a room: a background task downloads the server's likes file for the
 * ROOM extra, and onPostExecute shows each line as a row in the likes list.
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

public class FavDJsActivity extends AppCompatActivity {
    public String[] likesList = {"song1", "song2", "song3", "song4"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        likesList[0] = "zero";
        // Started before setContentView; onPostExecute, which looks up the list view, runs on the
        // main thread only after onCreate returns.
        displayLikeslist displaysongs = new displayLikeslist();
        displaysongs.execute();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_djs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



    }
    /**
     * Reads every line into likesarrayList; an empty file yields a single placeholder row, while a
     * failed download leaves the list empty and shows no rows.
     */
    private class displayLikeslist extends AsyncTask<Void, Void, Void> {
        String textResult;
        ArrayList<String> likesarrayList = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            likesList[0] = "test1";
            try {
                Bundle extras = getIntent().getExtras();
                String roomname = extras.getString("ROOM");

                URL url = new URL(getString(R.string.http_location) + "/likes" + roomname + ".txt");
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                String space;
                space = in.readLine();
                if (space==null) {
                    space="No Likes Entered In The Room";
                }
                likesarrayList.add(space);
                while ((space = in.readLine()) != null) {
                    likesarrayList.add(space);

                }
                in.close();
                textResult = space;
            } catch (MalformedURLException e) {

            } catch (IOException e) {

            } catch (Exception e) {
                e.printStackTrace();
            }
        likesList[0] = textResult;
        return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            likesList[0] = textResult;
            ListView audioView = findViewById(R.id.likesView);

            // The adapter wraps likesarrayList as filled in the background, one row per line.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(FavDJsActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, likesarrayList);
            audioView.setAdapter(adapter);
            super.onPostExecute(result);
        }
    }

}
