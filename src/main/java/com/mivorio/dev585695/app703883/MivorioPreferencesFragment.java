package com.mivorio.dev585695.app703883;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty override, so nothing runs here when the base class invokes a().
     */
    @Override // android.support.v7.preference.PreferenceFragmentCompat
    public final void a() {
    }
}
