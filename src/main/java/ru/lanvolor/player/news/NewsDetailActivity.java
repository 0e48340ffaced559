/*
 * Shows one news item. onCreate clears the views and starts DownloadNewsDetailXMLTask with the
 * String extra "id", which both NewsItemViewAdapter and NewsService supply. The task fetches the
 * item's XML from the first API domain that answers. Its onPostExecute then fills the title, date
 * and HTML body, and starts image downloads. Inline images in the body load through an ImageGetter
 * whose placeholder drawables are later swapped for the downloaded bitmaps. When no domain yields
 * a document, the activity closes itself.
 */
package ru.lanvolor.player.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.lanvolor.player.MainActivity;
import ru.lanvolor.player.PlayerApplication;
import ru.lanvolor.player.R;

public class NewsDetailActivity extends Activity {

    TextView newsTitle;
    TextView newsDate;
    TextView newsText;
    ImageView newsImage;
    /**
     * Path appended to each API domain, followed by the news id.
     */
    private static String serviceUrl = "/api/news/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        newsTitle = (TextView) findViewById(R.id.newsDetailTitle);
        newsDate = (TextView) findViewById(R.id.newsDetailDate);
        newsText = (TextView) findViewById(R.id.newsDetailText);
        newsImage = (ImageView) findViewById(R.id.newsDetailImage);
        // Blank placeholders are shown until the download finishes or the activity finishes.
        newsTitle.setText("");
        newsDate.setText("");
        newsText.setText("");
        newsImage.setImageResource(android.R.color.transparent);
        Log.i("DETAIL", getIntent().getExtras().getString("id"));
        new DownloadNewsDetailXMLTask().execute(getIntent().getExtras().getString("id"));
    }

    /**
     * Background download and parse of a single news item, and binding it to the views on the main
     * thread.
     */
    private class DownloadNewsDetailXMLTask extends AsyncTask<String, Void, Document> {
        @Override
        protected Document doInBackground(String... urls) {
            Document doc;
            String id = urls[0];
            // Tries the domains in PlayerApplication.apiUrl order. A domain that is unavailable or
            // throws while opening or parsing is skipped silently, and the first parsed document
            // is returned.
            for (String domain: PlayerApplication.apiUrl) {
                try {
                    if (MainActivity.isLiveStreamingAvailable(domain)) {
                        URL url = new URL(domain + NewsDetailActivity.serviceUrl + id);
                        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(url.openStream()));
                        doc.getDocumentElement().normalize();
                        Log.i("DOMAIN", domain);
                        return doc;
                    }
                } catch (Exception e) {
                }
            }
            // Reached when every domain failed or the list is empty. onPostExecute then closes the
            // activity.
            return null;
        }

        @Override
        protected void onPostExecute(Document result){
            if (result == null) {
                NewsDetailActivity.this.finish();
                return;
            }
            // Uses only the first news-item element. The name, date and text each take the value
            // of their first child text node.
            Node newsItem = result.getElementsByTagName("news-item").item(0);
            try
            {
                NewsDetailActivity.this.newsTitle.setText(((Element) newsItem).getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue());
                NewsDetailActivity.this.newsDate.setText(((Element) newsItem).getElementsByTagName("date").item(0).getChildNodes().item(0).getNodeValue());
                // Renders the text as HTML. Each img source gets a placeholder from the
                // ImageGetter below, and the bitmap is fetched afterwards.
                NewsDetailActivity.this.newsText.setText(Html.fromHtml(((Element) newsItem).getElementsByTagName("text").item(0).getChildNodes().item(0).getNodeValue(), new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        // Level 0 is a transparent drawable so the text can lay out immediately.
                        // LoadImage later adds the real bitmap as level 1.
                        LevelListDrawable d = new LevelListDrawable();
                        Drawable empty = getResources().getDrawable(android.R.color.transparent);
                        d.addLevel(0, 0, empty);
                        d.setBounds(0, 0, empty.getIntrinsicWidth(), empty.getIntrinsicHeight());
                        new LoadImage().execute(source, d);
                        return d;
                    }

                    // Downloads one inline image. Its arguments are the source URL String and the
                    // LevelListDrawable returned to Html.
                    class LoadImage extends AsyncTask<Object, Void, Bitmap> {

                        private LevelListDrawable mDrawable;

                        @Override
                        protected Bitmap doInBackground(Object... args) {
                            String source = (String) args[0];
                            mDrawable = (LevelListDrawable) args[1];
                            Log.i("ContentValues", "doInBackground " + source);
                            try (InputStream in = new URL(source).openStream()) {
                                return BitmapFactory.decodeStream(in);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // On any failure the placeholder stays at transparent level 0.
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            if(bitmap!=null) {
                                BitmapDrawable d = new BitmapDrawable(bitmap);
                                // Switching to level 1 and resizing the bounds to the bitmap makes
                                // the drawable show the image at its natural size.
                                mDrawable.addLevel(1, 1, d);
                                mDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                                mDrawable.setLevel(1);
                                // re-set the text so the TextView lays out the loaded image
                                CharSequence t = NewsDetailActivity.this.newsText.getText();
                                NewsDetailActivity.this.newsText.setText(t);
                            }
                        }
                    }
                        }, null));
                // Makes links in the rendered HTML clickable.
                NewsDetailActivity.this.newsText.setMovementMethod(LinkMovementMethod.getInstance());
                // The header image URL is the href attribute of the first image element.
                new DownloadImageTask(NewsDetailActivity.this.newsImage).execute(
                        ((Element) newsItem)
                                .getElementsByTagName("image")
                                .item(0)
                                .getAttributes()
                                .getNamedItem("href")
                                .getNodeValue()
                );
                Log.i("NAME", ((Element) newsItem).getElementsByTagName("name").item(0).getChildNodes().item(0).getNodeValue());
            } catch (Exception e) {
                Log.e("XML", e.toString());
            }
        }
    }
}
