/*
 * Player screen that controls the current AudioPlayer through the running MusicService. It hands
 * itself to an AudioController for that player and redraws the title, the chapter and the play
 * button on every callback. Clicks go to MusicService.getInstance(), and the service is started
 * when it does not hold this book. The callback is removed from the player in onDestroy.
 */
package melnevex.lib.v3.audio.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import melnevex.lib.v3.audio.AudioController;
import melnevex.lib.v3.audio.AudioPlayer;
import melnevex.lib.v3.audio.ObAudioChapter;
import melnevex.lib.v3.audio.PlaybackCallback;
import melnevex.libv3.ResourceIds;

/** The player screen of the current audio book: play or pause, next chapter, stop. */
public class PlaybackActivity extends Activity implements PlaybackCallback, View.OnClickListener {

    private AudioPlayer player;
    private TextView titleText, chapterText;
    private Button playButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = AudioPlayer.getCurrent();
        // Without a current book there is nothing to show, so the screen closes before any view is
        // set up.
        if (player == null) {
            finish();
            return;
        }
        setContentView(ResourceIds.LayoutIds.activity_playback);
        titleText = findViewById(ResourceIds.ViewIds.playback_title);
        chapterText = findViewById(ResourceIds.ViewIds.playback_chapter);
        playButton = findViewById(ResourceIds.ViewIds.playback_play);
        playButton.setOnClickListener(this);
        findViewById(ResourceIds.ViewIds.playback_next).setOnClickListener(this);
        findViewById(ResourceIds.ViewIds.playback_stop).setOnClickListener(this);
        new AudioController(this, player, this);
        update();
    }

    @Override
    protected void onDestroy() {
        if (player != null) player.removeCallback(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        MusicService service = MusicService.getInstance();
        int id = view.getId();
        if (id == ResourceIds.ViewIds.playback_play) {
            // Three cases: a playing service pauses; a service that holds this book but is paused
            // or preparing resumes; otherwise the book is made current and the service is started,
            // and its onStartCommand plays the book.
            if (service != null && service.isPlaying()) {
                service.pause();
            } else if (service != null && service.getBook() == player) {
                service.resume();
            } else {
                player.makeCurrent();
                startService(new Intent(this, MusicService.class));
            }
        } else if (id == ResourceIds.ViewIds.playback_next) {
            if (service != null) service.next();
        } else if (id == ResourceIds.ViewIds.playback_stop) {
            if (service != null) service.stop();
            finish();
        }
    }

    private void update() {
        titleText.setText(player.getTitle());
        List<ObAudioChapter> chapters = player.getChapters();
        // Guards against an index past the list; in that case the chapter text keeps its previous
        // value.
        if (player.getIndex() < chapters.size()) {
            chapterText.setText(chapters.get(player.getIndex()).getTitle());
        }
        MusicService service = MusicService.getInstance();
        // The label follows the service rather than this player, so it shows play whenever no
        // service exists.
        playButton.setText(service != null && service.isPlaying() ? ResourceIds.StringIds.playback_pause : ResourceIds.StringIds.playback_play);
    }

    @Override
    public void onError(int code) {
        update();
    }

    @Override
    public void onStateChanged(AudioPlayer audioPlayer) {
        update();
    }

    @Override
    public void onCompleted(AudioPlayer audioPlayer) {
        update();
    }

    @Override
    public void onStopped(AudioPlayer audioPlayer) {
        update();
    }

    @Override
    public boolean isInterrupted() {
        return false;
    }
}
