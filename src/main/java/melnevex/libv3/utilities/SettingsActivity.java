/*
 * Shows StorageUsageFragment as the whole content of a plain FragmentActivity.
 */
package melnevex.libv3.utilities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import melnevex.libv3.ui.base.storage.StorageUsageFragment;

/** The settings screen: the storage usage and its limits. */
public class SettingsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on first creation. After recreation the fragment manager restores the
        // fragment, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new StorageUsageFragment()).commit();
        }
    }
}
