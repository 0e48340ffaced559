package ru.lanvolor.player.tasks;

import android.os.AsyncTask;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.lanvolor.player.MainActivity;
import ru.lanvolor.player.PlayerApplication;

/**
 * Fetches the stream URLs for a city, area and bitrate, and the list of cities, from the first API
 * server that answers. execute(city, area, bitrate[, "play"]): with "play", playback starts once
 * the list has arrived.
 */
public class DownloadUrlListTask extends AsyncTask<String, Void, Document> {

    private static String serviceUrl = "/api/streams";
    private MainActivity activity;
    private boolean play;

    public DownloadUrlListTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Document doInBackground(String... params) {
        play = params.length > 3 && "play".equals(params[3]);
        String result = DownloadContentTask.request(serviceUrl, "city", params[0], "area", params[1], "bitrate", params[2]);
        if (result == null)
            return null;
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(result)));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Document result) {
        if (result == null)
            return;
        ArrayList<String> urlList = ((PlayerApplication) activity.getApplication()).urlList;
        urlList.clear();
        NodeList streams = result.getElementsByTagName("stream");
        for (int i = 0; i < streams.getLength(); i++)
            urlList.add(((Element) streams.item(i)).getAttribute("href"));
        activity.cityList.clear();
        NodeList cities = result.getElementsByTagName("city");
        for (int i = 0; i < cities.getLength(); i++)
            activity.cityList.add(((Element) cities.item(i)).getAttribute("name"));
        // without a URL PlayAsyncTask would ask for the list again without end
        if (play && !urlList.isEmpty())
            activity.Play();
    }
}
