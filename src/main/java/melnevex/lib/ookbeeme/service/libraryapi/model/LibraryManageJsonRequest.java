/*
 * Authorized request that changes one library entry at the given URL, sending DELETE or PUT as
 * chosen by the caller. It reports true once the call returns, so failures arrive as exceptions.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.ookbeeme.service.request.Authorization;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;

import org.springframework.http.HttpMethod;

public class LibraryManageJsonRequest extends AuthorizedRequest<Boolean> {
    /**
     * Only _action is read here; the authorization is also passed to the superclass.
     */
    private HttpMethod _action;
    private Authorization _author;
    private String _issueCode;

    public LibraryManageJsonRequest(String strUrl, HttpMethod action, Authorization author, String issueCode) {
        super(Boolean.class, strUrl, author);
        this._action = action;
        this._author = author;
        this._issueCode = issueCode;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        // Only DELETE and PUT are handled. Any other method returns false without a network call.
        if (_action == HttpMethod.DELETE) {
            getAuthorRest().delete(getUrl(), new Object[]{LibraryCore.class});
            return true;
        } else if (_action == HttpMethod.PUT) {
            // PUT sends LibraryCore.class as the request body argument with no URL variables.
            getAuthorRest().put(getUrl(), LibraryCore.class, new Object[0]);
            return true;
        }
        return false;

    }
}
