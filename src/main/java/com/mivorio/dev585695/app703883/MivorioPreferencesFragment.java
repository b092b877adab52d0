package com.mivorio.dev585695.app703883;

import android.os.Bundle; import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty override, so nothing runs here when the base class invokes onCreatePreferences().
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
