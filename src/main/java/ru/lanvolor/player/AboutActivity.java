/*
 * Shows the about screen: once the layout is set, a DownloadContentTask fetches /api/text/about
 * from the API servers in the background and renders the answer as HTML into text_container.
 */
package ru.lanvolor.player;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import ru.lanvolor.player.tasks.DownloadContentTask;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView textView = (TextView) findViewById(R.id.text_container);
        PlayerApplication appState = (PlayerApplication) getApplicationContext();
        new DownloadContentTask(textView, appState).execute("/api/text/about");
    }
}
