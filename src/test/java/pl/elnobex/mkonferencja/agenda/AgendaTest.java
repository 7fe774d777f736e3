/*
 * Covers the agenda tab and the session detail screen against the shared server data: day pages,
 * row texts and category colours, syncing new entries, the category filter, favourites, restored
 * state, sharing, rating and questions. Tests add entries with server.putEntry, either before
 * startApp or before reopening the tab so a sync picks them up. The helpers find the shown
 * AgendaFragment, read its ViewPager page titles, switch to a day's page and fetch that page's
 * list. Rows are built with the adapter's getView, so they can be read without layout. openSession
 * taps a row and starts the detail activity that the tap requested.
 */
package pl.elnobex.mkonferencja.agenda;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import pl.elnobex.mkonferencja.AppTestBase;
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.config.ConfigManager;
import pl.elnobex.mkonferencja.fragments.AgendaFragment;
import pl.elnobex.mkonferencja.model.Speaker;
import pl.mkonferencja.exodus.R;

public class AgendaTest extends AppTestBase {

    @Test
    public void agendaTabShowsOnePagePerDayWithTimeRoomSpeakersAndColour() {
        // Adds a category whose color is an empty string, with one session in it. The recycled-row
        // check at the end uses them.
        server.putEntry("devforum-2026", "agenda_categories", Map.of("id", 6, "name", "Other", "position", 6, "color", ""));
        server.putEntry("devforum-2026", "agenda_items", Map.of("id", 14, "category_id", 6, "room_id", 1,
                "title", "Networking", "start_ts", 1781251200, "end_ts", 1781254800, "speakers", List.of()));
        MainActivity main = startApp(0);
        // Only the first two titles are compared, because the added session brings a page of its
        // own.
        assertEquals(asList("2026-06-10", "2026-06-11"), titles(main).subList(0, 2));

        ListView day = day(main, "2026-06-10");
        assertEquals(asList("Opening", "The state of mobile 2026", "Coffee break",
                "Workshop: UI tests without an emulator", "Panel: privacy in apps"), titles(day));
        // Row 1 is the day's second session. Its time, duration, room and speaker come from the
        // shared data.
        View row = row(day, 1);
        assertEquals("09:30", text(row, R.id.textViewAgendaHour));
        assertEquals("60min.", text(row, R.id.textViewAgendaDate));
        assertEquals("Main Hall", text(row, R.id.txtAgendaRoom));
        assertEquals("Marek Zieliński", text(row, R.id.txtAgendaSpeakers));
        // The category colour is the background of the duration cell. Row 2's category gives a
        // different colour.
        assertEquals(Color.parseColor("#E53935"), colour(row));
        assertEquals(Color.parseColor("#9E9E9E"), colour(row(day, 2)));

        // a row recycled for a session whose category has no colour shows the accent again
        ListView other = day(main, "2026-06-12");
        // Passing the red row as convertView makes the adapter reuse it. A category with no colour
        // must reset the cell to ConfigManager.colorAccent instead of keeping the red.
        assertEquals(ConfigManager.colorAccent, colour(other.getAdapter().getView(0, row, other)));
    }

    @Test
    public void agendaSyncBringsNewSessionsWithTheirSpeakersRoomsAndCategories() throws Exception {
        allowAgendaSync();
        MainActivity main = startApp(0);
        SwipeRefreshLayout spinner = agenda(main).getView().findViewById(R.id.swipe_refresh_layout_agenda);
        // The refresh layout is disabled once the first sync ends. Waiting for that keeps the new
        // entries from racing the first sync.
        waitFor("the first agenda sync", () -> !spinner.isEnabled());

        String slug = "devforum-2026";
        // Adds a new speaker, room and category, then a session that links them by id.
        server.putEntry(slug, "speakers", Map.of("id", 8, "firstName", "Nina", "lastName", "Nowicka",
                "title", "Guest", "position", 7, "in_list", true, "speaker_categories", List.of(1)));
        server.putEntry(slug, "rooms", Map.of("id", 4, "name", "Room C", "position", 4));
        // This colour is stored without a leading '#'. The assertion on the new row shows the app
        // still parses it.
        server.putEntry(slug, "agenda_categories", Map.of("id", 5, "name", "Meetups", "position", 5, "color", "8E24AA"));
        server.putEntry(slug, "agenda_items", Map.of("id", 13, "category_id", 5, "room_id", 4, "speakers_type", 1,
                "title", "Winter meetup", "start_ts", 1802250000, "end_ts", 1802253600, "speakers", List.of(8)));
        allowAgendaSync();
        // Leaving the agenda and opening it again starts a new sync, which brings the new entries.
        openTab(main, R.string.drawer_conference_info);
        openTab(main, R.string.drawer_agenda);
        // Polls until the new session's day appears as a page.
        waitFor("the synced day", () -> titles(main).contains("2027-02-10"));

        View row = row(day(main, "2027-02-10"), 0);
        assertEquals("Winter meetup", text(row, R.id.textViewAgendaText));
        assertEquals("Room C", text(row, R.id.txtAgendaRoom));
        assertEquals("Nina Nowicka", text(row, R.id.txtAgendaSpeakers));
        assertEquals(Color.parseColor("#8E24AA"), colour(row));
    }

    @Test
    public void filterHidesCategoryKeepsTheChoiceAndSwitchesTheIcon() {
        MainActivity main = startApp(0);
        Menu menu = shadowOf(main).getOptionsMenu();
        // The filter menu item opens the category dialog tagged "Dialog". Its first row is the
        // Keynotes category.
        main.onOptionsItemSelected(menu.findItem(R.id.nav_filter));
        ListView choices = find(dialog(main, "Dialog").getDialog().getWindow().getDecorView(), ListView.class);
        CheckBox keynotes = choices.getChildAt(0).findViewById(R.id.checkBoxName);
        assertEquals("Keynotes", keynotes.getText().toString());

        // Unchecking Keynotes removes the day's first two sessions, so five titles become three.
        // The filter icon switches to its "off" form.
        choices.getChildAt(0).performClick();
        assertFalse(keynotes.isChecked());
        assertEquals(asList("Coffee break", "Workshop: UI tests without an emulator", "Panel: privacy in apps"),
                titles(day(main, "2026-06-10")));
        assertEquals(R.drawable.ic_filter_off_24dp, icon(main));

        // the choice is stored: the main screen started again reads it back
        MainActivity again = start(MainActivity.class, main.getIntent());
        assertEquals(R.drawable.ic_filter_off_24dp, icon(again));
        assertEquals(3, titles(day(again, "2026-06-10")).size());

        // Checking the box again restores all five sessions and the normal icon.
        choices.getChildAt(0).performClick();
        assertEquals(R.drawable.ic_filter_24dp, icon(main));
        assertEquals(5, titles(day(main, "2026-06-10")).size());
    }

    @Test
    public void starredSessionsAloneAreShownInFavouritesOnly() {
        MainActivity main = startApp(0);
        // Stars row 1, "The state of mobile 2026".
        row(day(main, "2026-06-10"), 1).findViewById(R.id.chbFavorite).performClick();
        Menu menu = shadowOf(main).getOptionsMenu();

        // Selecting nav_agenda shows favourites only. After that, the nav_agenda_favorite item is
        // visible and switches back to all sessions.
        main.onOptionsItemSelected(menu.findItem(R.id.nav_agenda));
        ListView first = day(main, "2026-06-10");
        assertEquals(List.of("The state of mobile 2026"), titles(first));
        assertTrue(((CheckBox) row(first, 0).findViewById(R.id.chbFavorite)).isChecked());
        ListView second = day(main, "2026-06-11");
        assertEquals(0, second.getAdapter().getCount());
        // An empty day shows the empty_favorites text in a view beside the list, found through the
        // list's parent.
        assertEquals(main.getString(R.string.empty_favorites), text((View) second.getParent(), R.id.textViewAgendaDayEmpty));
        assertTrue(menu.findItem(R.id.nav_agenda_favorite).isVisible());

        main.onOptionsItemSelected(menu.findItem(R.id.nav_agenda_favorite));
        assertEquals(5, titles(day(main, "2026-06-10")).size());
    }

    /** The agenda brought back from its saved state, as after a rotation: its restored pages
     * follow the favourites switch. */
    @Test
    public void restoredAgendaPagesFollowTheFavouritesSwitch() {
        MainActivity main = startApp(0);
        AgendaFragment restored = AgendaFragment.newInstance(false);
        // Captures the shown agenda's saved state and gives it to a new instance, as a rotation
        // would. commitNow makes the new views exist before the next line reads them.
        restored.setInitialSavedState(main.getSupportFragmentManager().saveFragmentInstanceState(agenda(main)));
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, restored).commitNow();
        assertEquals(5, titles(day(main, "2026-06-10")).size());
        // Switching the restored fragment to favourites must reach its restored pages. No session
        // is starred here, so the day empties.
        restored.setFavoritesOnly(true);
        assertEquals(0, day(main, "2026-06-10").getAdapter().getCount());
    }

    @Test
    public void detailShowsSessionSpeakersMaterialsAndShares() {
        // Opens the day's second session, the one with id 2.
        AgendaDetailActivity detail = openSession(startApp(0), "2026-06-10", 1);
        View screen = detail.getWindow().getDecorView();
        assertEquals("09:30, 60 min", text(screen, R.id.textViewAgendaDetailTime));
        assertEquals("Main Hall", text(screen, R.id.textViewAgendaDetailRoom));
        assertEquals("What changed in mobile apps.", text(screen, R.id.textViewAgendaDetailText).trim());
        assertEquals(detail.getString(R.string.speaker), text(screen, R.id.textViewSpeakers));
        ViewGroup materials = detail.findViewById(R.id.linearMaterialsDetails);
        // The material's size is shown in KB with one decimal.
        assertEquals("Keynote notes (0.2 KB)", text(materials.getChildAt(0), R.id.textViewFileName));

        ViewGroup speakers = detail.findViewById(R.id.linearSpeakersDetails);
        assertEquals("Marek Zieliński", text(speakers.getChildAt(0), R.id.textViewSpeakerName));
        speakers.getChildAt(0).performClick();
        // Tapping a speaker starts an activity carrying the Speaker under "tag_speaker".
        assertEquals("Marek Zieliński", ((Speaker) nextStarted(detail).getSerializableExtra("tag_speaker")).name);

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // The started intent wraps the share intent under EXTRA_INTENT, as a chooser does. The
        // text is read from the inner intent.
        Intent shared = nextStarted(detail).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        // The text starts with the conference name, a blank line, the session title and a space.
        // What follows the title is not pinned.
        assertTrue(text, text.startsWith("DevForum 2026\n\nThe state of mobile 2026 "));
        assertTrue(text, text.contains("\n\nWhat changed in mobile apps."));
    }

    @Test
    public void ratingNeedsStarsAndIsStoredByTheServer() {
        AgendaDetailActivity detail = openSession(startApp(0), "2026-06-10", 1);
        AppCompatRatingBar stars = detail.findViewById(R.id.ratingBarRate);
        View send = detail.findViewById(R.id.buttonRateSend);
        int before = server.requests().size();
        // Sending without stars shows the agenda_no_rated toast. The unchanged request count shows
        // nothing was sent.
        send.performClick();
        assertEquals(detail.getString(R.string.agenda_no_rated), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.requests().size());

        stars.setRating(4);
        ((EditText) detail.findViewById(R.id.editTextRateComment)).setText("Clear and useful");
        send.performClick();
        TextView title = detail.findViewById(R.id.textViewRateTitle);
        // The rate title turns to agenda_rated once the server's answer arrives.
        waitFor("the rating answer", () -> title.getText().toString().equals(detail.getString(R.string.agenda_rated)));
        Map<String, Object> rating = server.stored("ratings").get(0);
        // The stored rating names the tapped session, id 2, with its stars and comment.
        assertEquals(2, ((Number) rating.get("agenda_item_id")).intValue());
        assertEquals(4, ((Number) rating.get("rate")).intValue());
        assertEquals("Clear and useful", rating.get("comment"));
        assertEquals(View.GONE, send.getVisibility());
    }

    @Test
    public void ratingIsDisabledBeforeTheSessionsDay() {
        // Adds a ratable session on a much later day. openSession then opens that day's page.
        server.putEntry("devforum-2026", "agenda_items", Map.of("id", 12, "category_id", 1, "room_id", 1,
                "title", "Winter keynote", "start_ts", 2084428800, "end_ts", 2084432400, "ratable", true,
                "speakers", List.of()));
        AgendaDetailActivity detail = openSession(startApp(0), "2036-01-20", 0);
        TextView disabled = detail.findViewById(R.id.textViewRatingDisabled);
        assertEquals(View.VISIBLE, disabled.getVisibility());
        // The disabled text names the session's day, the send button is hidden and the rating bar
        // is disabled.
        assertEquals(detail.getString(R.string.agenda_rating_disabled, "2036-01-20"), disabled.getText().toString());
        assertFalse(detail.findViewById(R.id.ratingBarRate).isEnabled());
        assertEquals(View.GONE, detail.findViewById(R.id.buttonRateSend).getVisibility());
    }

    @Test
    public void questionIsSentOrTheErrorShown() {
        AgendaDetailActivity detail = openSession(startApp(0), "2026-06-10", 1);
        EditText question = detail.findViewById(R.id.editTextQuestionComment);
        question.setText("Which sync strategy do you use?");
        detail.findViewById(R.id.buttonQuestionSend).performClick();
        // The question field is cleared after a successful send, which the test uses as the signal
        // that the answer arrived.
        waitFor("the question answer", () -> question.getText().length() == 0);
        assertEquals("Which sync strategy do you use?", server.stored("questions").get(0).get("question"));
        TextView snackbar = detail.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(detail.getString(R.string.agenda_question_send_ok), snackbar.getText().toString());

        // A question of spaces only must end in the error dialog instead of the success snackbar.
        question.setText("   ");
        detail.findViewById(R.id.buttonQuestionSend).performClick();
        waitFor("the error dialog", () -> dialog(detail, "Dialog") != null);
        assertEquals(detail.getString(R.string.agenda_question_send_error),
                shadowOf((AlertDialog) dialog(detail, "Dialog").getDialog()).getMessage().toString());
    }

    // ---------------------------------------------------------------- helpers

    private static AgendaFragment agenda(MainActivity main) {
        // Searches the activity's current fragments. The test fails with a clear message when the
        // agenda is not the shown tab.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AgendaFragment) {
                return (AgendaFragment) f;
            }
        }
        throw new AssertionError("the agenda tab is not shown");
    }

    /** The page titles of the agenda's days. */
    private static List<String> titles(MainActivity main) {
        ViewPager pager = agenda(main).getView().findViewById(R.id.viewpager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    /** Swipes to the page of the given day and returns its list. */
    private static ListView day(MainActivity main, String date) {
        // The assertion message lists the real page titles when the date is missing.
        int position = titles(main).indexOf(date);
        assertTrue("no page " + date + " in " + titles(main), position >= 0);
        ViewPager pager = agenda(main).getView().findViewById(R.id.viewpager);
        // false switches the page at once, without the scroll animation.
        pager.setCurrentItem(position, false);
        waitFor("the page " + date, () -> true);
        // The page is found by the tag the pager adapter gives it, built from the pager id and the
        // position. For example, pager id 7 and position 1 give "android:switcher:7:1".
        Fragment page = agenda(main).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
        return page.getView().findViewById(R.id.listViewAgendaDay);
    }

    private static List<String> titles(ListView day) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < day.getAdapter().getCount(); i++) {
            titles.add(text(row(day, i), R.id.textViewAgendaText));
        }
        return titles;
    }

    private static View row(ListView list, int position) {
        // convertView is null, so each call builds a fresh row that does not depend on what is on
        // screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int colour(View row) {
        // The background must be a ColorDrawable, or the cast throws.
        return ((ColorDrawable) row.findViewById(R.id.textViewAgendaDate).getBackground()).getColor();
    }

    private static int icon(MainActivity main) {
        // Compares drawable resource ids, recovered from the filter item's icon through its
        // shadow.
        return shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.nav_filter).getIcon()).getCreatedFromResId();
    }

    /** Taps the row of the day's page and opens the detail it starts. */
    private static AgendaDetailActivity openSession(MainActivity main, String date, int position) {
        ListView day = day(main, date);
        // Passes the adapter's item id, as a real tap would, so the listener gets the session's
        // id.
        day.performItemClick(row(day, position), position, day.getAdapter().getItemId(position));
        return start(AgendaDetailActivity.class, nextStarted(main));
    }
}
