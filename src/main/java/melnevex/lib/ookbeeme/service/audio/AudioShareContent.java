/*
 * What a shareable audio item must supply for a share: its name, description, link and picture
 * URL.
 */
package melnevex.lib.ookbeeme.service.audio;

public interface AudioShareContent {

    String getName();

    String getDescription();

    String getShareLink();

    String getPictureUrl();
}
