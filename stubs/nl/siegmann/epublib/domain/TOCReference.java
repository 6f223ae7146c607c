// Stand-in for epublib (not served by any registry): a table-of-contents entry pointing at a resource.
package nl.siegmann.epublib.domain;

public class TOCReference {
    private final String title;
    private final Resource resource;

    public TOCReference(String title, Resource resource) {
        this.title = title;
        this.resource = resource;
    }

    public String getTitle() {
        return title;
    }

    public Resource getResource() {
        return resource;
    }
}
