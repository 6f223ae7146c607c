/*
 * Fetches the user's library as a LibraryCore with an authorized GET on the given URL. Before
 * returning, it calls makeGroupMagazine on the response data.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.ookbeeme.service.request.Authorization;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;

public class LibraryJsonRequest extends AuthorizedRequest<LibraryCore> {

    public LibraryJsonRequest(String strUrl, Authorization author) {
        super(LibraryCore.class, strUrl, author);

    }

    @Override
    public LibraryCore loadDataFromNetwork() throws Exception {
        // The authorized REST template maps the body to LibraryCore; empty varargs means the URL
        // has no template variables.
        LibraryCore response = getAuthorRest().getForObject(getUrl(), LibraryCore.class, new Object[0]);
        response.getData().makeGroupMagazine();
        return response;
    }

}
