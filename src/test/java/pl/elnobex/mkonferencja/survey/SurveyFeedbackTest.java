/*
 * Drives the surveys and feedback screens end to end with Robolectric against the test server of
 * AppTestBase. Each test starts MainActivity, opens a drawer tab, clicks and types into its views,
 * then checks the snackbar, toast or dialog shown and the records the server kept. Record counts
 * are read before acting, so get(sent) picks the record this test added even when earlier tests
 * left some behind. The private helpers wait through waitFor and find views by walking the view
 * tree.
 */
package pl.elnobex.mkonferencja.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.elnobex.mkonferencja.AppTestBase;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.SurveyActivity;
import pl.elnobex.mkonferencja.adapter.SurveyAdapter;
import pl.elnobex.mkonferencja.util.AppConfig;
import pl.mkonferencja.exodus.R;
import server.Json;

public class SurveyFeedbackTest extends AppTestBase {

    /** Surveys tab -> first survey -> open, single and multiple choice answered -> sent; the
     * answered survey leaves the list and stays out when the server sends it again. */
    @Test
    public void answeredSurveyIsSentAndNotOfferedAgain() throws Exception {
        // Row order is part of the expectation: row 0 is the survey answered here, and row 1 is
        // the one expected to remain.
        MainActivity main = startApp(0);
        RecyclerView list = surveysTab(main);
        assertEquals("Rate the conference", rowText(list, 0));
        assertEquals("Day one workshops", rowText(list, 1));

        // The Intent is kept so that it can be handed back to MainActivity together with the
        // survey's result code.
        Intent request = tapRow(main, list, 0);
        SurveyActivity survey = start(SurveyActivity.class, request);
        // The RadioGroups come in view-tree order, so index 0 is the first choice question and
        // index 1 is the second.
        find(survey.findViewById(R.id.linearSurvey), EditText.class).setText("The keynotes");
        List<RadioGroup> groups = all(survey.findViewById(R.id.linearSurvey), RadioGroup.class);
        groups.get(0).getChildAt(1).performClick();
        groups.get(1).getChildAt(0).performClick();
        // Both clicks in the second group are kept, and the expected answers show them as an
        // array.
        groups.get(1).getChildAt(2).performClick();
        int sent = server.stored("survey_answers").size();
        // With the server out of reach the answers stay, and can be sent again.
        String apiRootUrl = AppConfig.apiRootUrl;
        // The test expects a request to loopback port 1 to fail, so the activity must stay open
        // with its answers kept; the saved URL is put back before the second click.
        AppConfig.apiRootUrl = "http://127.0.0.1:1/api/1/devforum-2026";
        survey.findViewById(R.id.buttonSendSurvey).performClick();
        snackbar(survey, survey.getString(R.string.survey_send_error));
        assertFalse(survey.isFinishing());
        AppConfig.apiRootUrl = apiRootUrl;
        survey.findViewById(R.id.buttonSendSurvey).performClick();
        waitFor("the survey sent", survey::isFinishing);

        Map<String, Object> answers = server.stored("survey_answers").get(sent);
        assertEquals(1, Json.toInt(answers.get("survey_id"), 0));
        // Answers are listed by question id, and the choice values 2 and 4, 6 are not the clicked
        // positions 1 and 0, 2.
        assertEquals("[{\"id\":1,\"a\":\"The keynotes\"},{\"id\":2,\"a\":2},{\"id\":3,\"a\":[4,6]}]",
                Json.write(answers.get("answers")));
        snackbar(survey, survey.getString(R.string.survey_send_ok));
        // MainActivity is expected to drop the answered survey only after it receives result code
        // 100.
        assertEquals(100, shadowOf(survey).getResultCode());

        shadowOf(main).receiveResult(request, 100, null);
        waitFor("the list without the answered survey", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Day one workshops", rowText(list, 0));

        // The server publishes the answered survey again (a new version): still not offered.
        Map<?, ?> group = (Map<?, ?>) ((Map<?, ?>) Json.parse(new String(Files.readAllBytes(
                Paths.get("stubs/server/conference-data.json")), StandardCharsets.UTF_8))).get("group");
        Map<?, ?> conference = (Map<?, ?>) ((List<?>) group.get("conferences")).get(0);
        @SuppressWarnings("unchecked")
        Map<String, Object> first = (Map<String, Object>) ((List<?>) conference.get("surveys")).get(0);
        server.putEntry("devforum-2026", "surveys", first);
        // The test leaves for the feedback tab first so that surveysTab switches back and waits
        // for the list again; only survey 2 may remain.
        openTab(main, R.string.drawer_feedback);
        SurveyAdapter again = (SurveyAdapter) surveysTab(main).getAdapter();
        assertEquals(1, again.getItemCount());
        assertEquals(2, again.items.get(0).id);
    }

    /** Sending is refused outside the survey's window and while any question is unanswered. */
    @Test
    public void surveyNeedsItsWindowAndEveryAnswer() {
        MainActivity main = startApp(0);
        RecyclerView list = surveysTab(main);
        int sent = server.stored("survey_answers").size();

        // Row 1 is expected to be outside its time window, and a choice is made so that the
        // refusal is not only about a missing answer.
        SurveyActivity closed = start(SurveyActivity.class, tapRow(main, list, 1));
        all(closed.findViewById(R.id.linearSurvey), RadioGroup.class).get(0).getChildAt(0).performClick();
        closed.findViewById(R.id.buttonSendSurvey).performClick();
        snackbar(closed, "The survey is open from 2026-06-10, 09:00 until 2026-06-10, 19:00");

        SurveyActivity open = start(SurveyActivity.class, tapRow(main, list, 0));
        View form = open.findViewById(R.id.linearSurvey);
        List<RadioGroup> groups = all(form, RadioGroup.class);
        // Each step answers one more question, but the second choice group is never answered, so
        // every click must be refused.
        Runnable[] steps = {
                () -> { },
                () -> find(form, EditText.class).setText("The keynotes"),
                () -> groups.get(0).getChildAt(0).performClick()};
        for (Runnable step : steps) {
            step.run();
            open.findViewById(R.id.buttonSendSurvey).performClick();
            assertFalse("nothing is being sent", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }
        snackbar(open, open.getString(R.string.no_survey));
        assertFalse(open.isFinishing() || closed.isFinishing());
        assertEquals(sent, server.stored("survey_answers").size());
    }

    /** Feedback tab: message and email are sent, the success snackbar shows, the message clears. */
    @Test
    public void feedbackIsSentToTheServer() {
        MainActivity main = startApp(0);
        openTab(main, R.string.drawer_feedback);
        int sent = server.stored("feedback").size();
        EditText message = main.findViewById(R.id.editTextFeedback);
        message.setText("More coffee, please");
        ((EditText) main.findViewById(R.id.editTextFeedbackEmail)).setText("jan.kowalski@example.com");
        main.findViewById(R.id.buttonSendFeedback).performClick();

        snackbar(main, main.getString(R.string.alert_feedback_success));
        Map<String, Object> feedback = server.stored("feedback").get(sent);
        assertEquals("More coffee, please", feedback.get("comment"));
        assertEquals("jan.kowalski@example.com", feedback.get("email"));
        // After a successful send the message field is expected to be empty; the email field is
        // not checked.
        assertEquals("", message.getText().toString());
    }

    /** No sending without a message; a bad email stops the send; a cleared email is left out. */
    @Test
    public void feedbackNeedsAMessageAndAValidEmail() {
        MainActivity main = startApp(0);
        openTab(main, R.string.drawer_feedback);
        int sent = server.stored("feedback").size();
        View send = main.findViewById(R.id.buttonSendFeedback);
        // The send button follows the message text: it is disabled while the text is empty and
        // enabled once text is set.
        assertFalse(send.isEnabled());
        ((EditText) main.findViewById(R.id.editTextFeedback)).setText("Great talks");
        assertTrue(send.isEnabled());

        ((EditText) main.findViewById(R.id.editTextFeedbackEmail)).setText("jan.kowalski@example");
        send.performClick();
        assertEquals(main.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());
        assertFalse("nothing is being sent", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(sent, server.stored("feedback").size());

        // Once the email is cleared, the send goes through and the stored record has no email key
        // at all.
        main.findViewById(R.id.buttonClearFeedbackEmail).performClick();
        send.performClick();
        waitFor("the feedback sent", () -> server.stored("feedback").size() == sent + 1);
        assertFalse(server.stored("feedback").get(sent).containsKey("email"));
    }

    private static RecyclerView surveysTab(MainActivity main) {
        openTab(main, R.string.drawer_surveys);
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_refresh_layout);
        // The end of the refresh spinner is taken as the end of loading.
        waitFor("the surveys", () -> !refresh.isRefreshing());
        return main.findViewById(R.id.recyclerViewSurveys);
    }

    private static String rowText(RecyclerView list, int position) {
        // A row that is not yet laid out has no view holder, so this waits for one before reading
        // it.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.textViewSurveyName)).getText().toString();
    }

    private static Intent tapRow(MainActivity main, RecyclerView list, int position) {
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        // The tests pass the Intent that nextStarted returns to start in order to open the survey.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return nextStarted(main);
    }

    /** Waits for the newest snackbar of the activity to show the text. */
    private static void snackbar(Activity activity, String text) {
        // Scans the whole decor view depth-first and keeps the text of the last snackbar_text view
        // found; while none is shown the check is false and waitFor tries again.
        waitFor("the snackbar " + text, () -> {
            String last = null;
            for (TextView view : all(activity.getWindow().getDecorView(), TextView.class)) {
                if (view.getId() == R.id.snackbar_text) {
                    last = view.getText().toString();
                }
            }
            return text.equals(last);
        });
    }

    /**
     * Collects in pre-order and includes the root when it matches, so the index lookups above
     * follow the order of the view tree.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
