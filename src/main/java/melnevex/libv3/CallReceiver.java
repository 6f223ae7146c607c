/*
 * Pauses the running MusicService when a call starts: on the outgoing-call action, or when the
 * phone state extra is ringing or off-hook. The idle state does nothing, a missing service does
 * nothing, and playback is never resumed here.
 */
package melnevex.libv3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import melnevex.lib.v3.audio.player.MusicService;

/** Pauses the audio book for an incoming or outgoing call. */
public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The state extra is absent on the outgoing-call broadcast; comparing from the constants'
        // side keeps a null state from throwing.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if ((Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction()) || TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) && MusicService.getInstance() != null) {
            MusicService.getInstance().pause();
        }
    }
}
