/*
 * SpannableStringBuilder whose appends return this builder for chaining, skip null text, and can
 * attach spans to just the text being appended. Further helpers span every occurrence of a
 * substring, or the whole current text.
 */
package R;

import android.graphics.Typeface;
import android.text.ParcelableSpan;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import androidx.annotation.NonNull;

@SuppressWarnings("unused")
public class StyledTextBuilder extends SpannableStringBuilder {

    /**
     * Used only by appendSpanned; the other span methods take their own flags.
     */
    private int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

    @NonNull
    @Override
    public StyledTextBuilder append(CharSequence text) {
        // Null is skipped, leaving the builder unchanged.
        if (text == null) {
            return this;
        }
        super.append(text);
        return this;
    }

    @NonNull
    public StyledTextBuilder appendSpanned(CharSequence text, final ParcelableSpan... cs) {
        if (text == null) {
            return this;
        }
        if (cs == null) {
            return append(text);
        }
        int start = length();
        int end;
        append(text);
        end = length();
        if (AppUtils.lengthOf(cs) > 0) {
            for (ParcelableSpan s : cs) {
                setSpan(s, start, end, flags);
            }
        }
        return this;
    }

    @NonNull
    public StyledTextBuilder appendBold(CharSequence text) {
        return appendSpanned(text, new StyleSpan(Typeface.BOLD));
    }

    @NonNull
    public StyledTextBuilder appendNewline() {
        append("\n");
        return this;
    }

    @NonNull
    public StyledTextBuilder appendNewlineIfNeeded() {
        if (length() > 0) {
            append("\n");
        }
        return this;
    }

    @NonNull
    public StyledTextBuilder appendSpace() {
        append(" ");
        return this;
    }

    @NonNull
    public StyledTextBuilder appendLine() {
        return appendNewline();
    }

    public void setSpanForText(String text, Object what) {
        setSpanForAllOccurrences(text, what, 0);
    }

    /**
     * Search resumes at the end of the previous match, so overlapping matches are skipped. For
     * "aa" in "aaa", only 0..2 is spanned. The text is snapshotted via toString. The first match
     * uses "what"; later matches use a wrapper of it when it is a CharacterStyle.
     */
    public void setSpanForAllOccurrences(String text, Object what, int flags) {
        String s = toString();
        if (TextUtils.isEmpty(s) || TextUtils.isEmpty(text)) {
            return;
        }
        int start = 0;
        int stop = 0;
        int len = text.length();
        do {
            start = s.indexOf(text, stop);
            if (start >= 0) {
                stop = start + len;
                setSpan(what, start, stop, flags);
                if (what instanceof CharacterStyle) {
                    // A span object can be attached only once per Spannable, so setting the same
                    // object again would move it. Wrapping gives the next match its own object.
                    what = CharacterStyle.wrap(((CharacterStyle) what).getUnderlying());
                }
            }
        } while (start >= 0);
    }

    public void applySpan(Object span) {
        applySpanWithFlags(span, 0);
    }

    /**
     * Covers only the text present at the time of the call.
     */
    public void applySpanWithFlags(Object span, int flags) {
        setSpan(span, 0, length(), flags);
    }

    @NonNull
    public StyledTextBuilder appendSpacer() {
        return appendSpace();
    }
}
