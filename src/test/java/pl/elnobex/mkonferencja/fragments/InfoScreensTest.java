/*
 * Drives each information tab of MainActivity against the stub server's conference data. It checks
 * the shown text, the intents started by clicks and shares, and the detail activities those
 * intents open. The helpers at the top open a tab and return its fragment's view, wait for lists
 * to lay out rows, read trimmed text, click and return the next started intent, and unwrap share
 * choosers. Detail screens are started by the test from the captured intents. Some tests change
 * shared state first: the static facility-map option, server entries added or deleted, and the
 * storage permission granted on the application.
 */
package pl.elnobex.mkonferencja.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.transition.Transition;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.elnobex.mkonferencja.AppTestBase;
import pl.elnobex.mkonferencja.activities.*;
import pl.elnobex.mkonferencja.adapter.HotelAdapter;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.config.MaterialDownloader;
import pl.elnobex.mkonferencja.model.Hotel;
import pl.elnobex.mkonferencja.model.Option;
import pl.elnobex.mkonferencja.view.TouchImageView;
import pl.mkonferencja.exodus.R;

/** The conference information tabs and their detail screens, from the main screen. */
public class InfoScreensTest extends AppTestBase {

    /**
     * The storage permission that the gallery and materials use; tests grant it or check that it
     * is requested.
     */
    private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * The fragment found in R.id.container after opening is taken as the tab, and its root view is
     * returned.
     */
    private static View tab(MainActivity main, int label) {
        openTab(main, label);
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** The tab's list once its sync has filled it with at least n laid-out rows. */
    private static <T extends ViewGroup> T rows(View tab, int id, int n) {
        // getChildCount counts laid-out rows, not adapter items, so n must fit on screen or the
        // wait never ends. T lets the caller take a ListView or RecyclerView without a cast.
        T list = tab.findViewById(id);
        waitFor(n + " rows", () -> list.getChildCount() >= n);
        return list;
    }

    private static String text(View v, int id) {
        // Trimmed, so leading or trailing whitespace in the bound text doesn't affect exact
        // comparisons.
        return ((TextView) v.findViewById(id)).getText().toString().trim();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static Intent clicked(Activity activity, View v) {
        // performClick returns true only when a click listener ran, so the assertion fails on a
        // view with no handler before the started intent is read.
        assertTrue(v.performClick());
        return nextStarted(activity);
    }

    private static String shared(Activity activity) {
        // Shares go through a chooser; the text compared is the trimmed EXTRA_TEXT of the wrapped
        // intent.
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).trim();
    }

    private static void grantStorage() {
        // Granted on the application's shadow, so later permission checks in the test pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    @Test
    public void conferenceInfoShowsConferenceMapLinksAndShares() {
        MainActivity main = startApp(0);
        View v = tab(main, R.string.drawer_conference_info);
        assertEquals("DevForum 2026", text(v, R.id.textViewConfTitle));
        assertEquals("10 - 11 Jun 2026", text(v, R.id.textViewConfDate));
        assertEquals("ul. Prosta 20, 00-850 Warszawa", text(v, R.id.textViewConfAddress2));
        // The map view's text lists each marker with its title and position and ends with the
        // camera zoom. It is polled because it fills in after the tab opens.
        waitFor("the map", () -> text(v, R.id.map).contains("Marker"));
        assertTrue(text(v, R.id.map).contains("Centrum Konferencyjne Wisła lat/lng: (52.2319,20.989)"));
        assertTrue(text(v, R.id.map).endsWith("zoom 15.0"));

        // empty links hide their buttons; the others open the link or the mail app
        assertEquals(View.GONE, v.findViewById(R.id.imageButtonMainGooglePlus).getVisibility());
        assertEquals("https://facebook.com/devforum.example",
                clicked(main, v.findViewById(R.id.imageButtonMainFacebook)).getDataString());
        Intent mail = clicked(main, v.findViewById(R.id.imageButtonMainEmail));
        // The mail intent's data is a mailto URI, whose scheme-specific part is the bare address;
        // the subject is the conference title.
        assertEquals("kontakt@devforum.example", mail.getData().getSchemeSpecificPart());
        assertEquals("DevForum 2026", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        v.findViewById(R.id.buttonShareConf).performClick();
        // The shared text is the title and the start and end dates, then a blank line and the
        // description.
        assertEquals("DevForum 2026 2026-06-10 - 2026-06-11\n\nTwo days about building mobile apps: talks, workshops and panels.",
                shared(main));
    }

    @Test
    public void venueMapOpensOnlyWhereTheModuleIsOn() {
        MainActivity main = startApp(0);
        // ConfigManager.moduleFacilityMap is static, so setting it after start changes what the
        // tab reads when it next builds its view.
        ConfigManager.moduleFacilityMap = new Option(false, 0);
        assertEquals(View.GONE, tab(main, R.string.drawer_conference_info).findViewById(R.id.buttonFacilityMap).getVisibility());

        ConfigManager.moduleFacilityMap = new Option(true, 0);
        // Switching to the news tab and back makes the info tab build its view again, now with the
        // module on.
        tab(main, R.string.drawer_news);
        View v = tab(main, R.string.drawer_conference_info);
        FacilityMapActivity map = start(FacilityMapActivity.class, clicked(main, v.findViewById(R.id.buttonFacilityMap)));
        // The venue map screen opened from the button shows an image drawable.
        assertNotNull(((ImageView) map.findViewById(R.id.imageViewMap)).getDrawable());
    }

    @Test
    public void newsListsArticlesNewestFirstAndOpensAnArticle() {
        MainActivity main = startApp(0);
        // Two laid-out rows are enough for the checks, although the adapter holds four articles.
        ListView list = rows(tab(main, R.string.drawer_news), R.id.listView, 2);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Startupy na POL-ECO-SYSTEM", text(list.getChildAt(0), R.id.textViewNewsText));
        assertEquals("Wieczór networkingowy", text(list.getChildAt(1), R.id.textViewNewsText));
        // The date line ends with the article's category after a comma.
        assertTrue(text(list.getChildAt(1), R.id.textViewNewsDate).endsWith(", Atrakcje"));
        // a category without published dates hides the date; an article without art keeps the placeholder
        View contest = list.getAdapter().getView(2, null, list);
        assertEquals("Konkurs: najlepsza aplikacja", text(contest, R.id.textViewNewsText));
        assertEquals(View.GONE, contest.findViewById(R.id.textViewNewsDate).getVisibility());
        // getCreatedFromResId tells which resource the drawable came from, here the no-article
        // placeholder.
        assertEquals(R.drawable.ic_no_article, shadowOf(((ImageView) list.getChildAt(0)
                .findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());

        ImageView image = list.getChildAt(1).findViewById(R.id.imageView);
        // The test waits until the second row's image is no longer the placeholder before opening
        // that article.
        waitFor("the article's image", () -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.ic_no_article);
        list.performItemClick(list.getChildAt(1), 1, 0);
        NewsDetailActivity detail = start(NewsDetailActivity.class, nextStarted(main));
        assertEquals("Wieczór networkingowy", text(detail, R.id.textViewTitle));
        assertEquals("Zapraszamy na taras.", text(detail, R.id.textViewDetail));
        waitFor("the detail image", () -> ((ImageView) detail.findViewById(R.id.imageView)).getDrawable() != null);
        assertEquals("https://video.example/devforum-teaser.mp4",
                clicked(detail, detail.findViewById(R.id.imageButtonPlayOpen)).getDataString());
        // Sharing starts from the options menu item. The text joins the conference title, the
        // article title and an article text other than the one shown in textViewDetail, with blank
        // lines between them.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertEquals("DevForum 2026\n\nWieczór networkingowy\n\nPierwszego dnia o 19:00.", shared(detail));
    }

    /** A category's news tab as the system recreates it (empty constructor, saved arguments):
     * no articles, and its own empty text once the refresh ends. */
    @Test
    public void categoryNewsTabKeepsItsCategoryWhenRecreated() {
        MainActivity main = startApp(0);
        // Fragment.instantiate uses the empty constructor and hands over the arguments that
        // newInstance built, as the system does on recreation. So the category has to come from
        // the arguments.
        Fragment news = Fragment.instantiate(main, NewsFragment.class.getName(), NewsFragment.newInstance("Konkursy").getArguments());
        // commitNow attaches the fragment synchronously, so its view is available on the next
        // line.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, news).commitNow();
        TextView empty = news.getView().findViewById(R.id.empty);
        // The wait ends once the empty view leaves GONE; the next assertion then checks that it
        // became VISIBLE with the contest text.
        waitFor("the refreshed list", () -> empty.getVisibility() != View.GONE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.empty_contest), empty.getText().toString());
        assertEquals(0, ((ListView) news.getView().findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void pushHistoryShowsPublishedNotificationsNewestFirst() {
        MainActivity main = startApp(0);
        ListView list = rows(tab(main, R.string.drawer_push), R.id.listViewPushes, 2);
        assertEquals(2, list.getAdapter().getCount()); // the one for January 2036 is not published yet
        assertTrue(text(list.getChildAt(0), R.id.textViewPushDesc).startsWith("Room change"));
        assertTrue(text(list.getChildAt(1), R.id.textViewPushDesc).startsWith("Welcome!"));

        // a notification withdrawn on the server leaves the history at the next sync
        server.deleteEntry("devforum-2026", "notification_items", 2);
        // Visiting another tab and returning makes the push tab load again, so its list is looked
        // up again in the rebuilt view.
        tab(main, R.string.drawer_news);
        ListView again = tab(main, R.string.drawer_push).findViewById(R.id.listViewPushes);
        waitFor("the withdrawn notification gone", () -> again.getAdapter().getCount() == 1);
        assertTrue(text(again.getChildAt(0), R.id.textViewPushDesc).startsWith("Welcome!"));
    }

    @Test
    public void partnersAreGroupedByTypeAndOpenTheirDetails() {
        MainActivity main = startApp(0);
        // Four laid-out rows cover the header and partner rows that the assertions read.
        ListView list = rows(tab(main, R.string.drawer_partners), R.id.lvPartners, 4);
        assertEquals(6, list.getAdapter().getCount());
        // Group headers are plain TextViews; partner rows are LinearLayouts holding one view per
        // partner, and row 3 holds two.
        assertEquals("Strategic partner", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals(2, ((LinearLayout) list.getChildAt(3)).getChildCount());

        PartnerDetailsActivity detail = start(PartnerDetailsActivity.class,
                clicked(main, ((LinearLayout) list.getChildAt(1)).getChildAt(0)));
        assertEquals("MobileWorks", text(detail, R.id.txtPartnerDetailsTitle));
        // An empty Facebook link hides its button, while the web and mail buttons start intents.
        assertEquals(View.GONE, detail.findViewById(R.id.imageButtonFacebook).getVisibility());
        assertEquals("https://mobileworks.example", clicked(detail, detail.findViewById(R.id.imageButtonLink)).getDataString());
        Intent mail = clicked(detail, detail.findViewById(R.id.imageButtonEmail));
        assertEquals("hello@mobileworks.example", mail.getData().getSchemeSpecificPart());
        assertEquals("DevForum 2026", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void hotelDetailOpensWebMailPhoneAndMap() {
        MainActivity main = startApp(0);
        ListView list = rows(tab(main, R.string.drawer_hotels), R.id.lvHotels, 3); // a divider above the hotels
        assertEquals("Hotel Nad Wisłą", text(list.getChildAt(1), R.id.txtHotelName));
        assertEquals("Discount code: DEVFORUM (10%).", text(list.getChildAt(1), R.id.txtHotelPromo));
        assertEquals("ul. Wioślarska 6, 00-411 Warszawa", text(list.getChildAt(1), R.id.txtHotelAddress));
        assertEquals("ul. Grzybowska 24/3, 00-132 Warszawa", text(list.getChildAt(2), R.id.txtHotelAddress));

        list.performItemClick(list.getChildAt(1), 1, 0);
        HotelDetailsActivity hotel = start(HotelDetailsActivity.class, nextStarted(main));
        assertEquals("ul. Wioślarska 6, 00-411 Warszawa", text(hotel, R.id.txtHotelAddress));
        assertEquals("https://nadwisla.example", clicked(hotel, hotel.findViewById(R.id.llHotelWww)).getDataString());
        // The web, mail and phone rows each start an intent whose data is the link, a mailto URI
        // or a tel URI.
        assertEquals("mailto:rezerwacje@nadwisla.example", clicked(hotel, hotel.findViewById(R.id.llHotelEmail)).getDataString());
        assertEquals("tel:+48 22 555 02 00", clicked(hotel, hotel.findViewById(R.id.llHotelPhone)).getDataString());
        // Once loaded, the map text names the hotel and its position.
        waitFor("the map", () -> text(hotel, R.id.map).contains("Hotel Nad Wisłą lat/lng: (52.2368,21.0304)"));

        // a hotel without web and mail hides those rows
        list.performItemClick(list.getChildAt(2), 2, 0);
        HotelDetailsActivity hostel = start(HotelDetailsActivity.class, nextStarted(main));
        assertEquals(View.GONE, hostel.findViewById(R.id.llHotelWww).getVisibility());
        assertEquals(View.GONE, hostel.findViewById(R.id.llHotelEmail).getVisibility());

        // a hotel without an address: a row recycled for it drops the last address, its detail has no map
        Hotel inn = new Hotel();
        inn.name = "Zajazd";
        // An adapter with a listed hotel followed by one that has only a name. Row 0's view is
        // passed as convertView for position 1, so its address must be cleared, not kept.
        HotelAdapter adapter = new HotelAdapter(new ArrayList<>(List.of((Hotel) list.getItemAtPosition(1), inn)));
        assertEquals("", text(adapter.getView(1, adapter.getView(0, null, list), list), R.id.txtHotelAddress));
        // The detail is started with the hotel object itself as the tag_hotel extra. With no
        // address, its map frame ends up GONE.
        HotelDetailsActivity innDetail = start(HotelDetailsActivity.class, new Intent(main, HotelDetailsActivity.class).putExtra("tag_hotel", inn));
        waitFor("the map hidden", () -> innDetail.findViewById(R.id.frameMap).getVisibility() == View.GONE);
    }

    @Test
    public void galleryOpensVideoLinkPhotoPagerAndSharesAPhoto() {
        MainActivity main = startApp(0);
        grantStorage();
        ListView list = rows(tab(main, R.string.drawer_gallery), R.id.listViewGallery, 2);
        assertEquals(3, list.getAdapter().getCount()); // the deleted photo is not listed
        assertEquals("Teaser", text(list.getChildAt(0), R.id.txtPhotoTitle));
        // The first entry is a video link, and clicking it starts an intent for that address.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("https://video.example/devforum-teaser.mp4", nextStarted(main).getDataString());

        View share = list.getChildAt(1).findViewById(R.id.imageButtonGalleryShare);
        // The share button shows once the photo has loaded, so the test waits for it.
        waitFor("the photo", () -> share.getVisibility() == View.VISIBLE);
        // The click returns a chooser whose wrapped intent shares the photo as a JPEG stream.
        Intent photo = clicked(main, share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", photo.getType());
        assertNotNull(photo.getParcelableExtra(Intent.EXTRA_STREAM));

        list.performItemClick(list.getChildAt(1), 1, 0);
        GalleryDetailActivity pager = start(GalleryDetailActivity.class, nextStarted(main));
        // the shared-element transition ends: the pager replaces the placeholder
        Transition t = pager.getWindow().getSharedElementEnterTransition();
        // The test ends the transition itself by calling every listener read from the private
        // mListeners field. It iterates a copy, so a listener that removes itself does not disturb
        // the loop.
        for (Transition.TransitionListener l : new ArrayList<Transition.TransitionListener>(
                ReflectionHelpers.<List<Transition.TransitionListener>>getField(t, "mListeners"))) {
            l.onTransitionEnd(t);
        }
        ViewPager vp = pager.findViewById(R.id.vpPhotos);
        // The pager opens at the clicked position, 1.
        assertEquals(1, vp.getCurrentItem());
        // The pager's TouchImageView gets its drawable only after the photo loads, so both are
        // polled.
        waitFor("the photos in the pager", () -> find(vp, TouchImageView.class) != null
                && find(vp, TouchImageView.class).getDrawable() != null);
    }

    @Test
    public void contactsCallAndMail() {
        MainActivity main = startApp(0);
        RecyclerView list = rows(tab(main, R.string.drawer_contact), R.id.my_recycler_view, 2);
        View first = list.getChildAt(0);
        assertEquals("Agnieszka Mazur", text(first, R.id.textViewContactName));
        // The phone and mail rows start intents with tel and mailto URIs.
        assertEquals("tel:+48 600 100 200", clicked(main, first.findViewById(R.id.llContactPhone)).getDataString());
        assertEquals("mailto:rejestracja@devforum.example",
                clicked(main, first.findViewById(R.id.llContactEmail)).getDataString());
        // a contact of another type shows its description only
        list.scrollToPosition(2);
        // scrollToPosition only requests a scroll; the holder for position 2 exists after the next
        // layout, hence the wait.
        waitFor("the third contact", () -> list.findViewHolderForAdapterPosition(2) != null);
        View third = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.GONE, third.findViewById(R.id.contactLinear).getVisibility());
        assertEquals("Press", text(third, R.id.textViewContactDescription));
    }

    @Test
    public void materialDownloadsWithProgressThenOpensAndShares() throws Exception {
        MainActivity main = startApp(0);
        grantStorage();
        ListView list = rows(tab(main, R.string.drawer_materials), R.id.listViewMaterials, 2);
        // The material's address on the stub server; MaterialDownloader maps it to the local file
        // checked below.
        String url = server.baseUrl() + "/files/materials/devforum-2026-programme.pdf";

        list.getChildAt(0).findViewById(R.id.imageButtonFileDownload).performClick();
        // The download shows a progress dialog, which closes when the download ends.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor("the download", () -> !progress.isShowing());
        File file = MaterialDownloader.getMaterialFile(main, url);
        // The saved file must equal the stub server's copy on disk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/materials/devforum-2026-programme.pdf").toPath()),
                Files.readAllBytes(file.toPath()));
        // Once the file is downloaded, the row hides its download button.
        waitFor("the download button hidden", () -> list.getChildAt(0)
                .findViewById(R.id.imageButtonFileDownload).getVisibility() == View.GONE);

        // A downloaded material opens with ACTION_VIEW, the file URI and the PDF MIME type.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent view = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals("application/pdf", view.getType());

        list.getChildAt(0).findViewById(R.id.imageButtonFileShare).performClick();
        // Sharing sends the material's address, not the file.
        assertEquals(url, shared(main));
    }

    @Test
    public void materialChecksPermissionLoginFailedDownloadAndViewer() {
        // Two extra materials are added to the server before the app starts: one whose file is
        // missing, and one whose address has a query after the file name.
        Map<String, Object> broken = new HashMap<>();
        broken.put("id", 90);
        broken.put("name", "Broken");
        broken.put("url", server.baseUrl() + "/files/materials/missing.pdf");
        broken.put("show_in_general", true);
        server.putEntry("devforum-2026", "material_items", broken);
        String withQuery = server.baseUrl() + "/files/materials/workshop-checklist.txt?from=/agenda";
        // The same map is reused with a new id and address for the second entry.
        broken.put("id", 91);
        broken.put("url", withQuery);
        server.putEntry("devforum-2026", "material_items", broken);
        MainActivity main = startApp(0);
        ListView list = rows(tab(main, R.string.drawer_materials), R.id.listViewMaterials, 4);

        list.performItemClick(list.getChildAt(0), 0, 0); // without storage permission it only asks
        // The permission asked for is read back from the activity's shadow.
        assertEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage();

        list.performItemClick(list.getChildAt(1), 1, 0); // login-only material, logged out
        assertEquals(main.getString(R.string.alert_material_logged), ShadowToast.getTextOfLatestToast());

        list.performItemClick(list.getChildAt(2), 2, 0); // the server has no such file
        // A failed download still closes its progress dialog, leaves no file and keeps the
        // download button visible.
        Dialog failed = ShadowDialog.getLatestDialog();
        waitFor("the failed download", () -> !failed.isShowing());
        assertFalse(MaterialDownloader.materialFileExists(main, server.baseUrl() + "/files/materials/missing.pdf"));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.imageButtonFileDownload).getVisibility());

        list.performItemClick(list.getChildAt(3), 3, 0); // an address with a query after the file name
        Dialog withQueryProgress = ShadowDialog.getLatestDialog();
        waitFor("the download", () -> !withQueryProgress.isShowing());
        // The query after the file name doesn't stop the file from being saved and found under
        // that same address.
        assertTrue(MaterialDownloader.materialFileExists(main, withQuery));

        // a downloaded file that no app can open
        list.performItemClick(list.getChildAt(0), 0, 0);
        // This click downloads the first material; the one after checkActivities tries to open it.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the download", () -> !progress.isShowing());
        // With checkActivities on, starting an activity that nothing handles throws, so the app
        // shows its no-file-handler toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(main.getString(R.string.no_file_handler), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyPolicyAndRegulationsComeFromTheServer() {
        MainActivity main = startApp(0);
        // The policy and the terms both open PrivacyPolicyActivity from the options menu, and the
        // text is polled until it arrives.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_policy));
        PrivacyPolicyActivity policy = start(PrivacyPolicyActivity.class, nextStarted(main));
        waitFor("the policy", () -> text(policy, R.id.txtPrivacyPolicy).startsWith("Privacy policy"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_regulation));
        PrivacyPolicyActivity terms = start(PrivacyPolicyActivity.class, nextStarted(main));
        // The terms screen is told apart from the policy by its title.
        assertEquals(main.getString(R.string.menu_main_regulation), terms.getTitle().toString());
        waitFor("the terms", () -> text(terms, R.id.txtPrivacyPolicy).startsWith("Terms of use"));
    }

    @Test
    public void aboutShowsVersionAndOpensOpenSourceNotices() {
        MainActivity main = startApp(0);
        View v = tab(main, R.string.drawer_about);
        // The expected text is the about_version format filled with the app's version.
        assertEquals(main.getString(R.string.about_version, "1.6.2"), text(v, R.id.textViewAboutVersion));
        OpenSourceActivity notices = start(OpenSourceActivity.class, clicked(main, v.findViewById(R.id.buttonAboutOpenSource)));
        // The notices screen shows the open_source_text string in a TextView found under its
        // content view.
        assertEquals(main.getString(R.string.open_source_text),
                find(notices.findViewById(android.R.id.content), TextView.class).getText().toString());
    }
}
