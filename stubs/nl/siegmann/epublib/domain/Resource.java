// Stand-in for epublib (not served by any registry): one file of an EPUB, by its manifest id and OPF-relative href.
package nl.siegmann.epublib.domain;

public class Resource {
    private final String id;
    private final String href;
    private final String mediaType;
    private final byte[] data;
    private String title;

    public Resource(String id, String href, String mediaType, byte[] data) {
        this.id = id;
        this.href = href;
        this.mediaType = mediaType;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getHref() {
        return href;
    }

    /**
     * Returns a String here, where epublib's Resource returns a MediaType object.
     */
    public String getMediaType() {
        return mediaType;
    }

    public byte[] getData() {
        return data;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
