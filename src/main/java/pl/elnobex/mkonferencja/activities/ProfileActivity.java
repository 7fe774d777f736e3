/*
 * Shows a participant's profile passed as the "object" extra: avatar, display name, title, bio, a
 * row of social buttons and a floating button that starts a chat. The activity closes at once when
 * no participant arrives. bindSocialLinks hides the buttons for empty fields and turns bare
 * handles into full profile addresses at click time. The chat button checks the locally saved
 * account, then loads chat rooms through ChatManager under a progress indicator. On a result it
 * opens ChatActivity with the participant's id and display name. Leaving through the up button
 * reverses the activity transition on Lollipop and later, and plays slide animations on older
 * versions.
 */
package pl.elnobex.mkonferencja.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.chat.ChatManager;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.Conference;
import pl.elnobex.mkonferencja.model.Participant;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.auth.AccountApi;
import pl.elnobex.mmlogin.auth.RequestCallback;
import pl.elnobex.mmlogin.credentials.User;

public class ProfileActivity extends BaseDetailsActivity
{
    /**
     * Set once in onCreate; the chat callbacks read it later for the receiver id and the name
     * passed to ChatActivity.
     */
    private Participant profile;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_profile );

        //actionbar
        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null )
        {
            actionBar.setDisplayHomeAsUpEnabled( true );
            actionBar.setHomeButtonEnabled( true );
        }

        setTitle( getString( R.string.profile ) );
        // Paints the whole content area with the configured primary colour behind the inflated
        // layout.
        findViewById( android.R.id.content ).setBackgroundColor( ConfigManager.colorPrimary );

        profile = (Participant) getIntent().getSerializableExtra( "object" );
        // finish() goes through the override below, so on older versions the slide-out animation
        // also plays. The else branch ensures no view is bound to a null profile.
        if ( profile == null )
            finish();
        else
        {
            ImageView imageViewImage = (ImageView) findViewById( R.id.imageViewProfileImage );
            TextView textViewName = (TextView) findViewById( R.id.textViewProfileName );
            TextView textViewJob = (TextView) findViewById( R.id.textViewProfileDetail );
            TextView textViewBio = (TextView) findViewById( R.id.textViewProfileBio );

            //avatar
            if ( !AppUtils.isNullOrEmpty( profile.photo ) )
                ImageLoader.display( imageViewImage, profile.photo );
            else
                imageViewImage.setImageResource( R.drawable.ic_no_avatar );

            //profile data
            String profileName = (!AppUtils.isNullOrEmpty( profile.firstName )) ? profile.firstName + " " + profile.lastName : profile.nick;
            // The name uses first and last name when a first name exists, e.g. first name "A" and
            // last name "B" give "A B"; otherwise the nick is shown.
            textViewName.setText( profileName );

            // A null or empty title or bio becomes an empty string, so the view shows nothing
            // instead of the text null.
            String profileJob = (!AppUtils.isNullOrEmpty( profile.title )) ? profile.title : "";
            textViewJob.setText( profileJob );

            String profileBio = (!AppUtils.isNullOrEmpty( profile.bio )) ? profile.bio : "";
            textViewBio.setText( profileBio );


            //social media buttons
            bindSocialLinks( profile );


            //chat button
            final AccountApi accountApi = new AccountApi( this );
            // The check below allows for a null saved user, e.g. when nobody has signed in; the
            // user is captured for the click handler.
            final User user = accountApi.getSavedUser();

            FloatingActionButton fab = (FloatingActionButton) findViewById( R.id.fabNewChat );
            //hide if myself
            if ( user != null && user.id == profile.id )
                fab.setVisibility( View.GONE );

            // Tints the button with the accent colour through a one-entry ColorStateList whose
            // only colour is the accent.
            fab.setBackgroundTintList( new ColorStateList( new int[][] { { 0 } }, new int[] { ConfigManager.colorAccent } ) );
            fab.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    // Order matters: login is tested first, then the saved user's public flag, so
                    // only a logged-in, public user reaches the chat.
                    if ( !accountApi.isLoggedIn() )
                    {
                        Toast.makeText( ProfileActivity.this, getString( R.string.alert_chat_must_be_login ), Toast.LENGTH_SHORT ).show();
                    }
                    else if ( !user.isPublic )
                    {
                        Toast.makeText( ProfileActivity.this, getString( R.string.alert_user_public ), Toast.LENGTH_SHORT ).show();
                    }
                    else
                    {
                        //open chat
                        try
                        {
                            // The progress is removed on every path below: either result callback,
                            // cancel, or an exception while creating the manager or starting the
                            // load.
                            showProgress( getString( R.string.loading ) );

                            // The manager is built for the saved user's id, while the receiver
                            // passed to ChatActivity is the profile shown on this screen.
                            ChatManager chat = new ChatManager( ProfileActivity.this, user.id );
                            chat.loadRooms( new RequestCallback()
                            {
                                @Override
                                public void onJsonResult( JSONObject jsonObject )
                                {
                                    // Both result callbacks do the same thing: remove the
                                    // progress, open ChatActivity with receiverId and name extras,
                                    // and slide it in from the right.
                                    hideProgress();

                                    Intent intent = new Intent( ProfileActivity.this, ChatActivity.class );
                                    intent.putExtra( "receiverId", profile.id );
                                    intent.putExtra( "name", !AppUtils.isNullOrEmpty( profile.firstName ) ? profile.firstName + " " + profile.lastName : profile.nick );

                                    startActivity( intent );
                                    overridePendingTransition( R.anim.slide_in_right, R.anim.slide_from_center_to_left );
                                }

                                @Override
                                public void onCancel()
                                {
                                    // Cancelling only removes the progress and leaves the user on
                                    // the profile.
                                    hideProgress();
                                }

                                @Override
                                public void onResult( Object o )
                                {
                                    hideProgress();

                                    Intent intent = new Intent( ProfileActivity.this, ChatActivity.class );
                                    intent.putExtra( "receiverId", profile.id );
                                    intent.putExtra( "name", !AppUtils.isNullOrEmpty( profile.firstName ) ? profile.firstName + " " + profile.lastName : profile.nick );

                                    startActivity( intent );
                                    overridePendingTransition( R.anim.slide_in_right, R.anim.slide_from_center_to_left );
                                }
                            } );
                        }
                        catch ( Exception e )
                        {
                            // Any exception from creating the manager or starting the load is
                            // swallowed after the progress is removed, so the screen stays usable.
                            hideProgress();
                        }
                    }
                }
            } );
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Returning true marks the up click as handled; every other item goes to the base class.
        boolean ret = false;

        switch ( item.getItemId() )
        {
            case android.R.id.home:
                // On Lollipop and later, finishAfterTransition reverses the entering transition;
                // older versions call finish, whose override plays the slide animations.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                    finishAfterTransition();
                else
                    finish();

                ret = true;

                break;

            default:
                ret = super.onOptionsItemSelected( item );
                break;
        }

        return ret;
    }

    @Override
    public void finish()
    {
        super.finish();
        // Runs after super.finish so the slide pair replaces the default exit animation; newer
        // versions leave the exit to the transition framework.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            overridePendingTransition( R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right );
    }

    /**
     * Follows the same hide-and-count rule as the partner screen, but with seven buttons and no
     * website link, so the row collapses at seven. Each handler reads its field when tapped and,
     * if the value looks like a bare handle, prefixes that service's profile base address.
     */
    private void bindSocialLinks( final Participant participant )
    {
        LinearLayout linearSocialLayout = (LinearLayout) findViewById( R.id.linearSocial );
        AppCompatImageButton btnFacebook = (AppCompatImageButton) findViewById( R.id.imageButtonFacebook );
        AppCompatImageButton btnTwitter = (AppCompatImageButton) findViewById( R.id.imageButtonTwitter );
        AppCompatImageButton btnGooglePlus = (AppCompatImageButton) findViewById( R.id.imageButtonGooglePlus );
        AppCompatImageButton btnEmail = (AppCompatImageButton) findViewById( R.id.imageButtonEmail );
        AppCompatImageButton btnLinkedIn = (AppCompatImageButton) findViewById( R.id.imageButtonLinkedIn );
        AppCompatImageButton btnYoutube = (AppCompatImageButton) findViewById( R.id.imageButtonYoutube );
        AppCompatImageButton btnInstagram = (AppCompatImageButton) findViewById( R.id.imageButtonInstagram );

        //hide element if no data
        int hidden = 0;
        if ( AppUtils.isNullOrEmpty( participant.socialFacebook ) )
        {
            btnFacebook.setVisibility( View.GONE );
            hidden++;
        }
        if ( AppUtils.isNullOrEmpty( participant.socialTwitter ) )
        {
            btnTwitter.setVisibility( View.GONE );
            hidden++;
        }
        if ( AppUtils.isNullOrEmpty( participant.socialGoogle ) )
        {
            btnGooglePlus.setVisibility( View.GONE );
            hidden++;
        }
        if ( AppUtils.isNullOrEmpty( participant.socialEmail ) )
        {
            btnEmail.setVisibility( View.GONE );
            hidden++;
        }
        if ( AppUtils.isNullOrEmpty( participant.socialLinkedIn ) )
        {
            btnLinkedIn.setVisibility( View.GONE );
            hidden++;
        }
        if ( AppUtils.isNullOrEmpty( participant.socialYoutube ) )
        {
            btnYoutube.setVisibility( View.GONE );
            hidden++;
        }
        if ( AppUtils.isNullOrEmpty( participant.socialInstagram ) )
        {
            btnInstagram.setVisibility( View.GONE );
            hidden++;
        }

        //hide the whole row if all buttons are hidden
        if ( hidden == (7) )
            linearSocialLayout.setVisibility( View.GONE );

        //bind click listeners
        btnFacebook.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // A value counts as a full address if it contains http or a service fragment. E.g.
                // "someuser" becomes the base address plus "someuser", while "fb.me/someuser" is
                // opened as it is.
                String url = (!participant.socialFacebook.contains( "http" ) &&
                        !participant.socialFacebook.contains( "facebook" ) &&
                        !participant.socialFacebook.contains( "fb.me" ) &&
                        !participant.socialFacebook.contains( "fb.com" ))
                        ? "https://www.facebook.com/" + participant.socialFacebook : participant.socialFacebook;

                AppUtils.openUrl( url, ProfileActivity.this );
            }
        } );
        btnTwitter.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Bare handles go after the service base address; values containing http or the
                // service name are opened unchanged.
                String url = (!participant.socialTwitter.contains( "http" ) &&
                        !participant.socialTwitter.contains( "twitter" ))
                        ? "https://twitter.com/" + participant.socialTwitter : participant.socialTwitter;

                AppUtils.openUrl( url, ProfileActivity.this );
            }
        } );
        btnGooglePlus.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Bare handles get a plus sign unless they already contain one or are all digits:
                // "name" becomes base plus "+name", while "12345" becomes base plus "12345".
                String url = (!participant.socialGoogle.contains( "http" ) &&
                        !participant.socialGoogle.contains( "google" ))
                        ? "https://plus.google.com/" + (!participant.socialGoogle.contains( "+" ) && !TextUtils.isDigitsOnly( participant.socialGoogle ) ? "+" : "") + participant.socialGoogle : participant.socialGoogle;

                AppUtils.openUrl( url, ProfileActivity.this );
            }
        } );
        btnEmail.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The conference is read on every click, for the mail subject. The helper is closed
                // before the email intent starts, so no database handle is kept.
                DatabaseHelper databaseHelper = new DatabaseHelper( getBaseContext() );
                Conference conference = databaseHelper.getConference();
                databaseHelper.close();

                AppUtils.sendEmail( ProfileActivity.this, participant.socialEmail, conference.name );
            }
        } );
        btnLinkedIn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // LinkedIn handles are placed under the in/ path; values containing http or
                // linkedin are used unchanged.
                String url = (!participant.socialLinkedIn.contains( "http" ) &&
                        !participant.socialLinkedIn.contains( "linkedin" ))
                        ? "https://www.linkedin.com/in/" + participant.socialLinkedIn : participant.socialLinkedIn;

                AppUtils.openUrl( url, ProfileActivity.this );
            }
        } );
        btnYoutube.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Same rule: without http or the service name in the value, the handle is appended
                // to the base address.
                String url = (!participant.socialYoutube.contains( "http" ) &&
                        !participant.socialYoutube.contains( "youtube" ))
                        ? "https://www.youtube.com/" + participant.socialYoutube : participant.socialYoutube;

                AppUtils.openUrl( url, ProfileActivity.this );
            }
        } );
        btnInstagram.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Same rule for Instagram: a bare handle is appended to the base address, and
                // anything else is opened as stored.
                String url = (!participant.socialInstagram.contains( "http" ) &&
                        !participant.socialInstagram.contains( "instagram" ))
                        ? "https://www.instagram.com/" + participant.socialInstagram : participant.socialInstagram;

                AppUtils.openUrl( url, ProfileActivity.this );
            }
        } );
    }
}
