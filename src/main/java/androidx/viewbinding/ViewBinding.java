/*
 * Gives code holding any binding the root view of its inflated layout.
 */
package androidx.viewbinding;

import android.view.View;

// the interface Android's view binding classes implement
public interface ViewBinding
{
    View getRoot();
}
