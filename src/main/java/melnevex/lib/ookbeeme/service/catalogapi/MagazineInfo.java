/*
 * Its fields are filled only through the setters, either by Jackson or by code. JSON fields other
 * than these four are skipped when it is parsed, and no getters are defined here.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** A catalogue item (id, title, author, narrator). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MagazineInfo {

    private int id;
    private String title;
    private String author;
    private String narrator;

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setNarrator(String narrator) {
        this.narrator = narrator;
    }
}
