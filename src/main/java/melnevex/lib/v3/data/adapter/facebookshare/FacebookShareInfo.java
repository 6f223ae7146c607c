/*
 * A getter-only contract; implementations supply the name, description, caption, link and picture
 * of a share.
 */
package melnevex.lib.v3.data.adapter.facebookshare;

/** What a Facebook link share shows. */
public interface FacebookShareInfo {
    String getName();

    String getDescription();

    String getCaption();

    String getShareLink();

    String getPictureURL();

    boolean isSharePromotionBook();
}
