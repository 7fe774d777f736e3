/*
 * End-to-end account tests: login, registration with a camera or gallery avatar, editing one's own
 * profile, the session refresh on a 401, and participant profiles. Each test starts the app from
 * the splash screen, drives real views, then waits for toasts or for records in the server's
 * stored collections. The server runs once per class, so its users, mails and devices build up
 * across tests. Tests therefore read a newly registered user as the last stored entry and pick
 * accounts whose changes do not collide. MediaProvider stands in for the media store when an
 * avatar is taken with the camera or picked from the gallery.
 */
package pl.elnobex.mkonferencja.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.elnobex.mkonferencja.AppTestBase;
import pl.elnobex.mkonferencja.activities.ChatActivity;
import pl.elnobex.mkonferencja.activities.MainActivity;
import pl.elnobex.mkonferencja.activities.ProfileActivity;
import pl.elnobex.mkonferencja.activities.UserActivity;
import pl.elnobex.mmlogin.activity.LoginActivity;
import pl.elnobex.mmlogin.auth.AccountApi;
import pl.elnobex.mmlogin.auth.SessionManager;
import pl.mkonferencja.exodus.R;

/**
 * Login, register, own profile, session refresh, participants. Each login sets the
 * user's public flag on the server, so every test says which flag it logs in with.
 */
public class AccountTest extends AppTestBase {
    /**
     * A user seeded in the server's data file, used by most tests here.
     */
    private static final String ANNA = "anna.nowak@example.com";
    private static final String ANNA_PASSWORD = "Konferencja2026";

    @Test
    public void logsInFromTheDrawer() {
        MainActivity main = startApp(0);
        Intent next = logIn(main, ANNA, ANNA_PASSWORD, true);

        assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearDrawerUser).getVisibility());
        assertEquals("Anna Nowak", text(main, R.id.textViewDrawerUserName));
        // Registration runs in the background, so the test waits for a stored device that has this
        // token and user id 1, the seeded account's id.
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor("the device registration", () -> server.stored("devices").stream()
                .anyMatch(d -> token.equals(d.get("device_token")) && "1".equals(String.valueOf(d.get("user_id")))));
        // The subscription is checked right after the wait, with no further polling.
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("devforum-2026_chat_android"));
    }

    @Test
    public void loginChecksTheFieldsAndShowsTheServersError() {
        LoginActivity login = openLogin(startApp(0));
        EditText email = login.findViewById(R.id.loginEmailEditText);
        EditText password = login.findViewById(R.id.loginPasswordEditText);

        // Empty fields are flagged on both inputs locally, before any request is sent.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(login.getString(R.string.error_field_required), email.getError().toString());
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());

        // The email format is checked locally; only the email error is asserted here.
        email.setText("anna.nowak");
        password.setText("x");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(login.getString(R.string.error_invalid_email), email.getError().toString());

        email.setText(ANNA);
        // A wrong password passes the local checks and reaches the server. The server's error text
        // is shown as a toast verbatim, and the app stays logged out.
        password.setText("Konferencja2025");
        login.findViewById(R.id.loginButton).performClick();
        waitForToast("Invalid username and password combination");
        assertFalse(new AccountApi(login).isLoggedIn());
    }

    @Test
    public void registersWithACameraAvatarAndResendsTheActivation() throws IOException {
        LoginActivity login = openLogin(startApp(0));
        RegisterForm form = new RegisterForm(login);
        // Register stays disabled until the privacy box is ticked.
        assertFalse(form.button.isEnabled());
        form.acceptPrivacy();
        assertTrue(form.button.isEnabled());
        form.fill("jan.nowy@example.com", "jan", "Rejestracja2026");

        // Granted up front, so the avatar flow goes straight to the camera or picker without a
        // permission prompt.
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers MediaProvider under the media store's authority, so that framework and app
        // calls to the media store reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        login.findViewById(R.id.buttonAddAvatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Chooser row 0 starts the camera; pickFromGallery uses row 1 for the gallery.
        Intent camera = startedForResult(login);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A real JPEG is written at the path the app passed in EXTRA_OUTPUT, standing for the
        // photo the camera would save.
        writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The camera returns no data intent; the app must read the file it named itself.
        shadowOf(login).receiveResult(camera, Activity.RESULT_OK, null);

        form.button.performClick();
        waitFor("the registration dialog", () -> dialog(login, "Dialog") != null);
        AlertDialog done = (AlertDialog) dialog(login, "Dialog").getDialog();
        assertEquals(login.getString(R.string.message_registration_succeced, "jan.nowy@example.com"),
                shadowOf(done).getMessage().toString());
        // New users are appended, so the last stored entry is the one just registered.
        Map<String, Object> user = server.stored("users").get(server.stored("users").size() - 1);
        assertEquals("jan", user.get("nick"));
        // The avatar was uploaded and its stored URL points into the server's uploads.
        assertTrue(String.valueOf(user.get("photo")).contains("/files/uploads/"));

        // Confirming the dialog puts the registered address into the login email field, and the
        // resend button then uses it.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("jan.nowy@example.com", ((EditText) login.findViewById(R.id.loginEmailEditText)).getText().toString());
        login.findViewById(R.id.loginResendButton).performClick();
        waitForToast(login.getString(R.string.login_resend_success, "jan.nowy@example.com"));
        // Two mails for the address: one from registration and one from the resend.
        assertEquals(2, server.stored("mails").stream().filter(m -> "jan.nowy@example.com".equals(m.get("email"))).count());
    }

    @Test
    public void registersWithAGalleryAvatarAndLeavesThePickedFile() throws IOException {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a file that is no picture decodes to null, as on a device
        LoginActivity login = openLogin(startApp(0));
        RegisterForm form = new RegisterForm(login);
        form.acceptPrivacy();
        form.fill("ola.nowa@example.com", "ola", "Rejestracja2026");
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        // A text file with a picture's extension; decoding it gives null, so the app must show its
        // photo error.
        File notAPicture = new File(login.getCacheDir(), "notes.jpg");
        Files.write(notAPicture.toPath(), "notes".getBytes());
        pickFromGallery(login, notAPicture);
        assertEquals(login.getString(R.string.user_photo_error), ShadowToast.getTextOfLatestToast());

        File picked = new File(login.getCacheDir(), "holiday.jpg");
        writeJpeg(picked);
        // The bytes are kept so the next check can prove the app never rewrites the file the user
        // picked.
        byte[] original = Files.readAllBytes(picked.toPath());
        pickFromGallery(login, picked);
        assertArrayEquals(original, Files.readAllBytes(picked.toPath()));
        form.button.performClick();
        waitFor("the registration dialog", () -> dialog(login, "Dialog") != null);
        assertTrue(String.valueOf(server.stored("users").get(server.stored("users").size() - 1).get("photo"))
                .contains("/files/uploads/"));
    }

    private static void pickFromGallery(LoginActivity login, File file) {
        login.findViewById(R.id.buttonAddAvatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = startedForResult(login);
        // A content URI whose path is the file's path; MediaProvider.query hands that path back as
        // the file to read.
        shadowOf(login).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).path(file.getPath()).build()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerChecksTheFieldsAndShowsUsedEmailAndNick() {
        LoginActivity login = openLogin(startApp(0));
        RegisterForm form = new RegisterForm(login);
        form.acceptPrivacy();
        // All three fields empty, so every one gets the required error and no request is made.
        form.fill("", "", "");
        form.button.performClick();
        assertEquals(login.getString(R.string.error_field_required), form.email.getError().toString());
        assertEquals(login.getString(R.string.error_field_required), form.nick.getError().toString());
        assertEquals(login.getString(R.string.error_field_required), form.password.getError().toString());

        // The nick field drops the space as it is typed, so "jan ek" becomes "janek". The
        // 7-character password is below the minimum of 8 passed to the error string.
        form.fill("jan@", "jan ek", "krotkie");
        assertEquals("janek", form.nick.getText().toString());
        form.button.performClick();
        assertEquals(login.getString(R.string.error_invalid_email), form.email.getError().toString());
        assertEquals(login.getString(R.string.error_invalid_password, 8), form.password.getError().toString());

        // The email belongs to the seeded account, so the server refuses it. The next attempt uses
        // a new email with a nick that is already taken.
        form.fill(ANNA, "janek", "Rejestracja2026");
        form.button.performClick();
        waitForToast(login.getString(R.string.error_email_used));
        form.fill("janek@example.com", "anna", "Rejestracja2026");
        form.button.performClick();
        waitForToast(login.getString(R.string.error_nick_used));
    }

    @Test
    public void ownProfileEditsNickPhotoVisibilityPasswordAndLogsOut() throws IOException {
        MainActivity main = startApp(0);
        // Logs in as a second seeded account, so this test's changes to nick, photo, flag and
        // password don't disturb tests that use the first account.
        UserActivity profile = start(UserActivity.class, logIn(main, "kasia.wrobel@example.com", "Prywatna2026", true));
        EditText nick = profile.findViewById(R.id.editTextUserNick);
        assertEquals("kasiaw", nick.getText().toString());

        // Here the photo button opens the picker directly, with no chooser dialog, and the result
        // carries a file URI.
        profile.findViewById(R.id.buttonUserPhoto).performClick();
        Intent pick = startedForResult(profile);
        File picked = new File(profile.getCacheDir(), "picked.jpg");
        writeJpeg(picked);
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        nick.setText("kasia");
        // Save sends the new nick and the photo together; both are checked in the server's stored
        // record.
        profile.findViewById(R.id.buttonUserSave).performClick();
        waitForToast(profile.getString(R.string.user_saved));
        assertEquals("kasia", kasia().get("nick"));
        assertTrue(String.valueOf(kasia().get("photo")).contains("/files/uploads/"));

        SwitchCompat publicSwitch = profile.findViewById(R.id.switchUserPublic);
        assertTrue(publicSwitch.isChecked());
        // Flipping the switch saves at once without Save, so the test waits for the server's
        // stored flag to turn false.
        publicSwitch.performClick();
        waitFor("the private flag on the server", () -> !isPublic(kasia()));

        ((EditText) profile.findViewById(R.id.editTextUserCurrentPassword)).setText("Prywatna2026");
        ((EditText) profile.findViewById(R.id.editTextUserNewPassword)).setText("Prywatna2027");
        // The current password must match for the change to succeed; the last step proves the new
        // one works.
        profile.findViewById(R.id.buttonUserChangePassword).performClick();
        waitForToast(profile.getString(R.string.user_password_changed));

        // Logout hides the drawer's user block and clears the login state, which the next two
        // checks read.
        profile.findViewById(R.id.buttonUserLogout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.linearDrawerUser).getVisibility());
        assertFalse(new AccountApi(main).isLoggedIn());
        // Logging in again with the new password succeeds; the public flag false is sent this
        // time.
        assertEquals(UserActivity.class.getName(),
                logIn(main, "kasia.wrobel@example.com", "Prywatna2027", false).getComponent().getClassName());
    }

    @Test
    public void sessionIsRefreshedOn401AndEndsWhenTheRefreshIsRefused() {
        MainActivity main = startApp(0);
        Intent userScreen = logIn(main, ANNA, ANNA_PASSWORD, true);
        SessionManager session = new SessionManager(main);
        // Kept so that the refreshed token can be told apart from it.
        String oldToken = session.loadSession().accessToken;

        // The server now rejects the stored access token. UserActivity's first call gets a 401,
        // and the app should refresh the token and repeat the call with the new one.
        server.expireTokens();
        start(UserActivity.class, userScreen);
        // Waits until a new token is saved and a request carrying that exact token has reached the
        // server.
        waitFor("the repeated call", () -> session.loadSession() != null && !oldToken.equals(session.loadSession().accessToken)
                && server.requests().contains("GET /api/1/user/user.json?lang=en&access_token=" + session.loadSession().accessToken));
        assertTrue(new AccountApi(main).isLoggedIn());

        // commit() writes synchronously, so the next start already reads the refresh token the
        // server refuses.
        main.getSharedPreferences("session", 0).edit().putString("refreshToken", "revoked").commit();
        server.expireTokens();
        // A snapshot taken before the failing calls; any queue they create is absent from it.
        Set<Thread> queues = volleyQueues();
        UserActivity again = start(UserActivity.class, userScreen);
        waitForToast(main.getString(R.string.error_session_logout));
        assertFalse(new AccountApi(main).isLoggedIn());
        assertTrue(again.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.linearDrawerUser).getVisibility());
        // Passes only when every live queue was already running before, so the queues made by the
        // refused session have ended.
        waitFor("the calls' request queues to stop", () -> queues.containsAll(volleyQueues()));
        // the password and refresh grants carry the client secret in their body, not in the URL
        assertTrue(server.requests().contains("POST /oauth/v2/token"));
        // No request line the server logged, method and URL, contains "secret".
        assertFalse(server.requests().toString().contains("secret"));
    }

    @Test
    public void participantsTabSearchesAndOpensProfilesToMailAndChat() {
        MainActivity main = startApp(0);
        logIn(main, ANNA, ANNA_PASSWORD, true);
        // The query matches only the logged-in user's own row, whose profile hides the chat
        // button.
        ProfileActivity own = openProfile(main, "nowak");
        assertEquals(View.GONE, own.findViewById(R.id.fabNewChat).getVisibility());
        own.findViewById(R.id.imageButtonEmail).performClick();
        Intent mail = nextStarted(own);
        // The mail intent's data carries the address as its scheme-specific part.
        assertEquals(ANNA, mail.getData().getSchemeSpecificPart());

        // A query with a non-ASCII letter must still narrow the list to one row.
        ProfileActivity profile = openProfile(main, "kamiń");
        assertEquals("Piotr Kamiński", text(profile, R.id.textViewProfileName));
        assertEquals("Team lead", text(profile, R.id.textViewProfileDetail));
        // The mail button is hidden on this other participant's profile.
        assertEquals(View.GONE, profile.findViewById(R.id.imageButtonEmail).getVisibility());
        profile.findViewById(R.id.fabNewChat).performClick();
        Intent chat = nextStarted(profile);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is opened with the other participant's id, 2, as the receiver.
        assertEquals(2, chat.getIntExtra("receiverId", -1));
    }

    @Test
    public void profileChatNeedsOwnPublicProfile() {
        MainActivity main = startApp(0);
        // Logged in with the public flag off, so opening a chat must be refused.
        logIn(main, ANNA, ANNA_PASSWORD, false);
        ProfileActivity profile = openProfile(main, "piotr");
        profile.findViewById(R.id.fabNewChat).performClick();
        assertEquals(main.getString(R.string.alert_user_public), ShadowToast.getTextOfLatestToast());
        // The refusal is a toast only; no activity is started.
        assertEquals(null, shadowOf(profile).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the login screen through the drawer's login entry. */
    private static LoginActivity openLogin(MainActivity main) {
        openTab(main, R.string.drawer_login);
        return start(LoginActivity.class, nextStarted(main));
    }

    /** Participants tab, the toolbar search, then a tap on the only row found. */
    private static ProfileActivity openProfile(MainActivity main, String query) {
        openTab(main, R.string.drawer_participants);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The search view is the toolbar's search action view, which the participants tab puts
        // there.
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery(query, false);
        ListView list = main.findViewById(R.id.listViewSpeakers);
        // Both counts are required: the adapter may already hold one row before the list lays it
        // out, and getChildAt(0) must not be null.
        waitFor("one participant for " + query, () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return start(ProfileActivity.class, nextStarted(main));
    }

    /**
     * Its constructor clicks the register button, so build one form per login screen, after the
     * screen is fully started.
     */
    private static class RegisterForm {
        final EditText email, nick, password;
        final View button, privacy;

        RegisterForm(LoginActivity login) {
            login.findViewById(R.id.loginRegisterButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            email = login.findViewById(R.id.emailEditText);
            nick = login.findViewById(R.id.nickEditText);
            password = login.findViewById(R.id.passwordEditText);
            button = login.findViewById(R.id.registerButton);
            privacy = login.findViewById(R.id.checkBoxPP);
        }

        void acceptPrivacy() {
            ((CheckBox) privacy).setChecked(true);
        }

        /**
         * All three fields are always set; an empty string clears a field.
         */
        void fill(String email, String nick, String password) {
            this.email.setText(email);
            this.nick.setText(nick);
            this.password.setText(password);
        }
    }

    /** The intent the activity started for a result (also taken off the list of started ones). */
    private static Intent startedForResult(Activity activity) {
        // Also drops the entry from the plain started list, so a later nextStarted won't return
        // it.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The device's media store, which the framework asks to scan the camera's output file and
     * the app asks for the file of a gallery pick (here the path of the picked URI). */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Returns a file URI built from the path it was given; the test relies on a caller
            // reading it from EXTRA_STREAM.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the caller's projection, and one row holding only the URI's path, so
            // the caller must ask for exactly one column.
            MatrixCursor picked = new MatrixCursor(projection);
            picked.addRow(new Object[]{uri.getPath()});
            return picked;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static Map<String, Object> kasia() {
        // The second seeded account's stored record, found by email; get() throws if no record
        // matches.
        return server.stored("users").stream().filter(u -> "kasia.wrobel@example.com".equals(u.get("email"))).findFirst().get();
    }

    @SuppressWarnings("unchecked")
    private static boolean isPublic(Map<String, Object> user) {
        // The flag sits under the user's per-conference map. Boolean.TRUE.equals gives false when
        // it is missing or not a boolean.
        return Boolean.TRUE.equals(((Map<String, Object>) ((Map<String, Object>) user.get("conferences")).get("devforum-2026")).get("public"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForToast(String text) {
        // Checks every toast shown so far, not just the latest, so the wait also passes for a
        // toast that an earlier step already showed.
        waitFor("the toast " + text, () -> ShadowToast.showedToast(text));
    }

    private static void writeJpeg(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 800×600 bitmap saved as JPEG at quality 90, a file that decodes as a real
            // picture.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
