/*
 * Stateless static helpers used across the app: SharedPreferences access, logging under one tag,
 * null-tolerant string and JSON handling, intents for links and mail, toasts, snackbars and
 * keyboard hiding, network, permission and install checks, and bitmap decoding, saving and
 * circular cropping. Failures in intents, file writes, signature parsing and JSON parsing are
 * caught and turned into a log entry, null, false or "" instead of being thrown; sha1 is the one
 * method that rethrows.
 */
package pl.elnobex.mkonferencja.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import pl.mkonferencja.exodus.R;

/**
 * Static helpers: preferences, logging, strings and JSON, UI and intents, checks and images.
 */
public class AppUtils {
    /**
     * logError and logException both use this tag, so one logcat filter shows all their lines.
     */
    private static final String TAG = "MKonferencja";

    public static SharedPreferences getDefaultPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * commit() writes synchronously, so the calling thread blocks until the file is written; its
     * boolean result is ignored.
     */
    public static void putStringPref(Context ctx, String prefsName, String key, String value) {
        ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Gives "" when nothing is stored under the key.
     */
    public static String getStringPref(Context ctx, String prefsName, String key) {
        // A stored empty string and a missing key therefore look the same to callers.
        return ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void logError(String msg) {
        // String.valueOf turns a null message into the text "null" rather than handing null to
        // Log.
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logException(Throwable e) {
        // The exception's toString becomes the message, and the stack trace is logged with it.
        Log.e(TAG, String.valueOf(e), e);
    }

    /**
     * Like JSONObject.optString, but safe on a null object, and a missing key or a JSON null
     * gives "".
     */
    public static String optString(JSONObject obj, String key) {
        // isNull is true both for a missing key and for a JSON null. Any other value comes back as
        // text, so a number 5 gives "5".
        if (obj == null || obj.isNull(key)) {
            return "";
        }
        return obj.optString(key, "");
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        // Whitespace-only text counts as not empty.
        return s == null || s.length() == 0;
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * The server's error body as JSON, or null without an answer or with a body that is not a
     * JSON object.
     */
    public static JSONObject parseResponse(VolleyError error) {
        // A failure that never reached a server leaves networkResponse null, and a response
        // without a body has null data; both give null.
        if (error == null || error.networkResponse == null || error.networkResponse.data == null) {
            return null;
        }
        try {
            // The body is decoded as UTF-8 whatever charset the response declares. A JSON array or
            // plain text throws JSONException here, which gives null.
            return new JSONObject(new String(error.networkResponse.data, "UTF-8"));
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    /**
     * HTML to styled text; null gives empty text.
     */
    public static Spannable htmlToSpannable(String html) {
        // Html.fromHtml returns a Spanned; wrapping it in a SpannableString gives text that
        // callers can add spans to.
        return new SpannableString(Html.fromHtml(emptyIfNull(html)));
    }

    /**
     * The values in key order.
     */
    public static <T> ArrayList<T> toList(SparseArray<T> array) {
        // The list is presized to the element count. valueAt walks the entries in ascending key
        // order, so keys 7, 2, 5 give the values for 2, 5, 7.
        ArrayList<T> list = new ArrayList<T>(array.size());
        for (int i = 0; i < array.size(); i++) {
            list.add(array.valueAt(i));
        }
        return list;
    }

    /**
     * Lower-case hex SHA-1 of the UTF-8 text.
     */
    public static String sha1(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // A null argument throws NullPointerException here, and it is not caught.
            return toHex(digest.digest(s.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | IOException e) {
            // Java requires every runtime to provide SHA-1 and UTF-8, so these checked exceptions
            // are not expected; they are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff gives the unsigned value 0–255, and %02x pads it to two digits, so 10
            // becomes "0a" and -1 becomes "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Opens the link in a browser or the app that handles it; a link without a scheme gets
     * "http://".
     */
    public static void openUrl(String url, Context ctx) {
        // A null or empty link is ignored without any message.
        if (isNullOrEmpty(url)) {
            return;
        }
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(ctx, intent);
    }

    /**
     * Opens a mail app with the address and subject filled in.
     */
    public static void sendEmail(Context ctx, String to, String subject) {
        // ACTION_SENDTO with a mailto Uri limits the choice to apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emptyIfNull(to), null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emptyIfNull(to)});
        intent.putExtra(Intent.EXTRA_SUBJECT, emptyIfNull(subject));
        startActivity(ctx, intent);
    }

    private static void startActivity(Context ctx, Intent intent) {
        // Starting an activity from a non-Activity context, such as the Application, needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            logException(e);
        }
    }

    public static void showToast(String text, Context ctx) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    public static void showSnackbar(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    public static void showSnackbarResId(Context ctx, View view, int stringRes) {
        showSnackbar(view, ctx.getString(stringRes));
    }

    public static void hideKeyboard(Activity activity) {
        // Without a focused view there is no window token to hide the keyboard from, so the call
        // does nothing.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int dpToPx(Context ctx, int dp) {
        // The result is rounded to the nearest pixel: at density 1.5, 10dp gives 15px, and 3dp
        // gives 4.5, which rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics()));
    }

    public static boolean hasPermission(Context ctx, String permission) {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline. A connected
        // network is not tested for working internet access.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isValidEmail(String email) {
        // Null or empty input fails before the platform e-mail pattern is tried.
        return !isNullOrEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * At least 8 characters, the minimum the registration error text names.
     */
    public static boolean isValidPassword(String password) {
        // Null fails; only the length is checked, so any eight characters pass.
        return password != null && password.length() >= 8;
    }

    /**
     * True when Google Play is recorded as the installer of this app.
     */
    public static boolean isInstalledFromPlayStore(Context ctx) {
        // When no installer is recorded, the result is false, because equals is called on the
        // constant.
        String installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
        return "com.android.vending".equals(installer);
    }

    /**
     * True when the app runs under the package name it was built for (the package of its R
     * class), false for a repackaged copy.
     */
    public static boolean isOwnPackage(Context ctx) {
        // For an R class in package a.b, getName gives "a.b.R", and the text up to the last dot,
        // "a.b", is compared with the runtime package name.
        String rName = R.class.getName();
        return ctx.getPackageName().equals(rName.substring(0, rName.lastIndexOf('.')));
    }

    /**
     * True when the app is signed and none of its certificates is an Android debug certificate.
     */
    public static boolean hasValidSignature(Context ctx) {
        try {
            // GET_SIGNATURES returns the signing certificates as raw bytes, which are parsed below
            // as X.509.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return false;
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : info.signatures) {
                X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                // The subject distinguished name is searched for the common name that Android
                // debug certificates carry.
                if (cert.getSubjectX500Principal().getName().contains("CN=Android Debug")) {
                    return false;
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException | CertificateException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Decodes the image so that its longer side is at most maxSize pixels, keeping the aspect
     * ratio. Null when the file cannot be decoded.
     */
    public static Bitmap decodeScaledBitmap(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while one more halving would still leave the longer side at least
        // maxSize. Example: 4000 px and maxSize 1000 go 1→2 (2000≥1000), 2→4 (1000≥1000), then
        // stop (500), so the image decodes at 1000 px.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // A power-of-two sample only gets close, so an exact scale follows when the side is still
        // too big. Example: 3000 px and maxSize 1000 decode at sample 2 to 1500 px, then scale
        // 0.667 gives 1000.
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / longer;
        // Math.max(1, …) keeps a very thin side from rounding to zero, which createScaledBitmap
        // rejects.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * Writes the bitmap over the file at path: PNG for a ".png" path, JPEG otherwise.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        // The lower-casing makes ".PNG" count too; every other extension is written as JPEG.
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // Quality 90 matters only for JPEG, since PNG is lossless and ignores it. The boolean
            // result of compress is not checked.
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            logException(e);
        } finally {
            // out stays null when opening the file failed, so only a stream that was actually
            // opened gets closed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logException(e);
                }
            }
        }
    }

    /**
     * A centre-cropped circle of the bitmap, sizeDp wide and high.
     */
    public static Bitmap toCircleBitmap(Context ctx, Bitmap src, int sizeDp) {
        // The output side is in device pixels derived from sizeDp, while the crop below works in
        // the source's own pixels.
        int size = dpToPx(ctx, sizeDp);
        // This is the largest centred square of the source: for 300x200, side is 200, left 50 and
        // top 0.
        int side = Math.min(src.getWidth(), src.getHeight());
        int left = (src.getWidth() - side) / 2;
        int top = (src.getHeight() - side) / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The oval is drawn first as a mask; SRC_IN then keeps bitmap pixels only where the oval
        // has alpha, so the corners stay transparent.
        canvas.drawOval(new RectF(0, 0, size, size), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The square source region is scaled into the whole output, so any source size ends up as
        // size x size pixels.
        canvas.drawBitmap(src, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
        return output;
    }
}
