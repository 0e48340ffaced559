/*
 * Binds a list of NewsItem objects to cards in a RecyclerView and opens NewsDetailActivity when a
 * card is tapped. onBindViewHolder stores the item's id as a view tag, and the click listener set
 * in onCreateViewHolder reads that tag back. The list is held by reference, as passed to the
 * constructor.
 */
package ru.lanvolor.player.news;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.lanvolor.player.R;

public class NewsItemViewAdapter extends RecyclerView.Adapter<NewsItemViewAdapter.NewsViewHolder> {

    /**
     * Caches the card's child views so binding does not repeat findViewById.
     */
    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView newsTitle;
        TextView newsDate;
        TextView newsText;
        ImageView newsImage;

        NewsViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.newsItem);
            newsTitle = (TextView) itemView.findViewById(R.id.newsTitle);
            newsDate = (TextView) itemView.findViewById(R.id.newsDate);
            newsText = (TextView) itemView.findViewById(R.id.newsText);
            newsImage = (ImageView) itemView.findViewById(R.id.newsImage);
        }
    }

    private List<NewsItem> news;

    public NewsItemViewAdapter(List<NewsItem> news) {
        this.news = news;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.news_item, viewGroup, false);
        // The listener reads the tag from the inflated root view. The id only reaches it when that
        // root is the CardView with id newsItem, which is where onBindViewHolder stores it.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Click", (String) view.getTag(R.id.newsItem));
                Context context = view.getContext();
                Intent intent = new Intent(context, NewsDetailActivity.class);
                // The id goes as a String extra, which is the type NewsDetailActivity reads.
                intent.putExtra("id", (String) view.getTag(R.id.newsItem));
                context.startActivity(intent);
            }
        });
        return new NewsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        // The tag is rewritten on every bind, so a recycled card opens the item it currently
        // shows.
        holder.cardView.setTag(R.id.newsItem, news.get(position).id);
        holder.newsTitle.setText(news.get(position).title);
        holder.newsDate.setText(news.get(position).date);
        holder.newsText.setText(Html.fromHtml(news.get(position).text));
        // Starts a new image download on every bind, including when a card is recycled.
        new DownloadImageTask(holder.newsImage).execute(news.get(position).photoUrl);
    }

    @Override
    public int getItemCount() {
        return news.size();
    }
}
