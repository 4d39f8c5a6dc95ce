// Stand-in for androidx.viewbinding (the registry does not serve it): the one member the databinding/ classes use.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
