/*
 * Wraps one HTTP call for RoboSpice. The get and post factories build the path from a format with
 * URL-encoded arguments and capture the session's Authorization when the request is built. The
 * constructor stores the method, body and authorization and removes the retry policy. When
 * RoboSpice runs the request, loadDataFromNetwork resolves the stored relative URL through
 * ServiceConfig and adds the Bearer header if a token exists. The RestTemplate then turns the
 * reply into the result class. setUrl lets subclasses such as OpenRequest fill the URL in after
 * construction.
 */
package melnevex.lib.ookbeeme.service.request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ServiceConfig;
import melnevex.lib.ookbeeme.service.SessionManager;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestTemplate;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

/**
 * A back-end call run by RoboSpice: the URL (relative paths resolved against the base-URL setting when it runs),
 * the HTTP method, an optional JSON body and the user's Authorization header.
 */
public class AuthorizedRequest<T> extends SpringAndroidSpiceRequest<T> {

    /**
     * Not final, because OpenRequest sets it after construction through setUrl. It holds the
     * relative form, which is resolved only in getUrl.
     */
    private String url;
    private final HttpMethod method;
    private final Object body;
    private final Authorization authorization;

    public AuthorizedRequest(Class<T> clazz, String url, Authorization authorization) {
        this(clazz, HttpMethod.GET, url, null, authorization);
    }

    public AuthorizedRequest(Class<T> clazz, HttpMethod method, String url, Object body, Authorization authorization) {
        super(clazz);
        this.url = url;
        this.method = method;
        this.body = body;
        this.authorization = authorization;
        // With a null retry policy, RoboSpice does not repeat a failed call, POST included.
        setRetryPolicy(null);
    }

    /** A call of the signed-in user; path is a format whose arguments are URL-encoded. */
    public static <T> AuthorizedRequest<T> get(Class<T> clazz, String path, Object... args) {
        // The Authorization is read once here, so a token that changes later is not seen by this
        // request.
        return new AuthorizedRequest<T>(clazz, HttpMethod.GET, path(path, args), null, session());
    }

    public static <T> AuthorizedRequest<T> post(Class<T> clazz, Object body, String path, Object... args) {
        // The body is handed to the exchange unchanged, and the template's converters serialize
        // it; AccountService.redeem passes a Map.
        return new AuthorizedRequest<T>(clazz, HttpMethod.POST, path(path, args), body, session());
    }

    public static Authorization session() {
        // Reads whatever account SessionManager holds at the moment of the call.
        return SessionManager.getInstance().getAccount().getAuthorization();
    }

    /**
     * Each argument goes through String.valueOf and then URLEncoder with UTF-8, so null becomes
     * "null", a space becomes "+" and "&" becomes "%26". For example, "a b&c" in a %s slot gives
     * "a+b%26c". The format itself is not encoded, so its own ?, &, = and / stay as written. A
     * format with more %s than arguments throws MissingFormatArgumentException; extra arguments
     * are ignored.
     */
    public static String path(String format, Object... args) {
        Object[] encoded = new Object[args.length];
        try {
            for (int i = 0; i < args.length; i++) {
                encoded[i] = URLEncoder.encode(String.valueOf(args[i]), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
        return String.format(format, encoded);
    }

    protected void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        // Resolves the relative URL through ServiceConfig.url on every call instead of keeping the
        // result.
        return ServiceConfig.url(url);
    }

    /**
     * Replaces the whole interceptor list on the template from getRestTemplate. With no token the
     * list is empty, which also clears any interceptor set earlier.
     */
    public RestTemplate getAuthorRest() {
        RestTemplate rest = getRestTemplate();
        List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
        if (authorization != null && authorization.getAccessToken() != null) {
            interceptors.add(new ClientHttpRequestInterceptor() {
                @Override
                public ClientHttpResponse intercept(HttpRequest request, byte[] bytes, ClientHttpRequestExecution execution)
                        throws IOException {
                    // set, not add, so a header already on the request is replaced rather than
                    // doubled.
                    request.getHeaders().set("Authorization", authorization.getHeaderValue());
                    return execution.execute(request, bytes);
                }
            });
        }
        rest.setInterceptors(interceptors);
        return rest;
    }

    @Override
    public T loadDataFromNetwork() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        if (authorization != null && authorization.getAccessToken() != null) {
            headers.set("Authorization", authorization.getHeaderValue());
        }
        // URI.create rejects illegal characters with IllegalArgumentException, which is why path()
        // encodes the arguments. Passing a URI rather than a String also keeps RestTemplate from
        // expanding and encoding the already-encoded URL a second time.
        return getRestTemplate().exchange(URI.create(getUrl()), method, new HttpEntity<Object>(body, headers), getResultType()).getBody();
    }
}
