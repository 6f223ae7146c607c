// Small replacement for the LaunchPrompt library (not served by any registry): asks for a rating after N launches.
package com.launch.prompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class LaunchPrompt {
    private static Activity activity;
    private static int icon;
    private static int launchCount = 3;

    public LaunchPrompt(Activity activity) {
        LaunchPrompt.activity = activity;
    }

    public static void setIcon(int drawable) {
        icon = drawable;
    }

    public static void setLaunchCount(int count) {
        launchCount = count;
    }

    public static void showIfNeeded() {
        final SharedPreferences prefs = activity.getSharedPreferences("launch_prompt", Activity.MODE_PRIVATE);
        if (prefs.getBoolean("done", false)) {
            return;
        }
        int launches = prefs.getInt("launches", 0) + 1;
        prefs.edit().putInt("launches", launches).commit();
        if (launches < launchCount) {
            return;
        }
        final String pkg = activity.getPackageName();
        new AlertDialog.Builder(activity).setIcon(icon).setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("done", true).commit();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt("launches", 0).commit();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("done", true).commit();
                    }
                }).show();
    }
}
