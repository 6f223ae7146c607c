/*
 * One entry of the chapter-URL answer (ChapterList), holding only what AudioChapterUrl holds.
 */
package melnevex.lib.ookbeeme.service.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChapterInfo extends AudioChapterUrl {

}
