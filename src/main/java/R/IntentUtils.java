/*
 * Builds ACTION_SEND and ACTION_VIEW intents and sends every launch through startActivitySafely.
 * That method adds the new-task flag for contexts that are not an Activity, and turns a missing
 * handler into a false return plus an optional toast. The e-mail methods share emailIntent for
 * recipients and subject and differ only in how the body is attached. The send and share methods
 * wrap their intent in a chooser.
 */
package R;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

/**
 * Intents to other apps: e-mail and share sheets. When no app can take the intent a short toast
 * says so instead of crashing.
 */
public abstract class IntentUtils {

    /** Starts the intent; false (after showing errorMessage, if any) when no app handles it. */
    public static boolean startActivitySafely(Context context, Intent intent, String errorMessage) {
        // Null inputs return false with no toast and no log entry.
        if (context == null || intent == null) {
            return false;
        }
        try {
            if (!(context instanceof Activity)) {
                // Starting an activity from an application or service context requires
                // FLAG_ACTIVITY_NEW_TASK. The flag is added to the caller's own intent object.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            AppLog.warn("IntentUtils", "No activity for " + intent.getAction());
            if (errorMessage != null) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    private static Intent emailIntent(String[] to, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the matching apps to mail clients.
        intent.setType("message/rfc822");
        if (to != null) {
            // EXTRA_EMAIL expects a String array. A null array leaves the recipients empty.
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        return intent;
    }

    /** A plain-text e-mail through the user's choice of mail app. */
    public static boolean sendEmail(Context context, String[] to, String subject, String body) {
        Intent intent = emailIntent(to, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The chooser takes the subject as its title, and the subject may be null.
        return startActivitySafely(context, Intent.createChooser(intent, subject), "No e-mail app found");
    }

    /**
     * An e-mail whose body keeps its styling: the styled text goes in EXTRA_TEXT and its HTML form
     * in EXTRA_HTML_TEXT, for mail apps that read it.
     */
    public static boolean sendEmailWithRichText(Context context, String[] to, String subject, CharSequence body) {
        Intent intent = emailIntent(to, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (body instanceof Spanned) {
            // Only styled text gets an HTML form. A plain String body is sent as EXTRA_TEXT alone.
            intent.putExtra(Intent.EXTRA_HTML_TEXT, Html.toHtml((Spanned) body, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE));
        }
        return startActivitySafely(context, Intent.createChooser(intent, subject), "No e-mail app found");
    }

    /** Opens a web page in the browser. */
    public static boolean openWebsite(Context context, String url) {
        // Uri.parse does not check the url. Whether any app can handle it is found out only when
        // the intent starts.
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        return startActivitySafely(context, intent, "No browser found");
    }

    /** The system share sheet for a piece of text; subject may be null. */
    public static boolean share(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null message means a failed share shows no toast.
        return startActivitySafely(context, Intent.createChooser(intent, subject), null);
    }

    public static boolean shareText(Context context, String subject, String text) {
        // Gives the same result as share.
        return share(context, subject, text);
    }
}
