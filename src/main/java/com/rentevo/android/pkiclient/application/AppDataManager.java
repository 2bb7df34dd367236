package com.rentevo.android.pkiclient.application;

import android.content.Context;

/**
 * Lazily created singleton. The context from the first call opens the store, and contexts passed
 * on later calls are ignored.
 */
final class AppDataManager {

    // The single data store
    private static IAppDataStore _store;

    /**
     * Get an AppDataStore instance as a singleton.
     *
     * Especially with database access, you must have only one instance open at a time
     * for a given app, so manage it with this factory class.
     *
     * @param context The Android application context under which the data store should be opened.
     * @return an IAppDataStore instance
     */
    public static IAppDataStore getDataStore(Context context) {
        if (_store == null) {
            _store = new AppDataStore(context);
        }
        return _store;
    }

}
