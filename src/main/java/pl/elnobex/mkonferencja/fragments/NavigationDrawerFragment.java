/*
 * Builds the drawer's view: a header for the saved account and a list of the host's drawer items,
 * coloured from ConfigManager. The host must call setUp once the fragment's view is in the
 * activity layout. Until then closeDrawer does nothing and isDrawerOpen reports false. Row taps go
 * out through the callbacks taken in onAttach. The header is filled from AccountApi when the view
 * is built and again on each local user broadcast. currentPosition keeps the highlighted row when
 * the view is rebuilt.
 */
package pl.elnobex.mkonferencja.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.UserActivity;
import pl.elnobex.mkonferencja.adapter.MenuAdapter;
import pl.elnobex.mkonferencja.common.ImageLoader;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.auth.AccountApi;
import pl.elnobex.mmlogin.credentials.User;

/**
 * The drawer of MainActivity: a header with the logged-in user (tapping it opens UserActivity) and
 * the list of MainActivity.drawerItems. A row tap is reported to the host through
 * NavigationDrawerCallbacks; the host then calls selectItem to move the highlight, so selectItem
 * never calls back.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the drawer.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * position is the ListView row index, passed on unchanged.
         */
        void onDrawerItemSelected(int position);
    }

    /**
     * Null until setUp runs; the null checks in isDrawerOpen and closeDrawer rely on that.
     */
    public DrawerLayout drawerLayout;

    /**
     * Null when the host activity does not implement the interface, and again after onDetach; row
     * taps then only close the drawer.
     */
    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * The view the DrawerLayout opens and closes, looked up in setUp; null before that.
     */
    private View fragmentContainerView;
    private ListView drawerListView;
    private View userHeader;
    private ImageView userAvatar;
    private TextView userName;
    private TextView userEmail;
    /**
     * -1 means no row is highlighted yet. It lives in the fragment rather than the view, so
     * onCreateView can restore the check after the view is rebuilt.
     */
    private int currentPosition = -1;

    /**
     * AccountApi broadcasts "event-user-new-data" after the saved user changed, so the header is
     * redrawn from the saved user.
     */
    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSavedUser();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the host activity is checked, so a parent fragment that implements the interface is
        // never used.
        if (context instanceof NavigationDrawerCallbacks) {
            callbacks = (NavigationDrawerCallbacks) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, not just its view's, so a broadcast can arrive
        // before onCreateView has set the header fields; showUser and hideUser then return without
        // effect.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userReceiver, new IntentFilter("event-user-new-data"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the LocalBroadcastManager singleton
        // would keep holding this fragment through the receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // The colours are read once from the static ConfigManager fields at inflate time, so later
        // changes show only after the view is rebuilt.
        rootView.setBackgroundColor(ConfigManager.colorDrawerBg);

        userHeader = rootView.findViewById(R.id.linearDrawerUser);
        userAvatar = (ImageView) rootView.findViewById(R.id.imageViewDrawerAvatar);
        userName = (TextView) rootView.findViewById(R.id.textViewDrawerUserName);
        userEmail = (TextView) rootView.findViewById(R.id.textViewDrawerUserEmail);
        userName.setTextColor(ConfigManager.colorDrawerText);
        userEmail.setTextColor(ConfigManager.colorDrawerText);
        rootView.findViewById(R.id.frameDrawerUserLine).setBackgroundColor(ConfigManager.colorDrawerDivider);
        userHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer is shut before UserActivity starts, so it is not left open when the
                // user comes back.
                closeDrawer();
                startActivity(new Intent(getActivity(), UserActivity.class));
                // Replaces the default transition with the same slide pair ParticipantsFragment
                // uses before API 21.
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
            }
        });

        drawerListView = (ListView) rootView.findViewById(R.id.listViewDrawer);
        // The host builds its drawer items before its layout, and so before this view.
        if (getActivity() instanceof MainActivity) {
            drawerListView.setAdapter(new MenuAdapter(((MainActivity) getActivity()).drawerItems));
        }
        // The drawer closes before the host is told, and it closes even when no host is attached.
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closeDrawer();
                if (callbacks != null) {
                    callbacks.onDrawerItemSelected(position);
                }
            }
        });
        // Restores a row chosen through selectItem before this view existed or before it was
        // rebuilt; with -1 nothing is checked.
        if (currentPosition >= 0) {
            drawerListView.setItemChecked(currentPosition, true);
        }

        // Fills the header now, because the receiver only reacts to later changes.
        showSavedUser();
        return rootView;
    }

    /**
     * Ties the fragment to the activity's drawer. fragmentId is the id of this fragment's view in
     * the activity layout; it is the view the drawer slides in and out.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        // Looked up in the activity, so setUp must run after the activity's content view holds
        // this fragment.
        fragmentContainerView = getActivity().findViewById(fragmentId);

        // The toggle only draws the menu icon and its animation; the host opens and closes the
        // drawer itself from the home button.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                R.string.drawer_toggle_open, R.string.drawer_toggle_close);
        // As a drawer listener, the toggle animates the icon while the drawer slides.
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState is posted so it runs after the layout pass, when the drawer's restored open
        // state is known.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }

    public boolean isDrawerOpen() {
        // False until setUp has run, since both fields are null before it.
        return drawerLayout != null && fragmentContainerView != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Moves the highlight to the row and closes the drawer. The host calls this after it switched
     * tabs, or to put the highlight back when it refused a tab.
     */
    public void selectItem(int position) {
        // Stored even when there is no view yet, so onCreateView can apply it later.
        currentPosition = position;
        if (drawerListView != null) {
            drawerListView.setItemChecked(position, true);
        }
        closeDrawer();
    }

    /**
     * A null user hides the header. A call before onCreateView returns without doing anything,
     * because the header fields are still null.
     */
    public void showUser(User user) {
        if (user == null) {
            hideUser();
            return;
        }
        if (userHeader == null) {
            return;
        }
        userHeader.setVisibility(View.VISIBLE);
        // A non-empty first name gives "first last", for example "A" and "B" give "A B"; an empty
        // or null first name shows the nick instead.
        userName.setText(!AppUtils.isNullOrEmpty(user.firstName) ? user.firstName + " " + user.lastName : user.nick);
        userEmail.setText(user.email);
        // Without a photo URL the placeholder is set explicitly, so a previous user's avatar does
        // not stay in the view.
        if (!AppUtils.isNullOrEmpty(user.photo)) {
            ImageLoader.display(userAvatar, user.photo);
        } else {
            userAvatar.setImageResource(R.drawable.ic_no_avatar);
        }
    }

    /**
     * Does nothing before the view exists. GONE also removes the header's space from the drawer.
     */
    public void hideUser() {
        if (userHeader != null) {
            userHeader.setVisibility(View.GONE);
        }
    }

    private void showSavedUser() {
        // Login is checked first, so the header is hidden whenever isLoggedIn is false, whatever
        // getSavedUser would return.
        AccountApi accountApi = new AccountApi(getActivity());
        if (accountApi.isLoggedIn()) {
            showUser(accountApi.getSavedUser());
        } else {
            hideUser();
        }
    }

    private void closeDrawer() {
        // Without setUp this is a no-op, so header and row taps still run in a layout that has no
        // drawer.
        if (drawerLayout != null && fragmentContainerView != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }
}
