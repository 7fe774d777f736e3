/*
 * Prints what a user first sees when the app starts against the local server. startApp takes the
 * first conference from the picker, and two simulated seconds then let loading finish. The test
 * prints the toolbar title and every drawer label, marking the checked entry with "> ". It then
 * prints up to twenty visible, non-empty texts found depth first under the content container. The
 * test makes no assertions; it fails only if a wait times out or a view is missing.
 */
package pl.elnobex.mkonferencja;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.model.Tab;
import pl.mkonferencja.exodus.R;

/**
 * The README's start command: the stand-in server, then MKApplication and SplashActivity through
 * to MainActivity, as a device starts the app, printing what the screen shows.
 */
public class StartApp extends AppTestBase {

    @Test
    public void run() {
        System.out.println("Conference server: " + server.baseUrl());
        MainActivity main = startApp(0);
        // Two simulated seconds let delayed work after the start run, such as filling the open
        // tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        System.out.println("Drawer:");
        ListView drawer = find(main.navigationDrawer.getView(), ListView.class);
        for (Tab tab : main.drawerItems) {
            // indexOf finds the first equal tab, so the marker assumes each tab appears in the
            // list once.
            System.out.println("  " + (drawer.getCheckedItemPosition() == main.drawerItems.indexOf(tab) ? "> " : "  ")
                    + tab.label);
        }
        System.out.println("Open tab, first rows:");
        List<String> texts = new ArrayList<>();
        collectTexts(main.findViewById(R.id.container), texts);
        // min keeps the slice valid when fewer than twenty texts were found; with none, nothing is
        // printed.
        for (String text : texts.subList(0, Math.min(20, texts.size()))) {
            System.out.println("  " + text);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view is skipped along with its whole subtree, because the recursion
        // stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty texts are kept, with line breaks turned into spaces so that each text
        // prints on one line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
