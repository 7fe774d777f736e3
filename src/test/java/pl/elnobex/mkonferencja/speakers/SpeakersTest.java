/*
 * Checks the speakers tab: its order, its search, the speaker profile opened in
 * NewsDetailActivity, and favourite stars shared with the agenda. The list order comes from the
 * server's configured speakers order. Search narrows the list and a tap opens the profile. The
 * profile shows social links, the speaker's sessions and their stars, and a star set there shows
 * on the agenda. The helpers find the speakers list and the agenda's day pages through
 * MainActivity's fragment managers, and read row texts by having each adapter build its row views.
 */
package pl.elnobex.mkonferencja.speakers;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import pl.elnobex.mkonferencja.AppTestBase;
import pl.elnobex.mkonferencja.activities.AgendaDetailActivity;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.NewsDetailActivity;
import pl.elnobex.mkonferencja.fragments.AgendaDayFragment;
import pl.elnobex.mkonferencja.fragments.SpeakersFragment;
import pl.elnobex.mkonferencja.model.AgendaItem;
import pl.elnobex.mkonferencja.model.Speaker;
import pl.mkonferencja.exodus.R;

public class SpeakersTest extends AppTestBase {

    @Test
    public void speakersTabListsInTheConfiguredOrderAndSearches() {
        MainActivity main = startApp(0);
        // Remembers the request-queue threads that exist before the tab opens, so the wait below
        // can tell when the threads started by the tab's sync have stopped.
        Set<Thread> queues = volleyQueues();
        openTab(main, R.string.drawer_speakers);
        ListView list = speakers(main);
        // the server's speakers_order 2 = by last name; the organisers' entry is not in the list
        assertEquals(asList("dr Ewa Kowalczyk", "prof. Adam Lewandowski", "Joanna Wiśniewska", "Tomasz Wójcik",
                "Marek Zieliński"), names(list));
        // containsAll holds once no thread outside the earlier set is still running.
        waitFor("the sync's request queues to stop", () -> queues.containsAll(volleyQueues()));

        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("warsaw", false);
        // The condition is always true, so this only gives waitFor a single pass before the
        // filtered list is read.
        waitFor("the speakers' reload", () -> true);
        assertEquals(List.of("prof. Adam Lewandowski"), names(list));
        // performItemClick needs a row view, so the adapter builds one for row 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("prof. Adam Lewandowski", ((Speaker) nextStarted(main).getSerializableExtra("tag_speaker")).name);
    }

    @Test
    public void profileShowsLinksAndSessionsWithStars() {
        MainActivity main = startApp(0);
        // Stars the first row of the first agenda day before the speakers tab opens, so the
        // profile is expected to show that session as starred.
        ListView agendaDay = agendaPages(main).get(0).getView().findViewById(R.id.listViewAgendaDay);
        agendaDay.getAdapter().getView(0, null, agendaDay).findViewById(R.id.chbFavorite).performClick(); // "Opening"
        openTab(main, R.string.drawer_speakers);
        ListView list = speakers(main);
        // Row 0 is the first speaker in last-name order.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        NewsDetailActivity profile = start(NewsDetailActivity.class, nextStarted(main));
        assertEquals("dr Ewa Kowalczyk", text(profile.findViewById(R.id.textViewTitle)));
        assertEquals("CTO, MobileWorks", text(profile.findViewById(R.id.textViewSubtitle)));

        assertEquals(View.GONE, profile.findViewById(R.id.imageButtonFacebook).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.imageButtonLinkedIn).getVisibility());
        profile.findViewById(R.id.imageButtonLinkedIn).performClick();
        assertEquals("https://www.linkedin.com/in/ewa-kowalczyk", nextStarted(profile).getDataString());
        profile.findViewById(R.id.imageButtonEmail).performClick();
        // The e-mail button's intent carries the address as the scheme-specific part of its data
        // URI.
        assertEquals("ewa.kowalczyk@example.com", nextStarted(profile).getData().getSchemeSpecificPart());

        // her sessions, grouped by the agenda categories' order
        List<View> sessions = sessions(profile.findViewById(R.id.lvDetails), new ArrayList<>());
        assertEquals(2, sessions.size());
        assertEquals("Opening", text(sessions.get(0).findViewById(R.id.textViewAgendaText)));
        assertTrue(((CheckBox) sessions.get(0).findViewById(R.id.chbFavorite)).isChecked());
        View panel = sessions.get(1);
        assertEquals("Panel: privacy in apps", text(panel.findViewById(R.id.textViewAgendaText)));
        // Stars the second session from the profile; the check at the end expects to see it on the
        // agenda.
        panel.findViewById(R.id.chbFavorite).performClick();

        panel.performClick();
        AgendaDetailActivity detail = start(AgendaDetailActivity.class, nextStarted(profile));
        assertEquals(detail.getString(R.string.panelists), text(detail.findViewById(R.id.textViewSpeakers)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.linearQuestion).getVisibility());

        // the star set on the profile shows on the agenda's row
        MainActivity again = start(MainActivity.class, main.getIntent());
        waitFor("the agenda's pages", () -> !agendaPages(again).isEmpty());
        List<String> starred = new ArrayList<>();
        for (Fragment f : agendaPages(again)) {
            ListView day = f.getView().findViewById(R.id.listViewAgendaDay);
            // Builds every row of every day page through its adapter and collects the titles of
            // the starred rows, in page and row order.
            for (int i = 0; i < day.getAdapter().getCount(); i++) {
                View row = day.getAdapter().getView(i, null, day);
                if (((CheckBox) row.findViewById(R.id.chbFavorite)).isChecked()) {
                    starred.add(text(row.findViewById(R.id.textViewAgendaText)));
                }
            }
        }
        assertEquals(asList("Opening", "Panel: privacy in apps"), starred);
    }

    private static ListView speakers(MainActivity main) {
        // Returns the list of the first SpeakersFragment among the activity's fragments, and fails
        // when the tab is not shown.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SpeakersFragment) {
                return f.getView().findViewById(R.id.listViewSpeakers);
            }
        }
        throw new AssertionError("the speakers tab is not shown");
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.textViewSpeakerTitle)));
        }
        return names;
    }

    /** The session rows of a speaker's profile: the views that carry their agenda item. */
    private static List<View> sessions(View view, List<View> found) {
        // The search stops descending at a tagged view, so a tagged view nested inside a session
        // row is never collected twice.
        if (view.getTag() instanceof AgendaItem) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sessions(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static List<Fragment> agendaPages(MainActivity main) {
        List<Fragment> pages = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Day pages are child fragments of the top-level fragments; only that one level is
            // searched.
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof AgendaDayFragment) {
                    pages.add(child);
                }
            }
        }
        return pages;
    }

    private static String text(View view) {
        // Casts without a check, so passing a view that is not a TextView throws
        // ClassCastException.
        return ((TextView) view).getText().toString();
    }
}
