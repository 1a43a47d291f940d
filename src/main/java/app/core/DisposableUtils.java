package app.core;

import androidx.annotation.NonNull;

import com.smaato.sdk.core.flow.Disposable;

import java.util.Collection;

public final class DisposableUtils {

    /**
     * Adds a {@link Disposable} to a {@link Collection}.
     * Can be useful in order to store different disposables in the collections, for example to be disposed later at the same time.
     * @param disposable - Disposable to add.
     * @param collection - Collection for storing Disposables interface.
     */
    public static void addTo(@NonNull Disposable disposable, Collection collection) {
        collection.add(disposable);
    }
}
