/*
 * Fills the about screen. The logo is tinted with ConfigManager.colorPrimary, and the installed
 * version name is shown. The open-source button is coloured with colorAccent and starts
 * OpenSourceActivity with a slide transition.
 */
package pl.elnobex.mkonferencja.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.OpenSourceActivity;
import pl.elnobex.mkonferencja.config.ConfigManager;

/**
 * The "about" tab: the app's name and version, and a button to the open-source notices.
 */
public class AboutFragment extends Fragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        // The app icon is drawn white on transparent, so it takes the primary colour here.
        ImageView logo = (ImageView) rootView.findViewById(R.id.imageViewAboutLogo);
        logo.setColorFilter(ConfigManager.colorPrimary);

        TextView textViewVersion = (TextView) rootView.findViewById(R.id.textViewAboutVersion);
        // Starts empty, so the version line is still shown when the package lookup fails or the
        // package has no version name.
        String version = "";
        try {
            // Looks up this app's own package, so the text shows whatever version name the
            // installed package declares.
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            if (versionName != null) {
                version = versionName;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // about_version is a format string that takes the version as its single argument.
        textViewVersion.setText(getString(R.string.about_version, version));

        Button buttonOpenSource = (Button) rootView.findViewById(R.id.buttonAboutOpenSource);
        buttonOpenSource.setTextColor(ConfigManager.colorAccent);
        buttonOpenSource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), OpenSourceActivity.class));
                // Called right after startActivity, so it sets that transition: the new screen
                // slides in from the right while this one moves to the left.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
            }
        });

        return rootView;
    }
}
