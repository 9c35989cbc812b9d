/*
 * Three marker constants; COROUTINE_SUSPENDED is the value IntrinsicsKt hands out.
 */
package intrinsics;

import enums.EnumEntries;
import enums.EnumEntriesFactory;

public enum CoroutineSingletons {

    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;

    private static final EnumEntries entries = EnumEntriesFactory.create(values());

}
