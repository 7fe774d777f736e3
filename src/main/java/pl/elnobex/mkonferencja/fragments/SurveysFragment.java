/*
 * Lists published surveys from the local database and refreshes them through SurveyApi.
 * onCreateView sets up the RecyclerView with the surveys already stored, then calls loadSurveys,
 * which also runs on swipe-to-refresh and whenever a survey screen returns. A successful fetch
 * rereads the database, shows or hides the empty text and hands the new list to the adapter. An
 * error only stops the spinner, and shows the empty text in one case. The surveys field is shared
 * with the click listener, which uses it to turn a tapped position into a survey id.
 */
package pl.elnobex.mkonferencja.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.SurveyActivity;
import pl.elnobex.mkonferencja.adapter.SurveyAdapter;
import pl.elnobex.mkonferencja.config.ConfigCallback;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.config.SurveyApi;
import pl.elnobex.mkonferencja.model.Survey;
import pl.elnobex.mkonferencja.view.LineDividerDecoration;

public class SurveysFragment extends Fragment {

    private SurveyAdapter adapter;
    private ArrayList<Survey> surveys;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;

    public static SurveysFragment newInstance() {
        return new SurveysFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_survey, container, false);

        emptyView = (TextView) rootView.findViewById(R.id.empty);
        emptyView.setText(R.string.empty_survey);

        RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.recyclerViewSurveys);
        // setHasFixedSize tells the RecyclerView that item changes do not change its own size, so
        // it can skip remeasuring itself.
        rv.setHasFixedSize(true);
        rv.addItemDecoration(new LineDividerDecoration(getContext()));

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        rv.setLayoutManager(llm);

        DatabaseHelper db = new DatabaseHelper(getActivity());
        surveys = db.getPublishedSurveys();
        db.close();

        adapter = new SurveyAdapter(surveys, new SurveyAdapter.SurveyClickListener() {
            @Override
            public void onSurveyClick(int position) {
                Intent intent = new Intent(getActivity(), SurveyActivity.class);
                // The position is looked up in the surveys field, not in the adapter. This works
                // because a reload gives the field and adapter.items the same list.
                intent.putExtra("surveyId", surveys.get(position).id);
                // The request code 100 is not checked when the result comes back; any result
                // reloads the list.
                startActivityForResult(intent, 100);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
            }
        });

        rv.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadSurveys();
                    }
                }
        );
        loadSurveys();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloading here picks up any change made in SurveyActivity, whatever the request or
        // result code.
        loadSurveys();
    }

    private void loadSurveys() {
        // The spinner is turned on through post, so the call waits for the view's message queue;
        // the first call comes from onCreateView.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });

        SurveyApi sa = new SurveyApi(getActivity());
        sa.fetchSurveys(new ConfigCallback() {
            @Override
            public void onSuccess() {
                DatabaseHelper db = new DatabaseHelper(getActivity());
                surveys = db.getPublishedSurveys();
                db.close();

                if (surveys.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    // GONE removes the empty text from the layout completely.
                    emptyView.setVisibility(View.GONE);
                }

                // The field and the adapter now point to the same list, which keeps click
                // positions in step with the rows shown.
                adapter.items = surveys;
                adapter.notifyDataSetChanged();

                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onError(VolleyError error) {
                // The spinner is stopped before anything else on an error.
                swipeRefresh.setRefreshing(false);
                // On error, the empty text is shown only when the error has no networkResponse and
                // nothing is cached. Otherwise its visibility stays as it was.
                if (error.networkResponse == null && surveys.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
