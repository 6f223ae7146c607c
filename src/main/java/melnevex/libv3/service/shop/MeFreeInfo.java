/*
 * Jackson-read payload of the me-free request, holding only a magazine code.
 */
package melnevex.libv3.service.shop;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MeFreeInfo {

    private String magazineCode;

    public String getMagazineCode() {
        return magazineCode;
    }
}
