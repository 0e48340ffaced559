/*
 * Loads the news list. In the background it POSTs the saved city to /api/news through
 * DownloadContentTask.request and turns each news-item element of the XML answer into a NewsItem.
 * On the main thread it sets that list on the RecyclerView through a new NewsItemViewAdapter.
 * Without an answer, or with XML that fails to parse, the task yields null and the view is left
 * unchanged.
 */
package ru.lanvolor.player.tasks;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.lanvolor.player.MainActivity;
import ru.lanvolor.player.PlayerApplication;
import ru.lanvolor.player.news.NewsItem;
import ru.lanvolor.player.news.NewsItemViewAdapter;

public class DownloadNewsXMLTask extends AsyncTask<PlayerApplication, Void, ArrayList<NewsItem>> {

    private RecyclerView newsList;

    public DownloadNewsXMLTask(RecyclerView newsList) {
        this.newsList = newsList;
    }

    @Override
    protected ArrayList<NewsItem> doInBackground(PlayerApplication... apps) {
        String city = apps[0].appSettings.getString(MainActivity.APP_PREFERENCES_CITY, "");
        String result = DownloadContentTask.request("/api/news", "city", city);
        if (result == null)
            return null;
        ArrayList<NewsItem> items = new ArrayList<NewsItem>();
        try {
            NodeList newsItems = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(result))).getElementsByTagName("news-item");
            for (int i = 0; i < newsItems.getLength(); i++) {
                Element item = (Element) newsItems.item(i);
                // A news-item lacking a name, date, text or image element makes item(0) null, and
                // the exception ends in the catch, so the whole list is dropped, not just that
                // item.
                items.add(new NewsItem(item.getAttribute("id"), childText(item, "name"), childText(item, "date"),
                        childText(item, "text"), ((Element) item.getElementsByTagName("image").item(0)).getAttribute("href")));
            }
        } catch (Exception e) {
            return null;
        }
        return items;
    }

    /**
     * Takes the first element with that tag anywhere below item, nested ones included, and returns
     * all of its text.
     */
    private static String childText(Element item, String name) {
        return item.getElementsByTagName(name).item(0).getTextContent();
    }

    @Override
    protected void onPostExecute(ArrayList<NewsItem> items) {
        if (items != null)
            newsList.setAdapter(new NewsItemViewAdapter(items));
    }
}
