package core;

final class DateDefaults {
    public static final DateDefaults INSTANCE = new DateDefaults();

    private DateDefaults() {
    }

    public static final HtmlUtils createDefault() {
        // Builds a new HtmlUtils on every call.
        return new HtmlUtils(2, 0, 21);
    }
}
