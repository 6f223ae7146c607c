/*
 * Wraps one AuthorizedRequest. execute sets up ServiceConfig, runs the request on a new plain
 * thread with a fresh RestTemplate and Jackson converter, turns the outcome into a Response and
 * posts it to the main looper. The listener is read only when that post runs, so one set before
 * then is heard; with none, the result is dropped.
 */
package melnevex.lib.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import melnevex.lib.ookbeeme.service.ServiceConfig;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceResponse;
import melnevex.lib.ookbeeme.service.request.AuthorizedRequest;

import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/** A back-end call run on its own thread (not RoboSpice); the listener hears the answer on the main thread. */
public class RequestHandle<T> {

    private final AuthorizedRequest<? extends ServiceResponse<T>> request;
    private ResponseListener<T> listener;

    public RequestHandle(AuthorizedRequest<? extends ServiceResponse<T>> request) {
        this.request = request;
    }

    public void setListener(ResponseListener<T> listener) {
        this.listener = listener;
    }

    public void execute(Context context) {
        ServiceConfig.init(context);
        // Bound to the main looper rather than the caller's, so execute can be called from any
        // thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response<T> response;
                try {
                    RestTemplate rest = new RestTemplate();
                    // The Jackson converter is added on each call so the JSON body maps onto the
                    // request's ServiceResponse subclass.
                    rest.getMessageConverters().add(new MappingJacksonHttpMessageConverter());
                    request.setRestTemplate(rest);
                    ServiceResponse<T> answer = request.loadDataFromNetwork();
                    // Only the inner data is kept; the rest of the ServiceResponse is dropped.
                    response = new Response<T>(true, answer.getData(), null);
                } catch (Exception e) {
                    // Any exception, from the network or from parsing, becomes a failed Response
                    // with ServiceError's message and null data.
                    response = new Response<T>(false, null, ServiceError.from(e).getMessage());
                }
                // A final copy is needed for use inside the posted Runnable.
                final Response<T> result = response;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onResponse(result);
                        }
                    }
                });
            }
        }).start();
    }
}
