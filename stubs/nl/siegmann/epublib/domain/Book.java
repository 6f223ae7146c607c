// Stand-in for epublib (not served by any registry): an EPUB's files, reading order and table of contents.
package nl.siegmann.epublib.domain;

public class Book {
    private final Resources resources = new Resources();
    private final Spine spine = new Spine();
    private final TableOfContents tableOfContents = new TableOfContents();

    public Resources getResources() {
        return resources;
    }

    public Spine getSpine() {
        return spine;
    }

    public TableOfContents getTableOfContents() {
        return tableOfContents;
    }
}
