/*
 * Holds one EPUB download record and turns it to and from JSON with the keys FilePath, PP, PS,
 * IsComplete and IsExtracted. The path and both password parts are fixed at construction. The two
 * progress flags only ever go from false to true, through complete() and extracted().
 */
package melnevex.lib.data;

import org.json.JSONException;
import org.json.JSONObject;

/** The download record of an EPUB book: where its zip is, the two parts of its password, and how far it got. */
public class EpubInfo {
    private final String filePath;
    private final String pp;
    private final String ps;
    private boolean complete;
    private boolean extracted;

    public EpubInfo(String filePath, String pp, String ps) {
        this.filePath = filePath;
        this.pp = pp;
        this.ps = ps;
    }

    /**
     * Missing keys take the defaults of optString and optBoolean, so both flags start as false.
     */
    public EpubInfo(JSONObject json) {
        this(json.optString("FilePath"), json.optString("PP"), json.optString("PS"));
        complete = json.optBoolean("IsComplete");
        extracted = json.optBoolean("IsExtracted");
    }

    public String getFilePath() {
        return filePath;
    }

    public String getPP() {
        return pp;
    }

    public String getPS() {
        return ps;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isExtracted() {
        return extracted;
    }

    public void complete() {
        complete = true;
    }

    public void extracted() {
        extracted = true;
    }

    /**
     * Writes the same keys the JSON constructor reads; JSONObject.put drops a key whose value is
     * null, so a null field is left out and reads back through optString's default.
     */
    public JSONObject parseToJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("FilePath", filePath).put("PP", pp).put("PS", ps).put("IsComplete", complete).put("IsExtracted", extracted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
