/*
 * Shows either the privacy policy or the terms of use in a link-enabled text view inside a
 * pull-to-refresh layout, chosen by the boolean "regulations" intent extra. loadContent runs at
 * creation and again on each swipe. It shows the spinner and asks ConferenceDataLoader to fetch
 * the chosen document. When the request finishes, it waits one second, then reads the text from
 * shared preferences and renders its HTML. The response object itself is never read; the screen
 * shows whatever the preference holds at that moment.
 */
package pl.elnobex.mkonferencja.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.util.AppUtils;

/**
 * Shows Privacy Policy or Regulations from server
 */
public class PrivacyPolicyActivity extends BaseDetailsActivity
{
    private TextView policyText;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set once in onCreate; it decides both the title and which document every later loadContent
     * call fetches.
     */
    private boolean showRegulations;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_privacy_policy );

        //there will be Privacy Policy or terms of use
        showRegulations = getIntent().getBooleanExtra( "regulations", false );
        if (showRegulations)
            setTitle( R.string.menu_main_regulation );

        policyText = (TextView) findViewById( R.id.txtPrivacyPolicy );
        policyText.setMovementMethod( LinkMovementMethod.getInstance() );
        policyText.setClickable( true );

        refreshLayout = (SwipeRefreshLayout) findViewById( R.id.swipe_refresh_layout );
        refreshLayout.setColorSchemeColors( ConfigManager.colorAccent );
        refreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                loadContent();
            }
        } );

        loadContent();
    }

    private void loadContent()
    {
        //show loading
        refreshLayout.post( new Runnable()
        {
            @Override
            public void run()
            {
                // Posted to the view's queue so it runs once the layout is attached; setting
                // refreshing directly during onCreate may not show the indicator.
                refreshLayout.setRefreshing( true );
            }
        } );

        ConferenceDataLoader dataLoader = new ConferenceDataLoader( this );
        if ( !showRegulations )
        {
            dataLoader.fetchPrivacyPolicy( new RequestQueue.RequestFinishedListener<JsonObjectRequest>()
            {
                @Override
                public void onRequestFinished( Request<JsonObjectRequest> response )
                {
                    // Runs on the main thread after 1000 ms. The spinner is stopped only here, so
                    // it stays visible for as long as the finished-request callback has not run.
                    new Handler().postDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String privacyPolicy = AppUtils.getStringPref( PrivacyPolicyActivity.this, "PrivacyPolicy", "PrivacyPolicy" );
                            policyText.setText( AppUtils.htmlToSpannable( privacyPolicy ) );
                            refreshLayout.setRefreshing( false );
                        }
                    }, 1000 );
                }
            } );
        }
        else
        {
            // Same flow for the terms of use, reading the Regulations preference instead.
            dataLoader.fetchTermsOfUse( new RequestQueue.RequestFinishedListener<JsonObjectRequest>()
            {
                @Override
                public void onRequestFinished( Request<JsonObjectRequest> response )
                {
                    new Handler().postDelayed( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String regulations = AppUtils.getStringPref( PrivacyPolicyActivity.this, "Regulations", "Regulations" );
                            policyText.setText( AppUtils.htmlToSpannable( regulations ) );
                            refreshLayout.setRefreshing( false );
                        }
                    }, 1000 );
                }
            } );
        }
    }
}
