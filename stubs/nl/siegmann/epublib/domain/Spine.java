// Stand-in for epublib (not served by any registry): the reading order of an EPUB.
package nl.siegmann.epublib.domain;

import java.util.ArrayList;
import java.util.List;

public class Spine {
    private final List<SpineReference> spineReferences = new ArrayList<SpineReference>();

    public List<SpineReference> getSpineReferences() {
        return spineReferences;
    }
}
