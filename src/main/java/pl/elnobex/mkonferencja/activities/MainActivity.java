/*
 * Runs the conference app's main screen: a navigation drawer whose entries come from the module
 * configuration, and a container where the chosen tab's fragment is swapped in. Drawer entries are
 * Tab objects matched by their label text. Every way of navigating (startup, drawer taps,
 * notification intents, the login broadcast and the staged finish) turns a label into an index
 * with findDrawerIndex and passes it to selectDrawerItem. That method checks login for the login
 * and chat entries, picks the fragment, shapes the toolbar menu, logs an analytics event and sets
 * the title and drawer highlight. The shared fields currentTag and filterActive decide which
 * cached menu items are visible, and initDrawerItems must run before any selection because it
 * fills the tags and drawerItems.
 */
package pl.elnobex.mkonferencja.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.MKApplication;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.DatabaseHelper;
import pl.elnobex.mkonferencja.chat.ChatManager;
import pl.elnobex.mkonferencja.dialog.ActionListener;
import pl.elnobex.mkonferencja.dialog.ChoiceDialog;
import pl.elnobex.mkonferencja.dialog.ChoiceListener;
import pl.elnobex.mkonferencja.dialog.MessageDialog;
import pl.elnobex.mkonferencja.model.Article;
import pl.elnobex.mkonferencja.model.AgendaCategory;
import pl.elnobex.mkonferencja.model.Tab;
import pl.elnobex.mkonferencja.fragments.NavigationDrawerFragment;
import pl.elnobex.mkonferencja.fragments.AboutFragment;
import pl.elnobex.mkonferencja.fragments.AgendaFragment;
import pl.elnobex.mkonferencja.fragments.ChatRoomsFragment;
import pl.elnobex.mkonferencja.fragments.ConferenceInfoFragment;
import pl.elnobex.mkonferencja.fragments.ContactFragment;
import pl.elnobex.mkonferencja.fragments.FeedbackFragment;
import pl.elnobex.mkonferencja.fragments.GalleryFragment;
import pl.elnobex.mkonferencja.fragments.HotelsFragment;
import pl.elnobex.mkonferencja.fragments.MaterialsFragment;
import pl.elnobex.mkonferencja.fragments.NewsFragment;
import pl.elnobex.mkonferencja.fragments.ParticipantsFragment;
import pl.elnobex.mkonferencja.fragments.PartnersFragment;
import pl.elnobex.mkonferencja.fragments.PushFragment;
import pl.elnobex.mkonferencja.fragments.SettingsFragment;
import pl.elnobex.mkonferencja.fragments.SpeakersFragment;
import pl.elnobex.mkonferencja.fragments.SurveysFragment;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mkonferencja.push.FBIDService;
import pl.elnobex.mmlogin.activity.LoginActivity;
import pl.elnobex.mmlogin.auth.AccountApi;

public class MainActivity extends BaseActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Static and public; initDrawerItems resets it to false before building the list. While it is
     * true, that method leaves out login, participants, chat, materials, surveys, feedback and
     * settings, and adds the contest entry at key 4.
     */
    public static boolean restricted = false;

    /**
     * Label of the tab last selected. selectDrawerItem sets it before its checks and puts the old
     * value back when the choice leads to another activity or a toast. onCreateOptionsMenu reads
     * it to pick the menu layout. It is null until the first selection.
     */
    private String currentTag;

    /**
     * Each tag is a drawer label from a string resource, set in initDrawerItems. It serves both as
     * the text shown in the drawer and title and as the key compared with Tab.label, so where two
     * labels have the same text the first match wins.
     */
    private String infoTag;
    private String newsTag;
    private String ecoTag;
    private String agendaTag;
    private String speakersTag;
    private String people1Tag;
    private String people2Tag;
    private String people3Tag;
    private String partnersTag;
    private String contestTag;
    private String attractionsTag;
    private String galaTag;
    private String galleryTag;
    private String pushTag;
    private String hotelsTag;
    private String contactTag;
    private String settingsTag;
    private String surveysTag;
    private String feedbackTag;
    private String aboutTag;
    private String participantsTag;
    private String chatTag;
    private String materialsTag;
    private String appPartnerTag;

    /**
     * Static, so it keeps the value from the most recent initDrawerItems call across activity
     * instances.
     */
    public static String loginTag;

    /**
     * Looked up by id in onCreate. The login receiver, finish and selectDrawerItem all use it, so
     * it must be set before any of them runs.
     */
    public NavigationDrawerFragment navigationDrawer;
    /**
     * Replaced in initDrawerItems. An index into this list is the position that selectDrawerItem
     * and the drawer callback work with.
     */
    public ArrayList<Tab> drawerItems = new ArrayList<>();

    /**
     * All seven are null until onCreateOptionsMenu assigns them together, which is why the update
     * methods test only filterItem for null.
     */
    private MenuItem regulationItem;
    private MenuItem policyItem;
    private MenuItem reportItem;
    private MenuItem favoritesOnlyItem;
    private MenuItem showAllItem;
    private MenuItem filterItem;
    private MenuItem searchItem;

    /**
     * Created in onCreate rather than at field init. Each NewsFragment gets a different string
     * argument, and homeFragment gets null.
     */
    private Fragment homeFragment;
    private NewsFragment ecoFragment;
    private NewsFragment attractionsFragment;
    private NewsFragment contestFragment;

    /**
     * Each instance is created once per activity and the same object is passed to replace on every
     * switch to its tab. The four SpeakersFragment instances differ only by the setCategory call
     * in selectDrawerItem; speakersFragment gets none there.
     */
    private ConferenceInfoFragment conferenceInfoFragment = ConferenceInfoFragment.newInstance();
    private AgendaFragment agendaFragment = AgendaFragment.newInstance(false);
    private SpeakersFragment speakersFragment = SpeakersFragment.newInstance();
    private SpeakersFragment people1Fragment = SpeakersFragment.newInstance();
    private SpeakersFragment people2Fragment = SpeakersFragment.newInstance();
    private SpeakersFragment people3Fragment = SpeakersFragment.newInstance();
    private PartnersFragment partnersFragment = PartnersFragment.newInstance();
    private ContactFragment contactFragment = ContactFragment.newInstance();
    private GalleryFragment galleryFragment = GalleryFragment.newInstance();
    private PushFragment pushFragment = PushFragment.newInstance();
    private HotelsFragment hotelsFragment = HotelsFragment.newInstance();
    private SettingsFragment settingsFragment = SettingsFragment.newInstance();
    private SurveysFragment surveysFragment = SurveysFragment.newInstance();
    private FeedbackFragment feedbackFragment = FeedbackFragment.newInstance();
    private AboutFragment aboutFragment = AboutFragment.newInstance();
    private ParticipantsFragment participantsFragment = ParticipantsFragment.newInstance();
    private ChatRoomsFragment chatFragment = ChatRoomsFragment.newInstance();
    private MaterialsFragment materialsFragment = MaterialsFragment.newInstance();

    /**
     * True when at least one agenda category has filter set to false. It is computed in onCreate
     * and again in the filter dialog callback, and it decides which filter icon is shown.
     */
    private boolean filterActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first because the selectDrawerItem calls at the end of onCreate need the tags and
        // drawerItems filled.
        initDrawerItems();


        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ConfigManager.colorPrimary);
        setSupportActionBar(toolbar);

        // Registered here and unregistered in onDestroy, so the receiver also hears broadcasts
        // while another activity, such as the login screen, is on top.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, new IntentFilter("mmlogin-event-login"));

        homeFragment = NewsFragment.newInstance(null);
        contestFragment = NewsFragment.newInstance("Konkursy");
        ecoFragment = NewsFragment.newInstance("POL-ECO-SYSTEM");
        attractionsFragment = NewsFragment.newInstance("Atrakcje");

        // The cast throws if the fragment with this id in the layout is not a
        // NavigationDrawerFragment.
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0f);
        }


        // Scans the categories and sets filterActive as soon as one is excluded; for flags true,
        // false, true the loop stops at the second one with filterActive true.
        DatabaseHelper db = new DatabaseHelper(this);
        ArrayList<AgendaCategory> items = db.getAgendaCategories();
        for(AgendaCategory item : items) {
            if(!item.filter){
                filterActive = true;
                break;
            }
        }
        db.close();

        // The start tab is the agenda when any category exists, otherwise the info tab. If that
        // label is not in the drawer, findDrawerIndex falls back to index 2. The first tab is
        // shown without animation.
        if(items.size() > 0)
            selectDrawerItem(findDrawerIndex(agendaTag), false, false);
        else
            selectDrawerItem(findDrawerIndex(infoTag), false, false);

        // Runs after the start tab is chosen, so a notification action can replace it.
        handleIntentAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }

    /**
     * Reacts to the login library's "mmlogin-event-login" broadcast. A logged-in user gets the
     * chat topic subscription that matches their public flag, a device registration and the
     * user screen. Otherwise the user header is hidden and the agenda is shown.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception from subscribing, registering the device or starting UserActivity is
            // printed and skips the rest of the try block; a subscription error, for example,
            // means no registration and no UserActivity.
            AccountApi accountApi = new AccountApi(MainActivity.this);
            if (accountApi.isLoggedIn()) {
                navigationDrawer.showUser(accountApi.getSavedUser());
                try {
                    if (accountApi.getSavedUser().isPublic) {
                        // The topic name is AppConfig.slug followed by "_chat".
                        FBIDService.subscribeToTopic(AppConfig.slug + "_chat");
                    } else {
                        FBIDService.unsubscribeFromTopic(AppConfig.slug + "_chat");
                    }
                    MKApplication.registerDevice(MainActivity.this, true);
                    startActivity(new Intent(context, UserActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                navigationDrawer.hideUser();
                // After a logout the agenda is shown, with animation and a forward slide.
                selectDrawerItem(findDrawerIndex(agendaTag), false, true);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Chat rooms are reloaded on resume only while the chat tab is visible and the
        // ChatManager.sentCount counter is above zero.
        if(chatFragment != null && chatFragment.isVisible() && ChatManager.sentCount > 0){
            chatFragment.reloadRooms();
        }

        // On every resume the config is refreshed when stale and the conference data is refreshed
        // with a false argument.
        ConfigManager configManager = new ConfigManager(getApplicationContext());
        configManager.refreshConfigIfStale();
        new ConferenceDataLoader(this).refreshConferenceData(false);

        // Checked on each resume, so an archived config stops use of the app whenever it is
        // brought back.
        showDisabledDialog();
    }

    /**
     * Finishing is staged: an open drawer is closed first, then any other tab returns to the
     * agenda with a backward slide, and the activity ends only from the agenda (at once when the
     * agenda module is off). The archived dialog's action goes through this same override.
     */
    @Override
    public void finish() {
        if(navigationDrawer.drawerLayout.isDrawerOpen(Gravity.START)) {
            navigationDrawer.drawerLayout.closeDrawers();
        } else {
            if(!agendaFragment.isVisible() && ConfigManager.moduleComplexAgenda.enabled) {
                selectDrawerItem(findDrawerIndex(agendaTag), true, true);
            } else {
                super.finish();
            }
        }
    }

    /**
     * Reads the saved config rather than the static module flags. Because the dialog is not
     * cancelable, back and outside taps cannot dismiss it, and the user can only leave through its
     * action.
     */
    public void showDisabledDialog() {
        ConfigManager config = new ConfigManager(this);
        config.loadSavedConfig();
        if(config.archived) {
            MessageDialog dialog = new MessageDialog(new ActionListener() {
                @Override
                public void onAction() {
                    finish();
                }
            }, getString(R.string.info), getString(R.string.app_is_disabled));
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), "DialogArchive");
        }
    }

    /**
     * Reads the "action" extra. TextUtils.equals is null-safe, so a missing action matches no
     * branch and nothing happens.
     */
    private void handleIntentAction(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String action = extras.getString("action");
            if (TextUtils.equals(action, "notification.VIEW")) {
                selectDrawerItem(findDrawerIndex(pushTag), false, false);
            } else if (TextUtils.equals(action, "article.VIEW")) {
                Intent intent = new Intent(this, NewsDetailActivity.class);
                DatabaseHelper db = new DatabaseHelper(this);
                // The id arrives as a string. A null or non-numeric value leaves -1, and the
                // lookup then gives the null case below, which opens the news tab instead.
                int articleId = -1;
                try {
                    articleId = Integer.parseInt(extras.getString("id"));
                } catch (Exception ignored) {
                }
                Article article = db.getArticle(articleId);
                db.close();
                if (article != null) {
                    intent.putExtra("tag_article", article);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                } else {
                    selectDrawerItem(findDrawerIndex(newsTag), false, true);
                }
            } else {
                if (TextUtils.equals(action, "openChat")) {
                    // Goes through the normal tab rules, so a logged-out user only gets the chat
                    // login toast. The room is opened only for a logged-in user with a roomId.
                    selectDrawerItem(findDrawerIndex(chatTag), false, false);
                    // A missing roomId gives -1, which stops here after the chat tab has been
                    // selected.
                    int roomId = extras.getInt("roomId", -1);
                    if (roomId == -1 || !new AccountApi(this).isLoggedIn()) {
                        return;
                    }
                    Intent intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("roomId", roomId);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                }
                // Survey ids arrive as an int extra, unlike article ids. A missing id reads as 0,
                // and the result comes back under request code 100.
                if (TextUtils.equals(action, "openSurvey")) {
                    Intent i = new Intent(this, SurveyActivity.class);
                    i.putExtra("surveyId", extras.getInt("id"));
                    startActivityForResult(i, 100);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                }
            }
        }
    }

    /**
     * Does nothing before the menu exists. With fewer than two categories, for example 0 or 1, the
     * default menu is used and no filter items appear. With two or more, only filter and
     * favorites-only are shown, and the filter icon follows filterActive.
     */
    private void updateMenuForAgenda() {
        if (filterItem != null) {
            DatabaseHelper db = new DatabaseHelper(this);
            if (db.getAgendaCategories().size() < 2) {
                updateMenuDefault();
            } else {
                regulationItem.setVisible(false);
                policyItem.setVisible(false);
                reportItem.setVisible(false);
                searchItem.setVisible(false);
                filterItem.setVisible(true);
                favoritesOnlyItem.setVisible(true);
                showAllItem.setVisible(false);

                if (filterActive) {
                    filterItem.setIcon(getResources().getDrawable(R.drawable.ic_filter_off_24dp));
                } else {
                    filterItem.setIcon(getResources().getDrawable(R.drawable.ic_filter_24dp));
                }
            }
            db.close();
        }
    }

    /**
     * Called at the start of every selection, so each tab begins from this state before its own
     * menu changes.
     */
    private void updateMenuDefault() {
        if(filterItem != null){
            // The regulation item is shown only when the regulation module is enabled; otherwise
            // its visibility is left unchanged.
            if (ConfigManager.moduleRegulation.enabled) {
                regulationItem.setVisible(true);
            }
            policyItem.setVisible(true);
            reportItem.setVisible(true);
            filterItem.setVisible(false);
            favoritesOnlyItem.setVisible(false);
            showAllItem.setVisible(false);
            searchItem.setVisible(false);
        }
    }

    /**
     * Shows only the search item. It is called from selectDrawerItem before the transaction is
     * built, so the isVisible checks below see the fragment still on screen and clear its filter.
     */
    private void updateMenuForSpeakers(){
        if(filterItem != null) {
            if (ConfigManager.moduleRegulation.enabled) {
                regulationItem.setVisible(false);
            }
            policyItem.setVisible(false);
            reportItem.setVisible(false);
            filterItem.setVisible(false);
            favoritesOnlyItem.setVisible(false);
            showAllItem.setVisible(false);
            searchItem.setVisible(true);

            if(speakersFragment.isVisible())
                speakersFragment.setFilter("");

            if(people1Fragment.isVisible())
                people1Fragment.setFilter("");

            if(people2Fragment.isVisible())
                people2Fragment.setFilter("");

            if(people3Fragment.isVisible())
                people3Fragment.setFilter("");

            if(participantsFragment.isVisible())
                participantsFragment.setFilter("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // The items are taken by position, so the item order in menu_main must stay regulation,
        // policy, report, favorites-only, show-all, filter, search, or the wrong items are
        // toggled.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        regulationItem = menu.getItem(0);
        policyItem = menu.getItem(1);
        reportItem = menu.getItem(2);
        favoritesOnlyItem = menu.getItem(3);
        showAllItem = menu.getItem(4);
        filterItem = menu.getItem(5);
        searchItem = menu.getItem(6);

        if (!ConfigManager.moduleRegulation.enabled) {
            regulationItem.setVisible(false);
        }
        // The agenda layout is used only when the complex agenda module is on and the agenda tab
        // is current.
        if(ConfigManager.moduleComplexAgenda.enabled && currentTag != null && agendaTag != null && currentTag.equals(agendaTag)) {
            updateMenuForAgenda();
        } else {
            updateMenuDefault();
        }

        // currentTag.equals(null) returns false, so the other people tags need no null check of
        // their own.
        if(currentTag != null && speakersTag != null &&
                (currentTag.equals(speakersTag) || currentTag.equals(people1Tag) || currentTag.equals(people2Tag) || currentTag.equals(people3Tag) ||
                currentTag.equals(participantsTag))){
            updateMenuForSpeakers();
        }

        // The search item's action view must be a support SearchView, or the cast throws.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Resets any visible people list to unfiltered each time the menu is built.
        if(speakersFragment.isVisible())
            speakersFragment.setFilter("");

        if(people1Fragment.isVisible())
            people1Fragment.setFilter("");

        if(people2Fragment.isVisible())
            people2Fragment.setFilter("");

        if(people3Fragment.isVisible())
            people3Fragment.setFilter("");

        if(participantsFragment.isVisible())
            participantsFragment.setFilter("");

        // Each text change is sent to whichever people lists are visible. Returning false from
        // both methods lets the SearchView do its default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if(speakersFragment.isVisible())
                    speakersFragment.setFilter(newText);

                if(people1Fragment.isVisible())
                    people1Fragment.setFilter(newText);

                if(people2Fragment.isVisible())
                    people2Fragment.setFilter(newText);

                if(people3Fragment.isVisible())
                    people3Fragment.setFilter(newText);

                if(participantsFragment.isVisible())
                    participantsFragment.setFilter(newText);

                return false;
            }
        });


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The favorites-only and show-all items form a toggle: showing favorites only hides
            // this item and shows the one that turns it off again.
            case R.id.nav_agenda: {
                favoritesOnlyItem.setVisible(false);
                showAllItem.setVisible(true);
                agendaFragment.setFavoritesOnly(true);
            }
            return true;

            case R.id.nav_agenda_favorite: {
                favoritesOnlyItem.setVisible(true);
                showAllItem.setVisible(false);
                agendaFragment.setFavoritesOnly(false);
            }
            return true;

            case R.id.nav_filter: {
                // The callback recomputes filterActive from the same items list given to the
                // dialog, then refreshes the filter icon and reloads the agenda pages. A null list
                // returns false, so the item is not consumed here.
                final DatabaseHelper db = new DatabaseHelper(this);
                final ArrayList<AgendaCategory> items = db.getAgendaCategories();
                if(items == null) {
                    return false;
                }
                ChoiceDialog dialog = new ChoiceDialog(new ChoiceListener() {
                    @Override
                    public void onChoiceChanged() {
                        filterActive = false;
                        for(AgendaCategory item : items) {
                            if(!item.filter){
                                filterActive = true;
                                break;
                            }
                        }
                        updateMenuForAgenda();
                        agendaFragment.reloadPages();
                    }
                }, items, null);
                db.close();
                dialog.show(getFragmentManager(), "Dialog");
            }
            return true;
            // Regulations and the privacy policy open the same activity; only the "regulations"
            // extra set to true tells them apart.
            case R.id.nav_regulation: {
                Intent i = new Intent(this, PrivacyPolicyActivity.class);
                i.putExtra("regulations", true);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
            }
            return true;
            case R.id.nav_policy: {
                startActivity(new Intent(this, PrivacyPolicyActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
            }
            return true;

            // The address is the support_email resource with a fixed string appended.
            // ACTION_SENDTO with a mailto URI limits the choice to email apps, and the subject is
            // formatted with the app name.
            case R.id.nav_report: {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getString(R.string.support_email) + "conference-app.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_support_subject, getString(R.string.app_name)));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
            }
            return true;

			// The toolbar home button toggles the drawer open or closed.
			case android.R.id.home: {
			    if(navigationDrawer.isDrawerOpen()){
			    	navigationDrawer.drawerLayout.closeDrawers();
			    } else {
			        navigationDrawer.drawerLayout.openDrawer(Gravity.START);
			    }
			}
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDrawerItemSelected(int position) {
        selectDrawerItem(position, false, true);
    }

    /**
     * Linear scan that returns the first entry whose label equals the tag, or 2 when none matches.
     * With the agenda disabled, findDrawerIndex(agendaTag) gives 2, so the third entry opens; a
     * null tag also gives 2.
     */
    private int findDrawerIndex(String tag) {
        int size = drawerItems.size();
        for(int i = 0; i < size; i++) {
            if(drawerItems.get(i).label.equals(tag))
                return i;
        }

        return 2;
    }

    /**
     * position indexes drawerItems. backward picks the left-slide animations, and animate false
     * commits without custom animations.
     */
    private void selectDrawerItem(int position, boolean backward, boolean animate) {
        // Kept so currentTag and the drawer highlight can be put back when the choice opens
        // another activity or is refused.
        String oldTag = currentTag;
        currentTag = drawerItems.get(position).label;

        // A logged-in user choosing the login entry has no case of its own below and reaches the
        // final else, which shows the agenda under the login label.
        if(currentTag.equals(loginTag) && !new AccountApi(this).isLoggedIn()) {
            currentTag = oldTag;
            navigationDrawer.selectItem(findDrawerIndex(oldTag));
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
        } else {
            AccountApi accountApi = new AccountApi(this);

            if(currentTag.equals(chatTag) && !accountApi.isLoggedIn()) {
                currentTag = oldTag;
                navigationDrawer.selectItem(findDrawerIndex(oldTag));
                Toast.makeText(this, getString(R.string.alert_chat_must_be_login), Toast.LENGTH_SHORT).show();
                return;
            }

            Fragment fragment = null;

            // Reset first, so tabs without their own menu rules get the default items.
            updateMenuDefault();

            // The first tag that equals currentTag decides the fragment.
            if(currentTag.equals(infoTag)) {
                fragment = conferenceInfoFragment;
            } else if(currentTag.equals(newsTag)) {
                fragment = homeFragment;
            } else if(currentTag.equals(ecoTag)) {
                fragment = ecoFragment;
            } else if(currentTag.equals(agendaTag)) {
                updateMenuForAgenda();
                fragment = agendaFragment;
            } else if(currentTag.equals(speakersTag)) {
                updateMenuForSpeakers();
                fragment = speakersFragment;
            } else if(currentTag.equals(people1Tag)) {
                updateMenuForSpeakers();
                fragment = people1Fragment;
                // Each people list shares the SpeakersFragment type and is told its category
                // number just before it is shown.
                people1Fragment.setCategory(2);
            } else if(currentTag.equals(people2Tag)) {
                updateMenuForSpeakers();
                fragment = people2Fragment;
                people2Fragment.setCategory(3);
            } else if(currentTag.equals(people3Tag)) {
                updateMenuForSpeakers();
                fragment = people3Fragment;
                people3Fragment.setCategory(4);
            } else if(currentTag.equals(partnersTag)) {
                fragment = partnersFragment;
            } else if(currentTag.equals(contactTag)) {
                fragment = contactFragment;
            } else if(currentTag.equals(contestTag)) {
                fragment = contestFragment;
            } else if(currentTag.equals(galaTag)) {
            } else if(currentTag.equals(attractionsTag)) {
                fragment = attractionsFragment;
            } else if(currentTag.equals(galleryTag)) {
                fragment = galleryFragment;
            } else if(currentTag.equals(pushTag)) {
                fragment = pushFragment;
            } else if(currentTag.equals(hotelsTag)) {
                fragment = hotelsFragment;
            } else if(currentTag.equals(participantsTag)) {
                updateMenuForSpeakers();
                fragment = participantsFragment;
            } else if(currentTag.equals(chatTag)) {
                fragment = chatFragment;
            } else if(currentTag.equals(settingsTag)) {
                 fragment = settingsFragment;
            } else if(currentTag.equals(surveysTag)) {
                fragment = surveysFragment;
            } else if(currentTag.equals(feedbackTag)) {
                fragment = feedbackFragment;
            } else if(currentTag.equals(aboutTag)) {
                fragment = aboutFragment;
            } else if(currentTag.equals(materialsTag)) {
                fragment = materialsFragment;
            } else if(currentTag.equals(appPartnerTag)) {

                currentTag = oldTag;
                navigationDrawer.selectItem(findDrawerIndex(oldTag));
                Intent i = new Intent(this, NewsDetailActivity.class);
                i.putExtra("staticPage", 20);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_from_center_to_left);
                return;
            } else
                fragment = agendaFragment;

            // analytics comes from the superclass. Each tab shown logs select_content with its
            // label as item_id; redirects and refusals return earlier and log nothing.
            Bundle params = new Bundle();
            params.putString("item_id", currentTag);
            params.putString("content_type", "VIEW");
            analytics.logEvent("select_content", params);

            // Committed even after the activity state is saved (a logout while another screen is
            // on top), so the tab matches the title and drawer highlight set below.
            try {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();

                // Backward uses slide_in_left and slide_out_left, and forward uses the right-hand
                // pair; without animate, neither is set.
                if (animate) {
                    if (backward) {
                        t.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left);
                    } else {
                        t.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
                    }
                }
                t.replace(R.id.container, fragment);
                t.commitAllowingStateLoss();
            } catch (Exception e) {
            }

            // The title is the drawer label, with " DEV" appended when AppConfig.baseUrl contains
            // "dev.". For example, a base URL containing "dev." turns the agenda label into that
            // label followed by " DEV".
            String title = drawerItems.get(position).label;
            title += AppConfig.baseUrl.contains("dev.") ? " DEV" : "";
            getSupportActionBar().setTitle(title);

            // Highlights the entry that was actually shown, which keeps the drawer in step with
            // the title set just above.
            navigationDrawer.selectItem(position);
        }
    }

    /**
     * Sets every tag from resources, then builds the drawer list from the enabled modules.
     */
    private void initDrawerItems() {
        loginTag = getString(R.string.drawer_login);
        infoTag = getString(R.string.drawer_conference_info);
        newsTag = getString(R.string.drawer_news);
        agendaTag = getString(R.string.drawer_agenda);
        speakersTag = getString(R.string.drawer_speakers);
        people1Tag = getString(R.string.people_1);
        people2Tag = getString(R.string.people_2);
        people3Tag = getString(R.string.people_3);
        partnersTag = getString(R.string.drawer_partners);
        galleryTag = getString(R.string.drawer_gallery);

        contestTag = getString(R.string.drawer_contest);
        attractionsTag = getString(R.string.drawer_attractions);
        galaTag = getString(R.string.drawer_gala);
        // A fixed literal, not a string resource, so it stays the same in every locale.
        appPartnerTag = "Partner aplikacji";

        pushTag = getString(R.string.drawer_push);
        hotelsTag = getString(R.string.drawer_hotels);
        contactTag = getString(R.string.drawer_contact);
        settingsTag = getString(R.string.drawer_settings);
        surveysTag = getString(R.string.drawer_surveys);
        feedbackTag = getString(R.string.drawer_feedback);
        aboutTag = getString(R.string.drawer_about);
        participantsTag = getString(R.string.drawer_participants);
        chatTag = getString(R.string.drawer_chat);
        materialsTag = getString(R.string.drawer_materials);
        
        restricted = false;

        // drawer entries keyed by their configured position
        SparseArray<Tab> items = new SparseArray<>();

        // Login appears only when its module is enabled.
        if (ConfigManager.moduleLogin.enabled && !restricted) {
            items.put(ConfigManager.moduleLogin.position, new Tab(R.drawable.ic_menu_login, loginTag));
        }
        if (ConfigManager.moduleInfo.enabled) {
            items.put(ConfigManager.moduleInfo.position, new Tab(R.drawable.ic_menu_info_24dp, infoTag));
        }
        if (ConfigManager.moduleNews.enabled) {
            items.put(ConfigManager.moduleNews.position, new Tab(R.drawable.ic_menu_news_24dp, newsTag));
        }
        if (ConfigManager.moduleComplexAgenda.enabled) {
            items.put(ConfigManager.moduleComplexAgenda.position, new Tab(R.drawable.ic_menu_agenda_24dp, agendaTag));
        }
        if (restricted) {
            // The contest entry uses the fixed key 4, not a configured position.
            items.put(4, new Tab(R.drawable.ic_cup, contestTag));
        }
        if (ConfigManager.moduleSpeakers.enabled) {
            items.put(ConfigManager.moduleSpeakers.position, new Tab(R.drawable.ic_menu_speakers_24dp, speakersTag));
        }
        if (ConfigManager.modulePartners.enabled) {
            items.put(ConfigManager.modulePartners.position, new Tab(R.drawable.ic_menu_partner_24dp, partnersTag));
        }
        // Participants and chat each need both their own module and the login module.
        if (ConfigManager.moduleParticipants.enabled && ConfigManager.moduleLogin.enabled && !restricted) {
            items.put(ConfigManager.moduleParticipants.position, new Tab(R.drawable.ic_participants, participantsTag));
        }
        if (ConfigManager.moduleChat.enabled && ConfigManager.moduleLogin.enabled && !restricted) {
            items.put(ConfigManager.moduleChat.position, new Tab(R.drawable.ic_chat, chatTag));
        }
        if (ConfigManager.moduleMaterials.enabled && !restricted) {
            items.put(ConfigManager.moduleMaterials.position, new Tab(R.drawable.ic_materials, materialsTag));
        }
        if (ConfigManager.modulePhotostory.enabled) {
            items.put(ConfigManager.modulePhotostory.position, new Tab(R.drawable.ic_menu_gallery_24dp, galleryTag));
        }
        if (ConfigManager.moduleNotifications.enabled) {
            items.put(ConfigManager.moduleNotifications.position, new Tab(R.drawable.ic_menu_notifications_24dp, pushTag));
        }
        if (ConfigManager.moduleHotels.enabled) {
            items.put(ConfigManager.moduleHotels.position, new Tab(R.drawable.ic_menu_hotel_24dp, hotelsTag));
        }
        if (ConfigManager.moduleContacts.enabled) {
            items.put(ConfigManager.moduleContacts.position, new Tab(R.drawable.ic_menu_contact_24dp, contactTag));
        }
        if (ConfigManager.moduleSurvey.enabled && !restricted) {
            items.put(ConfigManager.moduleSurvey.position, new Tab(R.drawable.ic_menu_survey, surveysTag));
        }
        if (ConfigManager.moduleFeedback.enabled && !restricted) {
            items.put(ConfigManager.moduleFeedback.position, new Tab(R.drawable.ic_feedback, feedbackTag));
        }
        if (!restricted) {
            // Settings and about use keys 100 and 101, which sort them after every module with a
            // smaller configured position. About is always added, so the list is never empty.
            items.put(100, new Tab(R.drawable.ic_menu_settings_24dp, settingsTag));
        }
        items.put(101, new Tab(R.drawable.ic_mk, aboutTag));
        drawerItems = AppUtils.toList(items);
    }

}
