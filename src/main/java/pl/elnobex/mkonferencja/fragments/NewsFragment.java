/*
 * Shows conference articles with their categories in a swipe-to-refresh list and opens a tapped
 * one in NewsDetailActivity. onCreateView reads the optional category argument, and getNewsList
 * returns articles only while that argument is null. loadNews fetches articles, then categories.
 * One second after the second fetch reports back, it rereads both from the database and hands them
 * to the adapter. A tapped row passes on its article and its category when known, plus, when the
 * photo is cached, a display height scaled to the screen width.
 */
package pl.elnobex.mkonferencja.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.NewsDetailActivity;
import pl.elnobex.mkonferencja.adapter.NewsAdapter;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.Article;
import pl.elnobex.mkonferencja.model.ArticleCategory;

/**
 * Lists articles. When a category name is given, the list stays empty and the name only selects
 * the empty-list text.
 */
public class NewsFragment extends Fragment
{
    private NewsAdapter adapter;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private String category;

    public NewsFragment() {
    }

    /**
     * The category is kept in the arguments, so a fragment recreated through the empty
     * constructor keeps it.
     */
    public static NewsFragment newInstance(String category)
    {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putString("category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_news, container, false);
        // With no arguments, or no stored value, the category is null and all articles are listed.
        category = getArguments() == null ? null : getArguments().getString("category");

        listView = (ListView) rootView.findViewById(R.id.listView);

        emptyView = (TextView) rootView.findViewById(R.id.empty);
        emptyView.setText(R.string.empty_news);

        DatabaseHelper db = new DatabaseHelper(getActivity());
        // When a category is set, this is empty and the adapter starts without items.
        ArrayList<Article> list = getNewsList();
        // compareTo(...) == 0 is an exact, case-sensitive match. Only the two listed names get
        // their own empty text, and any other non-null name gets no_items.
        if (category != null)
        {
            if(category.compareTo("Konkursy") == 0)
                emptyView.setText(R.string.empty_contest);
            else if(category.compareTo("Atrakcje") == 0)
                emptyView.setText(R.string.empty_attractions);
            else
                emptyView.setText(R.string.no_items);
        }


        // Categories are read even when the article list is empty.
        ArrayList<ArticleCategory> categories = db.getArticleCategories();
        db.close();

        adapter = new NewsAdapter(list, categories, getActivity());
        // The screen size is read once here, and its width is used later when a row is tapped.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header is added to this list, so the position indexes the adapter directly.
                Article article = adapter.getItem(position);
                // This local hides the category field. It holds the article's category from the
                // adapter, which may be null.
                ArticleCategory category = adapter.getCategoryForItem(position);

                Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
                intent.putExtra("tag_article", article);
                if (category != null) intent.putExtra("tag_article_category", category);

                Bitmap cachedBitmap = ImageLoader.getCachedBitmap(article.photo);
                // The height keeps the photo's aspect ratio at full screen width, and the multiply
                // comes before the integer division. Example: width 1080 and a 400x300 bitmap give
                // 1080 * 300 / 400 = 810.
                if (cachedBitmap != null) intent.putExtra("tag_image_height", size.x * cachedBitmap.getHeight() / cachedBitmap.getWidth());

                // The shared-element transition named news needs API 21 or later and a cached
                // photo; otherwise the slide animations are used.
                if (cachedBitmap != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptionsCompat options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.imageView), "news");
                    startActivity(intent, options.toBundle());
                }else{
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNews();
            }
        });
        loadNews();

        return rootView;
    }

    // articles are only loaded when no category is set; otherwise an empty list is returned
    private ArrayList<Article> getNewsList()
    {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        ArrayList<Article> list = new ArrayList<>();
        if(category == null) list = db.getArticles();
        db.close();

        return list;
    }

    /**
     * The two fetches run one after the other: categories are requested only after the article
     * fetch reports back.
     */
    private void loadNews()
    {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        final ConferenceDataLoader dataLoader = new ConferenceDataLoader(getActivity());
        dataLoader.fetchArticles(new com.android.volley.RequestQueue.RequestFinishedListener<com.android.volley.toolbox.JsonObjectRequest>() {
            @Override
            public void onRequestFinished(com.android.volley.Request<com.android.volley.toolbox.JsonObjectRequest> response) {
                dataLoader.fetchArticleCategories(new com.android.volley.RequestQueue.RequestFinishedListener<com.android.volley.toolbox.JsonObjectRequest>() {
                    @Override
                    public void onRequestFinished(com.android.volley.Request<com.android.volley.toolbox.JsonObjectRequest> response) {
                        // The reread waits 1000 ms after the category fetch reports back, and the
                        // spinner stays on meanwhile.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DatabaseHelper db = new DatabaseHelper(getActivity());
                                try {
                                    // getNewsList applies the same category rule as the first
                                    // read, so with a category set the list stays empty and the
                                    // empty text is shown.
                                    ArrayList<Article> articles = getNewsList();
                                    ArrayList<ArticleCategory> categories = db.getArticleCategories();
                                    db.close();

                                    if (articles.size() == 0) {
                                        emptyView.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyView.setVisibility(View.INVISIBLE);
                                    }

                                    // Both lists are replaced before matchCategories runs and
                                    // before the adapter is notified.
                                    adapter.categories = categories;
                                    adapter.items = articles;
                                    adapter.matchCategories();

                                    adapter.notifyDataSetChanged();

                                } catch (Exception e) {
                                }

                                // The spinner stops even if the reread threw, because this call is
                                // outside the try.
                                refreshLayout.setRefreshing(false);
                            }
                        }, 1000);
                    }
                });
            }
        });

    }
}
