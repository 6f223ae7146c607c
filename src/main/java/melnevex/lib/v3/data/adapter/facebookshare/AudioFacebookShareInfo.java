/*
 * Adapts an audio share content object to the Facebook share interface by forwarding name,
 * description, share link and picture URL to the wrapped object, while the caption and the
 * promotion flag are fixed values.
 */
package melnevex.lib.v3.data.adapter.facebookshare;

import melnevex.lib.ookbeeme.service.audio.AudioShareContent;

public class AudioFacebookShareInfo implements FacebookShareInfo {
    private AudioShareContent info;
    public AudioFacebookShareInfo(AudioShareContent info) {
        this.info = info;
    }

    @Override
    public String getName() {
        return info.getName();
    }

    @Override
    public String getDescription() {
        return info.getDescription();
    }

    @Override
    public String getCaption() {
        // Audio content supplies no caption, so callers get null here.
        return null;
    }

    @Override
    public String getShareLink() {
        return info.getShareLink();
    }

    @Override
    public String getPictureURL() {
        return info.getPictureUrl();
    }

    @Override
    public boolean isSharePromotionBook() {
        // Returns true unconditionally, whatever the wrapped content holds.
        return true;
    }

}
