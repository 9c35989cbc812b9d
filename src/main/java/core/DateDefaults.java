package core;

import kotlin.KotlinVersion;

final class DateDefaults {
    public static final DateDefaults INSTANCE = new DateDefaults();

    private DateDefaults() {
    }

    public static final KotlinVersion createDefault() {
        // Builds a new KotlinVersion on every call.
        return new KotlinVersion(2, 0, 21);
    }
}
