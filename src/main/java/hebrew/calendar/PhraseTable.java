/*
 * Holds one static, mutable map from "name" plus an initial to verse text. It is filled only
 * through put and is read directly by the content rule.
 */
package hebrew.calendar;

import java.util.HashMap;
import java.util.Map;

/**
 * Verses for names ("name" + initial key -> verse text), read by ContentHelper's
 * &lt;?name_verses ?&gt; rule. The verse texts are content that the first commit did not carry,
 * so the table starts empty and the rule skips keys it does not find; put() adds entries.
 */
public final class PhraseTable {

    public static final Map<String, String> entries = new HashMap<String, String>();

    private PhraseTable() {
    }

    public static void put(String key, String verse) {
        // A second put with the same key replaces the earlier verse.
        entries.put(key, verse);
    }
}
