/*
 * Launcher step that forwards its launch data and extras to FragmentTabs and then finishes, so
 * pressing back never returns to it.
 */
package melnevex.libv3.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import melnevex.libv3.ResourceIds;

/**
 * The launcher screen: opens the main screen and hands on an app-scheme link or the notification extras it was started with.
 */
public class Splashscreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_splashscreen);
        Intent main = new Intent(this, FragmentTabs.class);
        main.setData(getIntent().getData());
        // Extras are copied only when present, since a plain launch may carry none.
        if (getIntent().getExtras() != null) {
            main.putExtras(getIntent().getExtras());
        }
        // If FragmentTabs is already in the task, the screens above it are cleared and that
        // instance receives the new intent instead of a second copy being started.
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(main);
        finish();
    }
}
