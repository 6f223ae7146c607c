// Stand-in for epublib (not served by any registry): the top-level table of contents of an EPUB.
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

public class TableOfContents {
    private final List<TOCReference> tocReferences = new ArrayList<TOCReference>();

    public List<TOCReference> getTocReferences() {
        return tocReferences;
    }
}
