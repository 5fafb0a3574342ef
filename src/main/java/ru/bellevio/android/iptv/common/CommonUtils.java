/*
 * Static helpers shared across the app: SQL placeholder lists and batched content-provider
 * updates, URL checks and conversions, fragment and dialog plumbing, toasts, screen brightness,
 * logcat capture and mailing, and rewriting stream URIs so they go through a local proxy. The
 * methods keep no state of their own; only getProxyId reads the default shared preferences.
 * makePlaceholders is reused by updateInBatches to build each batch's IN clause, and
 * equalsNullable also serves PlaybackController when it compares nullable categories.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.util.Predicate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

import ru.bellevio.android.iptv.common.util.FillLevel;

public final class CommonUtils {

    /**
     * Creates SQL expression with right amount of '?' for {@code text IN (?,?,...,?)}.
     *
     * @param nPlaceholders amount of placeholders.
     * @return comma separated '?' characters, e.g. {@code ?,?,?}.
     */
    public static String makePlaceholders(int nPlaceholders) {
        // Zero gives an empty string; otherwise the first '?' is written without a comma and each
        // further one with a leading comma, so 3 gives "?,?,?".
        if (nPlaceholders == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("?");
        for (int i = 1; i < nPlaceholders; i++) {
            builder.append(",?");
        }
        return builder.toString();
    }

    /**
     * Two nulls are equal through a == b, a null a with a non-null b is unequal, and otherwise
     * a.equals(b) decides, so a non-null a against a null b depends on a's equals.
     */
    public static boolean equalsNullable(Object a, Object b) {
        if (a == b) {
            return true;
        }

        if (a == null) {
            return false;
        }

        return a.equals(b);
    }

    /**
     * IRI to URL with percent-encoding of unsafe characters,
     * unless the IRI already contains percent-encoded characters.
     */

    public static URL toAsciiUrl(String iri)
            throws MalformedURLException, URISyntaxException {

        URL url = new URL(iri);
        // Any '%' in the URL is taken to mean it is already encoded, and the URL is returned
        // unchanged. Otherwise the multi-argument URI constructor quotes characters that are
        // illegal in each component, and toASCIIString then percent-encodes non-ASCII characters,
        // so a path with spaces or Cyrillic letters comes back as escapes.
        if (url.toString().indexOf('%') < 0)
            url = new URL(new URI(url.getProtocol(), url.getUserInfo(),
                    url.getHost(), url.getPort(), url.getPath(),
                    url.getQuery(), url.getRef()).toASCIIString());
        return url;
    }

    public static long getProxyId(Context context) {
        // Returns 0 when no "proxy_id" preference has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).
                getLong("proxy_id", 0);
    }

    /**
     * Checks whether the specified URL is neither a valid URL nor an ftp URL.
     */
    public static boolean isNotSupportedUrl(String url) {

        boolean valid = URLUtil.isValidUrl(url)
                || (url != null && 6 <= url.length() && url.regionMatches(true, 0, "ftp://", 0, 6));

        return !valid;
    }

    public static boolean isM3uPlusUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            return uri.getPathSegments().size() == 1 && "get.php".equals(uri.getPathSegments().get(0))
                    && !StringUtils.isEmpty(uri.getQueryParameter("username"))
                    && !StringUtils.isEmpty(uri.getQueryParameter("password"))
                    && "m3u_plus".equals(uri.getQueryParameter("type"));
        } catch(Exception e) {
            return false;
        }
    }

    public static void propagateVisibility(Fragment fragment, boolean hidden) {
        // A fragment that is not added is skipped together with its whole subtree. The walk is
        // depth-first, and each child is notified before its own children.
        if (!fragment.isAdded()) {
            return;
        }

        for (Fragment f: fragment.getChildFragmentManager().getFragments()) {
            f.onHiddenChanged(hidden);
            propagateVisibility(f, hidden);
        }
    }

    public static int parseIntOr(String str, int defaultValue) {
        int result = defaultValue;
        // Null or empty input returns defaultValue without any parsing.
        if (str != null && str.length() != 0) {
            try {
                // A single leading plus is stripped before parsing, so "+7" gives 7. A lone "+"
                // becomes empty and, like any other unparsable text, leaves defaultValue.
                if (str.charAt(0) == '+') {
                    str = str.substring(1);
                }
                result = Integer.parseInt(str);
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    /**
     * Reads Android log.
     *
     * @return Android logs.
     * @throws IOException if the log cannot be read.
     */
    public static String readLogcat() throws IOException {
        BufferedReader reader = null;

        try {
            // "-d" makes logcat dump the current buffer and exit, so readLine eventually returns
            // null and the loop ends.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder log = new StringBuilder();
            String newLine = System.getProperty("line.separator");

            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append(newLine);
            }

            // Closing and nulling the reader on success keeps finally from closing it a second
            // time; if reading throws, finally does the close instead.
            reader.close();
            reader = null;

            return log.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    public static void sendLogByEmail(String log, Context context) {
        // Builds a plain-text ACTION_SEND with a fixed support recipient and subject, and the log
        // as the body.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "IPTV log report");
        intent.putExtra(Intent.EXTRA_TEXT, log);
        context.startActivity(intent);
    }

    /**
     * Sets screen brightness for current window, at least 0.01.
     *
     * @param screenBrightness value between [0..1].
     */
    public static void setScreenBrightness(@NonNull Activity activity, float screenBrightness) {

        // Only the lower bound is enforced: anything below 0.01, negative values included, becomes
        // 0.01, while values above 1 pass through unchanged.
        if (screenBrightness < 0.01f) {
            screenBrightness = 0.01f;
        }
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = screenBrightness;
        // The changed attributes must be set back on the window for the new brightness to apply.
        window.setAttributes(lp);
    }

    public static void showDialog(FragmentManager fm, DialogFragment dialogFragment) {
        // Uses the default "dialog" tag and adds the dialog to the back stack.
        showDialogWithTag(fm, dialogFragment, true, null);
    }

    public static void showDialogWithTag(FragmentManager fm,
                                         DialogFragment dialogFragment,
                                         boolean backStack,
                                         String tag) {

        if (tag == null) {
            tag = "dialog";
        }
        FragmentTransaction ft = fm.beginTransaction();
        // A fragment already holding the tag is removed in the same transaction, so a new dialog
        // replaces the previous one with that tag instead of stacking a second.
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            ft.remove(fragment);
        }

        if (backStack) {
            ft.addToBackStack(null);
        }

        // show adds the dialog to ft and commits the transaction, so the removal, the back-stack
        // entry and the new dialog take effect together.
        dialogFragment.show(ft, tag);
    }

    public static void showToast(Context context, @StringRes int stringId, int toastDuration) {
        // The toast is skipped only for an activity that is finishing; any other Context always
        // shows it.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        Toast.makeText(context, stringId, toastDuration).show();
    }

    public static FillLevel aggregateSelectionState(Cursor cursor,
                                                    List<Integer> positions,
                                                    Predicate<Cursor> selectedPredicate) {
        // Null means no position has been examined yet, and positions the cursor cannot move to
        // are ignored. The first examined row sets FULL or EMPTY, and a later row of the other
        // kind turns the result into PARTIALLY, which never changes back. For example, selected,
        // selected, unselected gives FULL, FULL, PARTIALLY.
        FillLevel status = null;
        for (Integer position : positions) {
            if (cursor.moveToPosition(position)) {
                boolean selected = selectedPredicate.test(cursor);
                if (selected) {
                    if (status == null) {
                        status = FillLevel.FULL;
                    } else if (status == FillLevel.EMPTY) {
                        status = FillLevel.PARTIALLY;
                    } else {
                        continue;
                    }
                } else {
                    if (status == null) {
                        status = FillLevel.EMPTY;
                    } else if (status == FillLevel.FULL) {
                        status = FillLevel.PARTIALLY;
                    } else {
                        continue;
                    }
                }
            }
        }
        // An empty list, or one where no position could be reached, yields EMPTY.
        return status != null ? status : FillLevel.EMPTY;
    }

    public static String formatPercent(int percent) {
        NumberFormat percentInstance = NumberFormat.getPercentInstance();
        // The value is divided by 100 because the percent formatter multiplies by 100. So 42
        // becomes 0.42 and is formatted for the default locale, for example as "42%".
        return percentInstance.format(percent / 100f);
    }

    /**
     * Builds uri for proxy.
     *
     * @param uri
     *            original stream uri.
     * @param proxyPort
     *            port for the proxy service.
     * @return uri for proxy, like
     *         http://127.0.0.1:proxy_port/http/original.stream.uri
     */
    public static Uri buildProxyUrl(Uri uri, int proxyPort) {
        StringBuilder authority = new StringBuilder();
        authority.append("http://");

        String userInfo = uri.getUserInfo();

        if (userInfo != null) {
            authority.append(userInfo);
            authority.append('@');
        }

        authority.append("127.0.0.1");
        authority.append(':');
        authority.append(proxyPort);

        Uri.Builder builder = Uri.parse(authority.toString()).buildUpon();
        String path;
        if ("udp".equals(uri.getScheme())) {
            builder.appendPath("udp");
            int port = uri.getPort();
            if (port == -1) {
                port = 1234;
            }
            path = uri.getHost() + ":" + port;
        } else {
            builder.appendPath(uri.getScheme());
            path = uri.toString().substring(uri.getScheme().length() + 3);
            if (userInfo != null && userInfo.length() < path.length()) {
                path = path.substring(userInfo.length() + 1);
            }
        }
        // appendEncodedPath leaves existing escapes as they are, so the original query and
        // percent-encoding reach the proxy unchanged.
        builder.appendEncodedPath(path);

        return builder.build();
    }

    public static String requestToString(HttpRequest r) {
        // Produces the request line followed by the bracketed list of all headers, as a
        // single-line description.
        return r.getRequestLine().toString() + " " + Arrays.toString(r.getAllHeaders());
    }

    public static String responseToString(HttpResponse r) {
        return r.getStatusLine().toString() + " " + Arrays.toString(r.getAllHeaders());
    }

    /**
     * Cap on bound arguments per update statement, shared in each batch between the id
     * placeholders and the content values.
     */
    private static final int BATCH_SIZE = 990;

    public static int updateInBatches(ContentResolver resolver,
                                      Uri uri,
                                      ContentValues values,
                                      String selectionId,
                                      long[] ids) {
        int offset = 0;
        int updated = 0;
        while (offset < ids.length) {
            // Each batch takes as many ids as fit under BATCH_SIZE after reserving one slot per
            // content value. For example, 2000 ids with 3 values run as batches of 987, 987 and
            // 26. An empty id array makes no update calls and returns 0.
            int batchSize = Math.min(ids.length - offset, BATCH_SIZE - values.size());
            String selection = selectionId + " IN (" + makePlaceholders(batchSize) + ")";
            String[] selectionArgs = new String[batchSize];
            for (int j = 0; j < batchSize; j++) {
                selectionArgs[j] = String.valueOf(ids[offset + j]);
            }
            // The counts from each batch are summed, so the result is the total number of rows
            // reported updated.
            updated += resolver.update(uri, values, selection, selectionArgs);
            offset += batchSize;
        }
        return updated;
    }
}
