/*
 * Shows the single conference stored in the local database: its title, a date range built from
 * yyyy-MM-dd strings, an HTML description, the venue address with a map marker, and share,
 * facility-map and social-link buttons. All data is read once in onCreateView and captured by the
 * click listeners, except that the share and e-mail actions read the conference from the database
 * again when tapped. A transparent image laid over the map switches off the enclosing ScrollView's
 * touch interception while a finger is on it, so dragging the map does not scroll the page.
 */
package pl.elnobex.mkonferencja.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.FacilityMapActivity;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.model.Conference;
import pl.elnobex.mkonferencja.model.Place;
import pl.elnobex.mkonferencja.util.AppUtils;

public class ConferenceInfoFragment extends Fragment {

    public ConferenceInfoFragment() {
        // Required empty public constructor
    }

    public static ConferenceInfoFragment newInstance() {
        return new ConferenceInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_conference_info, container, false);

        // The helper is closed right after both reads; the returned objects are used afterwards
        // without it.
        DatabaseHelper helper = new DatabaseHelper(getActivity());
        final Conference conference = helper.getConference();
        final Place place = helper.getAddress();
        helper.close();

        // Without a stored conference the whole process exits. The return only satisfies the
        // compiler, since System.exit does not return normally.
        if (conference == null) {
            System.exit(0);
            return layout;
        }

        Button buttonFacilityMap = (Button) layout.findViewById(R.id.buttonFacilityMap);
        // The button is shown and wired only when the facility-map module is enabled; otherwise it
        // keeps the visibility the layout gives it and has no click handler.
        if (ConfigManager.moduleFacilityMap.enabled) {
            buttonFacilityMap.setVisibility(View.VISIBLE);
            buttonFacilityMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FacilityMapActivity.class);
                    startActivity(intent);

                    // Called right after startActivity so these two animations replace the default
                    // transition for this launch.
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                }
            });
        }

        Button buttonShare = (Button) layout.findViewById(R.id.buttonShareConf);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share text is built at tap time from a fresh database read, not from the
                // conference captured above.
                startActivity(Intent.createChooser(createShareIntent(), getString(R.string.share)));
            }
        });

        TextView textViewConfTitle = (TextView) layout.findViewById(R.id.textViewConfTitle);
        TextView textViewConfDate = (TextView) layout.findViewById(R.id.textViewConfDate);
        TextView textViewPlace = (TextView) layout.findViewById(R.id.textViewConfAddress);
        TextView textViewAddressLine2 = (TextView) layout.findViewById(R.id.textViewConfAddress2);
        TextView textViewConfText = (TextView) layout.findViewById(R.id.textViewConfText);

        // The stored format fixes the character positions used below: in YYYY-03-14 the month is
        // characters 5 to 7, "03", and the day is characters 8 to 10, "14".
        final String formatDb = "yyyy-MM-dd";
        final String formatDate = "dd MMM";
        final String formatDisplayWithYear = "dd MMM yyyy";

        SimpleDateFormat formatter = new SimpleDateFormat(formatDb, Locale.getDefault());
        // The start date stands in for an empty end date. Stays empty if the date fails to parse,
        // so the label may show only the start part or nothing.
        String dateToDisplay = "";
        try {
            Date reformattedDate = formatter.parse(TextUtils.isEmpty(conference.endDate) ? conference.startDate : conference.endDate);
            // This formatter includes the year; its result ends every date label built below.
            SimpleDateFormat formatterToDisplay = new SimpleDateFormat(formatDisplayWithYear, Locale.getDefault());
            dateToDisplay = formatterToDisplay.format(reformattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        textViewConfTitle.setText(conference.name.trim());
        // startDate must be non-null because equals is called on it first. A single-day event or a
        // missing end date shows only that one date with year, e.g. "14 Mar 2018" in an English
        // locale.
        if (conference.startDate.equals(conference.endDate) || TextUtils.isEmpty(conference.endDate)) {
            textViewConfDate.setText(dateToDisplay);
        } else {
            // Both substrings rely on the yyyy-MM-dd layout and need endDate to be at least ten
            // characters long; only the month digits are compared, not the year.
            String startMonth = conference.startDate.substring(5, 7);
            String endMonth = conference.endDate.substring(5, 7);
            if (startMonth.equals(endMonth)) {
                // Same month, so only the start day is prefixed: a start of YYYY-03-12 and an end
                // of YYYY-03-14 give "12 - 14 Mar YYYY".
                textViewConfDate.setText(conference.startDate.substring(8, 10) + " - " + dateToDisplay);
            } else {
                // The months differ, so the start gets day and month without the year. For
                // example, March 30 to April 2 shows "30 Mar - 02 Apr YYYY" in an English locale.
                // A failed parse leaves the start part empty, giving " - " followed by the end
                // part.
                formatter = new SimpleDateFormat(formatDb, Locale.getDefault());
                String startDateToDisplay = "";
                try {
                    Date reformattedDate = formatter.parse(conference.startDate);
                    SimpleDateFormat formatterToDisplay = new SimpleDateFormat(formatDate, Locale.getDefault());
                    startDateToDisplay = formatterToDisplay.format(reformattedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                textViewConfDate.setText(startDateToDisplay + " - " + dateToDisplay);
            }
        }

        // The description is HTML. LinkMovementMethod together with setClickable makes the links
        // inside it respond to taps.
        textViewConfText.setText(AppUtils.htmlToSpannable(conference.description));
        textViewConfText.setMovementMethod(LinkMovementMethod.getInstance());
        textViewConfText.setClickable(true);

        // The address reads "street building, postalCode city", or "street building/local,
        // postalCode city" with a local number. With a venue name, the name goes on the first line
        // and the address on a second line shown here. Without a name, the address takes the first line.
        String address = place.addressLine();
        if (!AppUtils.isNullOrEmpty(place.name)) {
            textViewPlace.setText(place.name);
            textViewAddressLine2.setText(address);
            textViewAddressLine2.setVisibility(View.VISIBLE);
        } else {
            textViewPlace.setText(address);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The callback runs once the map is ready, after this method has returned; place is final
        // so the callback can capture it.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The user's own location layer stays off, so the venue marker is the only
                // position shown.
                googleMap.setMyLocationEnabled(false);
                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                LatLng latLng = new LatLng(place.latitude, place.longitude);
                bounds.include(latLng);
                // The marker title is the venue name, which may be empty when the address took the
                // first text line above.
                MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(place.name);
                googleMap.addMarker(markerOptions);
                // Center the camera on the place with a zoom of 15.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            }
        });

        // workaround for allowing scrolling in scrollview while using google map
        final ScrollView scrollContainer = (ScrollView) layout.findViewById(R.id.scrollView);

        ImageView transparentImageView = (ImageView) layout.findViewById(R.id.transparent_image);

        // The image lies over the map. While a finger is down or moving, the ScrollView is told
        // not to intercept, so drags reach the map. On release, interception is allowed again.
        transparentImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // getAction is used rather than getActionMasked, so secondary-pointer actions fall
                // into the default branch.
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        scrollContainer.requestDisallowInterceptTouchEvent(true);
                        // Disable touch on transparent view
                        return false;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        scrollContainer.requestDisallowInterceptTouchEvent(false);
                        // Consumes the release after re-enabling the ScrollView's interception.
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        scrollContainer.requestDisallowInterceptTouchEvent(true);
                        // Returning false here, as on down, leaves the move unconsumed so the map
                        // beneath can handle it.
                        return false;

                    default:
                        // Any other action is consumed without changing the intercept flag.
                        return true;
                }
            }
        });

        setupSocialButtons(layout, conference);

        return layout;
    }

    /**
     * Only calls the base class; all view setup happens in onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Hides each of the eight buttons whose link is null or empty and counts the hidden ones; when
     * all eight are hidden, the whole social row is hidden too. Listeners are attached to every
     * button, hidden or not, and most open the captured conference's link through
     * AppUtils.openUrl.
     */
    private void setupSocialButtons(View layout, final Conference conference) {
        LinearLayout linearSocial = (LinearLayout) layout.findViewById(R.id.linearSocial);

        AppCompatImageButton imageButtonFacebook = (AppCompatImageButton) layout.findViewById(R.id.imageButtonMainFacebook);
        AppCompatImageButton imageButtonTwitter = (AppCompatImageButton) layout.findViewById(R.id.imageButtonMainTwitter);
        AppCompatImageButton imageButtonGooglePlus = (AppCompatImageButton) layout.findViewById(R.id.imageButtonMainGooglePlus);
        AppCompatImageButton imageButtonLink = (AppCompatImageButton) layout.findViewById(R.id.imageButtonMainLink);
        AppCompatImageButton imageButtonEmail = (AppCompatImageButton) layout.findViewById(R.id.imageButtonMainEmail);
        AppCompatImageButton imageButtonLinkedIn = (AppCompatImageButton) layout.findViewById(R.id.imageButtonMainLinkedIn);
        final AppCompatImageButton imageButtonInstagram = (AppCompatImageButton) layout.findViewById(R.id.imageButtonMainInstagram);
        final AppCompatImageButton imageButtonYoutube = (AppCompatImageButton) layout.findViewById(R.id.imageButtonMainYoutube);

        int visibilityCounter = 0;
        if (AppUtils.isNullOrEmpty(conference.socialFacebook)) {
            imageButtonFacebook.setVisibility(View.GONE);
            visibilityCounter++;
        }
        if (AppUtils.isNullOrEmpty(conference.socialTwitter)) {
            imageButtonTwitter.setVisibility(View.GONE);
            visibilityCounter++;
        }
        if (AppUtils.isNullOrEmpty(conference.socialGoogle)) {
            imageButtonGooglePlus.setVisibility(View.GONE);
            visibilityCounter++;
        }
        if (AppUtils.isNullOrEmpty(conference.link)) {
            imageButtonLink.setVisibility(View.GONE);
            visibilityCounter++;
        }
        if (AppUtils.isNullOrEmpty(conference.socialEmail)) {
            imageButtonEmail.setVisibility(View.GONE);
            visibilityCounter++;
        }
        if (AppUtils.isNullOrEmpty(conference.socialLinkedIn)) {
            imageButtonLinkedIn.setVisibility(View.GONE);
            visibilityCounter++;
        }
        if (AppUtils.isNullOrEmpty(conference.socialInstagram)) {
            imageButtonInstagram.setVisibility(View.GONE);
            visibilityCounter++;
        }
        if (AppUtils.isNullOrEmpty(conference.socialYouTube)) {
            imageButtonYoutube.setVisibility(View.GONE);
            visibilityCounter++;
        }

        // Eight equals the number of checks above. A new button needs its own check and this
        // constant raised, or the row stays visible when everything is empty.
        if (visibilityCounter == 8) {
            linearSocial.setVisibility(View.GONE);
        }

        imageButtonFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(conference.socialFacebook, getActivity());
            }
        });
        imageButtonTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(conference.socialTwitter, getActivity());
            }
        });
        imageButtonGooglePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(conference.socialGoogle, getActivity());
            }
        });
        imageButtonLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(conference.link, getActivity());
            }
        });
        imageButtonEmail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Unlike the other buttons, this one reads the conference from the database again
                // at tap time; the local variable shadows the parameter.
                DatabaseHelper helper = new DatabaseHelper(getActivity());
                Conference conference = helper.getConference();
                helper.close();

                AppUtils.sendEmail(getActivity(), conference.socialEmail, conference.name);
            }
        });
        imageButtonLinkedIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(conference.socialLinkedIn, getActivity());
            }
        });
        imageButtonInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(conference.socialInstagram, getActivity());
            }
        });
        imageButtonYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(conference.socialYouTube, getActivity());
            }
        });
    }

    /**
     * Builds a plain-text ACTION_SEND intent from a fresh database read. The text is "name start -
     * end" with the raw stored dates, e.g. "Name YYYY-03-12 - YYYY-03-14", so an empty end date
     * leaves a trailing " - ". A non-empty description follows after a blank line, with its HTML
     * reduced to plain text.
     */
    private Intent createShareIntent() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");

        DatabaseHelper helper = new DatabaseHelper(getActivity());
        Conference conference = helper.getConference();
        helper.close();

        String shareText = conference.name + " " + conference.startDate + " - " + conference.endDate;
        if (!AppUtils.isNullOrEmpty(conference.description)) {
            shareText += "\n\n" + AppUtils.htmlToSpannable(conference.description).toString();
        }

        i.putExtra(Intent.EXTRA_TEXT, shareText);

        return i;
    }
}
