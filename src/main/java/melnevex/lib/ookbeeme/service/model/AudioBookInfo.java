/*
 * Serializable so it can travel in an Intent extra. Only id and title are kept, and other JSON
 * fields are skipped when it is parsed.
 */
package melnevex.lib.ookbeeme.service.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** An audio book handed between screens (intent extra key_intent_put_extra_obaudiobookinfo). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioBookInfo implements Serializable {

    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
