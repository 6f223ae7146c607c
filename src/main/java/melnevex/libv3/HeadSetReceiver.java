/*
 * Pauses the running MusicService on a headset-plug broadcast whose state extra is 0, the
 * unplugged state. The -1 default keeps a broadcast without that extra from counting, and a
 * missing service is skipped.
 */
package melnevex.libv3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import melnevex.lib.v3.audio.player.MusicService;

/**
 * Pauses the audio book when the headset is unplugged. The sticky state delivered at
 * registration is not an unplug.
 */
public class HeadSetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && !isInitialStickyBroadcast()
                && intent.getIntExtra("state", -1) == 0 && MusicService.getInstance() != null) {
            MusicService.getInstance().pause();
        }
    }
}
