/*
 * Declares callbacks to create a Loader by id and arguments, take its finished data and handle its
 * reset; shouldRetain defaults to false.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.content.Loader;

public abstract class AbstractLoaderHost {
    public boolean shouldRetain() {
        return false;
    }

    public static interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);
        void onLoadFinished(Loader<D> loader, D data);
        void onLoaderReset(Loader<D> loader);
    }
}
