/*
 * Shows the news list: the activity sets up a vertical RecyclerView and hands it to
 * DownloadNewsXMLTask, which runs with the application object as its input.
 */
package ru.lanvolor.player.news;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import ru.lanvolor.player.PlayerApplication;
import ru.lanvolor.player.R;
import ru.lanvolor.player.tasks.DownloadNewsXMLTask;

public class NewsActivity extends AppCompatActivity {

    private RecyclerView newsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        newsList = (RecyclerView) findViewById(R.id.newsList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        newsList.setLayoutManager(llm);
        // Declares that item changes do not resize the RecyclerView itself.
        newsList.setHasFixedSize(true);
        Log.i("NEWS", "Updating...");
        // The task is started on every onCreate, so recreating the activity downloads the list
        // again.
        new DownloadNewsXMLTask(newsList).execute(((PlayerApplication) getApplication()));
    }

}
