/*
 * Copies the number-picker preference's styleable array, its attribute indexes, its layout and its
 * view ids from the generated R into static holders, one for each resource kind; the private
 * constructors keep them from being instantiated.
 */
package com.zenrirex.rblibv2;

/**
 * The library's resource ids as the rblibv2 classes read them, taken from the generated R of the
 * app (aapt generates com.zenrirex.rblibv2.R with the app's resources).
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class Styleables {
        /**
         * The int[] goes to obtainStyledAttributes, and the _min and _android_max values are
         * indexes into the TypedArray it returns, not attribute ids.
         */
        public static final int[] NumberPickerDialogPreference = R.styleable.NumberPickerDialogPreference;
        public static final int NumberPickerDialogPreference_min = R.styleable.NumberPickerDialogPreference_min;
        public static final int NumberPickerDialogPreference_android_max = R.styleable.NumberPickerDialogPreference_android_max;

        private Styleables() {
        }
    }

    public static final class Layouts {
        public static final int preference_number_picker_dialog = R.layout.preference_number_picker_dialog;

        private Layouts() {
        }
    }

    public static final class Ids {
        public static final int text_dialog_message = R.id.text_dialog_message;
        public static final int number_picker = R.id.number_picker;

        private Ids() {
        }
    }
}
