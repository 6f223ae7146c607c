/*
 * The data of MediaResponse: the entries that AudioRequester.requestChapterList asks for. It is
 * null, not empty, when the JSON has no such array.
 */
package melnevex.lib.ookbeeme.service.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChapterList {

    private List<ChapterInfo> chapterInfos;

    public List<ChapterInfo> getChapterInfos() {
        return chapterInfos;
    }
}
