/*
 * Adapts a list of articles to news rows that show the publish time, an optional category name,
 * the title and a photo. Categories are attached through categoryMap, keyed by article id, which
 * matchCategories builds from the public items and categories lists. getView and
 * getCategoryForItem only read that map. Replacing either list leaves the map stale until
 * matchCategories is called again.
 */
package pl.elnobex.mkonferencja.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DateFormats;
import pl.elnobex.mkonferencja.model.Article;
import pl.elnobex.mkonferencja.model.ArticleCategory;
import pl.elnobex.mkonferencja.util.AppUtils;

public class NewsAdapter extends BaseAdapter {
  public ArrayList<Article> items;
  public ArrayList<ArticleCategory> categories = new ArrayList<>();
  /**
   * Maps an article id to its category. Articles with no matching category have no entry.
   */
  private HashMap<Integer, ArticleCategory> categoryMap = new HashMap<>();

  public NewsAdapter(ArrayList<Article> items, ArrayList<ArticleCategory> categories, Context context) {
    this.items = items;
    this.categories = categories;

    matchCategories();
  }

  /**
   * For each article, picks the first category whose id equals its categoryId and logs the pair.
   * If two articles share an id, the entry ends up with the later article's category.
   */
  public void matchCategories() {
    if (categoryMap == null)
      categoryMap = new HashMap<>();
    categoryMap.clear();

    for (Article item : items) {
      for (ArticleCategory category : categories) {
        if (item.categoryId == category.id) {
          categoryMap.put(item.id, category);
          AppUtils.logError(item.title+" "+item.categoryId+" "+category.name);
          break;
        }
      }
    }
  }

  /**
   * Returns null when the article at that position got no category.
   */
  public ArticleCategory getCategoryForItem(int i) {
    Article item = items.get(i);
    return (categoryMap.get(item.id));
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Article getItem(int i) {
    return items.get(i);
  }

  @Override
  public long getItemId(int i) {
    return 0;
  }

  @Override
  public View getView(int i, View view, ViewGroup parent) {
    NewsViewHolder vh;
    //init view
    if (view == null) {
      //inflate a new view and setup the view holder for future use
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      view = inflater.inflate(R.layout.item_news, parent, false);

      vh = new NewsViewHolder();
      vh.dateView = (TextView) view.findViewById(R.id.textViewNewsDate);
      vh.textView = (TextView) view.findViewById(R.id.textViewNewsText);
      vh.imageView = (ImageView) view.findViewById(R.id.imageView);
      vh.dividerView = (ImageView) view.findViewById(R.id.imageView3);
      vh.dividerView.setColorFilter(ConfigManager.colorAccent);

      view.setTag(vh);

    } else {
      //get our view holder from the convert view
      vh = (NewsViewHolder) view.getTag();
    }

    //bind
    vh.dateView.setVisibility(View.VISIBLE);
    // Visibility is reset to visible first, because a recycled row may have been hidden for an
    // earlier article.
    vh.dividerView.setVisibility(View.VISIBLE);
    Article item = items.get(i);
    ArticleCategory category = categoryMap.get(item.id);
    // A matched category with a non-empty name is appended after a comma. A missing category or an
    // empty name gives the formatted time alone.
    if ((category != null) && (category.name.length() > 0))
      vh.dateView.setText(DateFormats.formatTimestamp(item.publishedAt, DateFormats.dateTimeMinutes) + ", " + category.name);
    else
      vh.dateView.setText(DateFormats.formatTimestamp(item.publishedAt, DateFormats.dateTimeMinutes));
    // A matched category with showPublishedDate 0 hides both the date line and the divider.
    if ((category != null) && (category.showPublishedDate == 0)) {
      vh.dateView.setVisibility(View.GONE);
      vh.dividerView.setVisibility(View.GONE);
    }
    vh.textView.setText(AppUtils.htmlToSpannable(item.title));
    // The placeholder covers the image while the photo loads, so a recycled row never shows the
    // previous article's picture.
    vh.imageView.setImageResource(R.drawable.ic_no_article);
    ImageLoader.displayWithFlagAndListener(vh.imageView, item.photo, false, new ImageLoader.ImageCallback() {
      @Override
      public void onBitmapReady(ImageView iv, Bitmap bitmap, boolean success) {
        if ((success) && (iv != null)) {
          // On a successful load, a view stored under tag_gradient on the image is made visible.
          // This callback does not hide it again on failure.
          View gradient = (View) iv.getTag(R.integer.tag_gradient);
          if (gradient != null)
            gradient.setVisibility(View.VISIBLE);
        }
      }
    });

    return view;
  }

  static class NewsViewHolder {
    public TextView dateView;
    public TextView textView;
    public ImageView imageView;
    public ImageView dividerView;
  }
}
