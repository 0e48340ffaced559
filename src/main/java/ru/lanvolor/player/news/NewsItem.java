/*
 * Holds one news entry as five strings, kept package-private so only classes of the news package
 * read them.
 */
package ru.lanvolor.player.news;

public class NewsItem {
    String id;
    String title;
    String date;
    String text;
    String photoUrl;

    public NewsItem(String id, String title, String date, String text, String photoUrl) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.text = text;
        this.photoUrl = photoUrl;
    }
}
