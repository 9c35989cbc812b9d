// Stand-in for androidx.viewbinding:viewbinding (ViewBinding interface), which no registry serves
// here as a usable artifact. Same package and signature as the library's.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A type which binds the views in a layout XML to fields. */
public interface ViewBinding {
    /** The outermost view in the associated layout file. */
    @NonNull
    View getRoot();
}
