// Stand-in for epublib (not served by any registry): the files of an EPUB in manifest order.
package nl.siegmann.epublib.domain;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Resources {
    private final Map<String, Resource> byId = new LinkedHashMap<String, Resource>();

    public void add(Resource resource) {
        byId.put(resource.getId(), resource);
    }

    public Resource getById(String id) {
        return byId.get(id);
    }

    /**
     * Matches the full href exactly; epublib's getByHref drops any #fragment before looking up.
     */
    public Resource getByHref(String href) {
        for (Resource resource : byId.values()) {
            if (resource.getHref().equals(href)) {
                return resource;
            }
        }
        return null;
    }

    public Collection<Resource> getAll() {
        return byId.values();
    }

    public int size() {
        return byId.size();
    }
}
