package com.mivorio.dev585695.app703883;

/**
 * Base of dashboard screens; it adds nothing to {@link MivorioActivity}.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
