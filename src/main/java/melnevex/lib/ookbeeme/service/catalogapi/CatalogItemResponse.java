/*
 * Jackson model for the linked-item answer: the envelope's data holds a LinkedItem whose book
 * carries only the linked e-book's code.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ServiceResponse;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** The catalogue item linked to another one: data.book is the linked e-book (null when none). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CatalogItemResponse extends ServiceResponse<CatalogItemResponse.LinkedItem> {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LinkedItem {
        private LinkedBook book;

        /**
         * Callers reach the code as getData().getBook().getBookCode(), so both getData() and
         * getBook() can be null along the way.
         */
        public LinkedBook getBook() {
            return book;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LinkedBook {
        private String bookCode;

        public String getBookCode() {
            return bookCode;
        }
    }
}
