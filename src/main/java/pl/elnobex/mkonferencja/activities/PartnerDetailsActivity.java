/*
 * Displays one partner passed in the launching intent: its name, an optional HTML description, a
 * photo and a row of link buttons. Each button is hidden when its field is null or empty, and the
 * whole row disappears when all eight are hidden. Clicks pass the stored value to
 * AppUtils.openUrl. The email button instead reads the conference from the local database and uses
 * its name when composing the message. No fields are kept; the listeners share only the final
 * partner they capture.
 */
package pl.elnobex.mkonferencja.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.Conference;
import pl.elnobex.mkonferencja.model.Partner;
import pl.elnobex.mkonferencja.util.AppUtils;

/**
 * Shows information about partner
 */
public class PartnerDetailsActivity extends BaseDetailsActivity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_partner_details );

        //get selected element from list
        final Partner partner = (Partner) getIntent().getSerializableExtra( "partner" );

        TextView txtTitle = (TextView) findViewById( R.id.txtPartnerDetailsTitle );
        TextView txtDescription = (TextView) findViewById( R.id.txtPartnerDetailsDescription );
        ImageView imageView = (ImageView) findViewById( R.id.imageView );


        //set data
        txtTitle.setText( partner.name );


        // A null or empty description removes the view rather than leaving an empty gap; otherwise
        // the HTML is converted to a Spannable so its markup and links render.
        if ( !AppUtils.isNullOrEmpty( partner.description ) )
        {
            Spannable spannable = AppUtils.htmlToSpannable( partner.description );
            txtDescription.setText( spannable );
        }
        else
        {
            txtDescription.setVisibility( View.GONE );
        }

        //social buttons
        LinearLayout linearSocialLayout = (LinearLayout) findViewById( R.id.linearSocial );
        AppCompatImageButton btnFacebook = (AppCompatImageButton) findViewById( R.id.imageButtonFacebook );
        AppCompatImageButton btnTwitter = (AppCompatImageButton) findViewById( R.id.imageButtonTwitter );
        AppCompatImageButton btnGooglePlus = (AppCompatImageButton) findViewById( R.id.imageButtonGooglePlus );
        AppCompatImageButton btnLink = (AppCompatImageButton) findViewById( R.id.imageButtonLink );
        AppCompatImageButton btnEmail = (AppCompatImageButton) findViewById( R.id.imageButtonEmail );
        AppCompatImageButton btnLinkedIn = (AppCompatImageButton) findViewById( R.id.imageButtonLinkedIn );
        AppCompatImageButton btnInstagram = (AppCompatImageButton) findViewById( R.id.imageButtonInstagram );
        AppCompatImageButton btnYoutube = (AppCompatImageButton) findViewById( R.id.imageButtonYoutube );


        // Counts the hidden buttons so the container can be removed when the partner has no links
        // at all. There are eight checks, one per button, and the threshold below must match that
        // count if a button is added or removed.
        int hidden = 0;
        if (AppUtils.isNullOrEmpty( partner.socialFacebook ))
        {
            btnFacebook.setVisibility( View.GONE );
            hidden++;
        }
        if (AppUtils.isNullOrEmpty( partner.socialTwitter ))
        {
            btnTwitter.setVisibility( View.GONE );
            hidden++;
        }
        if (AppUtils.isNullOrEmpty( partner.socialGoogle ))
        {
            btnGooglePlus.setVisibility( View.GONE );
            hidden++;
        }
        if (AppUtils.isNullOrEmpty( partner.link ))
        {
            btnLink.setVisibility( View.GONE );
            hidden++;
        }
        if (AppUtils.isNullOrEmpty( partner.socialEmail ))
        {
            btnEmail.setVisibility( View.GONE );
            hidden++;
        }
        if (AppUtils.isNullOrEmpty( partner.socialLinkedIn ))
        {
            btnLinkedIn.setVisibility( View.GONE );
            hidden++;
        }
        if (AppUtils.isNullOrEmpty( partner.socialInstagram ))
        {
            btnInstagram.setVisibility( View.GONE );
            hidden++;
        }
        if (AppUtils.isNullOrEmpty( partner.socialYouTube ))
        {
            btnYoutube.setVisibility( View.GONE );
            hidden++;
        }

        // The row collapses only when all eight fields are empty, e.g. a partner with just a name
        // and description; with even one link the row stays and shows that single button.
        if (hidden == 8)
            linearSocialLayout.setVisibility( View.GONE );


        // Each listener reads the captured partner when tapped. A button whose field is empty is
        // gone and cannot be clicked. Values go to openUrl unchanged, unlike the profile screen,
        // which builds full addresses from bare handles.
        btnFacebook.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                String url =  partner.socialFacebook;
                AppUtils.openUrl( url, PartnerDetailsActivity.this );
            }
        } );

        btnTwitter.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                String url =  partner.socialTwitter;
                AppUtils.openUrl( url, PartnerDetailsActivity.this );
            }
        } );

        btnGooglePlus.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                String url =  partner.socialGoogle;
                AppUtils.openUrl( url, PartnerDetailsActivity.this );
            }
        } );

        btnLink.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                String url =  partner.link;
                AppUtils.openUrl( url, PartnerDetailsActivity.this );
            }
        } );

        btnEmail.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The conference is read on every click, for the mail subject. The helper is closed
                // before the email is composed, so no database handle outlives the click.
                DatabaseHelper databaseHelper = new DatabaseHelper( PartnerDetailsActivity.this );
                Conference conference = databaseHelper.getConference();
                databaseHelper.close();

                AppUtils.sendEmail(PartnerDetailsActivity.this, partner.socialEmail, conference.name);
            }
        } );

        btnLinkedIn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                String url =  partner.socialLinkedIn;
                AppUtils.openUrl( url, PartnerDetailsActivity.this );
            }
        } );

        btnInstagram.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                String url =  partner.socialInstagram;
                AppUtils.openUrl( url, PartnerDetailsActivity.this );
            }
        } );

        btnYoutube.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                String url =  partner.socialYouTube;
                AppUtils.openUrl( url, PartnerDetailsActivity.this );
            }
        } );


        // Loads the partner photo into the header image; the callback body is empty, so loading
        // ends with the image shown and no further step.
        ImageLoader.displayWithListener( imageView, partner.photo, new ImageLoader.ImageCallback()
        {
            @Override
            public void onBitmapReady( ImageView imageView, Bitmap bitmap, boolean fromCache )
            {

            }
        } );


        //make links clickable
        txtTitle.setMovementMethod( LinkMovementMethod.getInstance() );
        // LinkMovementMethod lets links inside spanned text receive taps, and setClickable keeps
        // the view accepting the touch events that this needs.
        txtTitle.setClickable(true);

        txtDescription.setMovementMethod( LinkMovementMethod.getInstance() );
        txtDescription.setClickable(true);
    }
}
