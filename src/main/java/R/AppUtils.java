/*
 * Static helpers used across the app. They cover null-tolerant comparison and equality, string
 * splitting and joining, and bounds-checked lookups in maps, lists and arrays that fall back to a
 * default. They also read asset text, convert dp and pixels, and reach the clipboard and
 * connectivity services. The rest read preference values, including a full-access flag. Most
 * helpers come in pairs, where the short form passes null or false to an OrDefault form, so each
 * edge-case rule lives in one method. The class stores nothing itself; the full-access flag lives
 * in a private shared-preferences file.
 */
package R;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import androidx.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AppUtils
{
    /**
     * Case is ignored, so "yes", "YES" and "True" all count as true. Any other text gives false,
     * including text with surrounding spaces such as " y".
     */
    public static boolean isTrueString(final String value)
    {
        if (value == null) return false;

        return value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");
    }

    /**
     * Nulls sort before every non-null value, so a sort using this puts nulls first, and two nulls
     * compare equal.
     */
    public static int compareNullable(final Comparable first, final Comparable second)
    {
        if (first == null && second == null) return 0;
        if (first == null) return -1;
        if (second == null) return 1;
        return first.compareTo(second);
    }

    public static boolean nullSafeEquals(final Object first, final Object second)
    {
        return nullSafeEqualsOrDefault(first, second, false);
    }

    /**
     * The caller decides whether two nulls are equal, while a single null never equals anything.
     * nullSafeEquals passes false, so nullSafeEquals(null, null) is false.
     */
    public static boolean nullSafeEqualsOrDefault(final Object first, final Object second, final boolean bothNullResult)
    {
        if (first == null && second == null) return bothNullResult;
        return first != null && second != null && first.equals(second);
    }

    /**
     * The separator is a regular expression for String.split, so "." or "|" must be escaped.
     * Trailing empty pieces are dropped, so "a,b,," split on "," gives ["a", "b"].
     */
    public static String[] splitString(final String text, final String separator)
    {
        if (text == null) return null;
        if (separator == null) return new String[] { text };
        return text.split(separator);
    }

    /**
     * Null text becomes a one-element array holding the empty string, not null, so callers can
     * read index 0 without a check.
     */
    public static String[] splitStringOrEmpty(final String text, final String separator)
    {
        final String[] array = splitString(text, separator);
        if (array == null) return new String[] { "" };
        return array;
    }

    public static String readAssetText(final Context context, final String filePath)
    {
        return readAssetTextWithNewlines(context, filePath, true);
    }

    /**
     * With includeNewLines, every line gets "\n", the last one too, so an asset "a\nb" comes back
     * as "a\nb\n"; without it the lines run together as "ab". Any failure, such as a missing
     * asset, is logged and gives null. Both readers are closed in finally on every path.
     */
    public static String readAssetTextWithNewlines(final Context context, final String filePath, final boolean includeNewLines)
    {
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try
        {
            inputStreamReader = new InputStreamReader(context.getResources().getAssets().open(filePath));
            reader = new BufferedReader(inputStreamReader);
            final StringBuilder builder = new StringBuilder();
            String line = "";
            while ((line = reader.readLine()) != null)
            {
                builder.append(line);
                if (includeNewLines)
                {
                    builder.append("\n");
                }
            }

            return builder.toString();
        }
        catch (final Exception ex)
        {
            AppLog.error("Util", "stringFromAsset Exception", ex);
        }
        finally
        {
            IoUtils.closeQuietly(inputStreamReader);
            IoUtils.closeQuietly(reader);
        }
        return null;
    }

    /**
     * Capitalizes the first letter of each space-separated word
     * 
     * @param text text to convert
     * @return String with "titlecased" words.
     */
    public static String toTitleCase(final String text)
    {
        if (TextUtils.isEmpty(text))
        {
            return text;
        }

        final StringBuilder sb = new StringBuilder();

        char[] arr = text.toCharArray();
        boolean capitalize = true;

        // Only characters for which Character.isSpaceChar is true start a new word, and the rest
        // keep their case. So "hELLO world" becomes "HELLO World", and "a\tb" stays "A\tb" because
        // a tab is not a space character.
        for (char ch : arr)
        {
            if (Character.isSpaceChar(ch))
            {
                capitalize = true;
            }
            else if (capitalize)
            {
                ch = Character.toTitleCase(ch);
                capitalize = false;
            }

            sb.append(ch);
        }

        return sb.toString();
    }

    public static String joinIterable(final Iterable<String> values, final String separator)
    {
        if (values == null) return null;

        // A separator is written only once something has been appended. So leading empty strings
        // vanish with their separators: ["", "a"] joined by "," gives "a", not ",a". A null
        // element is appended as the text "null".
        final StringBuilder result = new StringBuilder();
        for (final String element : values)
        {
            if (result.length() > 0) result.append(separator);
            result.append(element);
        }

        return result.toString();
    }

    public static String joinArray(final String[] values, final String separator)
    {
        if (values == null) return null;

        // Same rule as joinIterable: ["", "a"] gives "a", and a null element becomes "null".
        final StringBuilder result = new StringBuilder();
        for (final String element : values)
        {
            if (result.length() > 0) result.append(separator);
            result.append(element);
        }

        return result.toString();
    }

    public static int dpToPx(final float dp, final Context context)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
        // example, 10 dp at density 2.75 is 27.5, plus 0.5 is 28.0, giving 28 px. Negative inputs
        // are cast toward zero instead.
        return (int) (dp * scale + 0.5);
    }

    public static int pxToDp(final float px, final Context context)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dpToPx with the same rounding: 28 px at density 2.75 is about 10.18, plus 0.5
        // is about 10.68, giving 10 dp.
        return (int) (px / scale + 0.5);
    }

    public static void copyToClipboard(final Context context, final String text)
    {
        final android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        final android.content.ClipData clip = android.content.ClipData.newPlainText("text", text);
        // Replaces whatever clip is currently on the clipboard. The "text" label is only a
        // description; the content is the given string.
        clipboard.setPrimaryClip(clip);
    }

    public static int countRows(final Cursor cur)
    {
        return (cur == null) ? 0 : cur.getCount();
    }

    public static int sizeOf(final Collection collection)
    {
        return (collection == null) ? 0 : collection.size();
    }

    public static int lengthOf(final Object[] array)
    {
        return (array == null) ? 0 : array.length;
    }

    /**
     * The cursor must already sit on a row; only that row's values are copied, keyed by column
     * name.
     */
    public static ContentValues cursorToContentValues(final Cursor cur)
    {
        final ContentValues cv = new ContentValues();
        final String[] strColumnNames = cur.getColumnNames();
        final int len = strColumnNames.length;

        for (int i = 0; i < len; i++)
        {
            try
            {
                try
                {
                    // The string value is tried first. If getString throws, the blob is stored
                    // instead, and if that also throws, the exception is logged and the column is
                    // stored as null.
                    cv.put(strColumnNames[i], cur.getString(i));
                }
                catch (final Exception E1)
                {
                    cv.put(strColumnNames[i], cur.getBlob(i));
                }
            }
            catch (final Exception E2)
            {
                AppLog.logException(E2);
                cv.putNull(strColumnNames[i]);
            }
        }

        return cv;
    }

    public static Object getMapValue(final HashMap map, final Object key)
    {
        return getMapValueOrDefault(map, key, null);
    }

    /**
     * A key mapped to null is treated like a missing key, so it also yields defaultValue.
     */
    public static Object getMapValueOrDefault(final HashMap map, final Object key, final Object defaultValue)
    {
        if (map != null)
        {
            final Object result = map.get(key);
            if (result == null) return defaultValue;
            return result;
        }
        else
        {
            return defaultValue;
        }
    }

    public static Object getListItem(final List list, final Integer index)
    {
        return getListItemOrDefault(list, index, null);
    }

    public static Object getListItemOrDefault(final List list, final Integer index, final Object defaultValue)
    {
        // The index must lie in 0 to size-1. A null list, null index, out-of-range index or stored
        // null all give defaultValue, never an exception.
        if (list != null && index != null && index >= 0 && index < list.size())
        {
            final Object result = list.get(index);
            if (result == null) return defaultValue;
            return result;
        }
        else
        {
            return defaultValue;
        }
    }

    public static Object getArrayItem(final Object[] array, final Integer index)
    {
        return getArrayItemOrDefault(array, index, null);
    }

    public static Object getArrayItemOrDefault(final Object[] array, final Integer index, final Object defaultValue)
    {
        // Same rule as the list version: anything outside 0 to length-1, or a null slot, returns
        // defaultValue.
        if (array != null && index != null && index >= 0 && index < array.length)
        {
            final Object result = array[index];
            if (result == null) return defaultValue;
            return result;
        }
        else
        {
            return defaultValue;
        }
    }

    public static Object getListItemFromEnd(final List list, final Integer offsetFromEnd, final Object defaultValue)
    {
        Integer relativeIndex = offsetFromEnd;
        if (relativeIndex == null) relativeIndex = 0;
        // The sign is dropped, so 1 and -1 both mean the last item. For a list of 3 with offset -1
        // the index is 3 - 1 = 2. An offset of 0, or a null offset, points one past the end and
        // yields the default.
        relativeIndex = Math.abs(relativeIndex);
        final int index = (list != null ? list.size() : 0) - relativeIndex;
        return getListItemOrDefault(list, index, defaultValue);
    }

    public static Object getArrayItemFromEnd(final Object[] array, final Integer offsetFromEnd)
    {
        return getArrayItemFromEndOrDefault(array, offsetFromEnd, null);
    }

    public static Object getArrayItemFromEndOrDefault(final Object[] array, final Integer offsetFromEnd, final Object defaultValue)
    {
        Integer relativeIndex = offsetFromEnd;
        if (relativeIndex == null) relativeIndex = 0;
        relativeIndex = Math.abs(relativeIndex);
        // The same arithmetic as getListItemFromEnd. An array of length 5 with offset -2 reads
        // index 3; a null array gives index 0 - 2, which is out of range, so the default is
        // returned.
        final int index = (array != null ? array.length : 0) - relativeIndex;
        return getArrayItemOrDefault(array, index, defaultValue);
    }

    public static Object getArrayFirst(final Object[] array)
    {
        return getArrayFirstOrDefault(array, null);
    }

    public static Object getArrayFirstOrDefault(final Object[] array, final Object defaultValue)
    {
        return getArrayItemOrDefault(array, 0, defaultValue);
    }

    public static boolean isNetworkConnected(final Context context)
    {
        if (context == null) return false;
        boolean networkConnected = false;
        try
        {
            // The service is looked up through the application context. Any exception during the
            // lookup is swallowed and reported as not connected.
            final ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            networkConnected = cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
        }
        catch (final Exception E)
        {
        }
        return networkConnected;
    }

    public static Object getListLast(final List list)
    {
        return getListLastOrDefault(list, null);
    }

    public static Object getListLastOrDefault(final List list, final Object defaultValue)
    {
        // An offset of -1 becomes 1 after Math.abs, which selects index size - 1.
        return getListItemFromEnd(list, -1, defaultValue);
    }

    public static Object getArrayLast(final Object[] array)
    {
        return getArrayLastOrDefault(array, null);
    }

    public static Object getArrayLastOrDefault(final Object[] array, final Object defaultValue)
    {
        return getArrayItemFromEndOrDefault(array, -1, defaultValue);
    }

    /**
     * Only a Boolean true, an Integer exactly 1, or a string accepted by isTrueString give true. A
     * Long 1L, a Short or any other type gives false.
     */
    public static boolean toBoolean(final Object value)
    {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Integer) return (Integer) value == 1;
        if (value instanceof String) return isTrueString((String) value);
        return false;
    }

    // Other names for the helpers above, as called around the app.

    public static boolean safeEquals(final Object first, final Object second)
    {
        return nullSafeEquals(first, second);
    }

    public static boolean equalsSafe(final Object first, final Object second)
    {
        return nullSafeEquals(first, second);
    }

    /**
     * Two nulls are equal; a null and a string are not.
     */
    public static boolean stringEquals(final String first, final String second, final boolean ignoreCase)
    {
        // If either side is null, true is returned only when both are.
        if (first == null || second == null) return first == second;
        return ignoreCase ? first.equalsIgnoreCase(second) : first.equals(second);
    }

    public static Object getValue(final Map map, final Object key)
    {
        return getOrDefault(map, key, null);
    }

    /**
     * As getMapValueOrDefault: a stored null counts as missing.
     */
    public static Object getOrDefault(final Map map, final Object key, final Object defaultValue)
    {
        // Accepts any Map, unlike getMapValueOrDefault which takes a HashMap. A null map or a
        // stored null gives defaultValue.
        if (map == null) return defaultValue;
        final Object result = map.get(key);
        return result == null ? defaultValue : result;
    }

    public static int arrayLength(final Object[] array)
    {
        return lengthOf(array);
    }

    public static Object elementAt(final List list, final Integer index)
    {
        return getListItem(list, index);
    }

    public static String[] split(final String text, final String separator)
    {
        return splitString(text, separator);
    }

    /**
     * A default-preferences string by its key's resource id; null when unset or without context.
     */
    public static String getStringPref(final Context context, final int keyResId)
    {
        if (context == null) return null;
        // The key is the text of the string resource keyResId, read from the app's default
        // preferences. An unset key gives null.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(keyResId), null);
    }

    public static boolean getBooleanPref(final Context context, final int keyResId)
    {
        if (context == null) return false;
        // An unset key, or a missing context, reads as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(keyResId), false);
    }

    /**
     * Entitlement check: true only when the purchase code has recorded full access for this
     * install (setFullAccess). Nothing recorded, or no context, means no full access.
     */
    public static boolean isFullAccess(final Context context)
    {
        if (context == null) return false;
        // Reads the flag from the private purchase-state file, not from the default preferences.
        // An unset flag reads as false.
        return context.getSharedPreferences(PURCHASE_STATE_PREFS, Context.MODE_PRIVATE).getBoolean(KEY_FULL_ACCESS, false);
    }

    /**
     * For the purchase code: records (or withdraws) full access after a verified purchase or
     * subscription check.
     */
    public static void setFullAccess(final Context context, final boolean fullAccess)
    {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an isFullAccess call straight after already sees the new value. The context must be
        // non-null here.
        context.getSharedPreferences(PURCHASE_STATE_PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_FULL_ACCESS, fullAccess).apply();
    }

    /**
     * The file name and the key are shared by isFullAccess and setFullAccess. Renaming either one
     * leaves values already recorded unreadable.
     */
    private static final String PURCHASE_STATE_PREFS = "purchase_state";
    private static final String KEY_FULL_ACCESS = "full_access";
}
