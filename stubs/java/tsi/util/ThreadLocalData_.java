// Stand-in for the host server: what the host keeps per thread while it serves a request (the user,
// the request and response, and the request's internal state, a cache of values by key).
package tsi.util;

import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import core.traction.journal.atom.User_;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class ThreadLocalData_ {
    private static final ThreadLocal<Request> REQUEST = ThreadLocal.withInitial(() -> new Request(User_.VISITOR, null, null));

    private ThreadLocalData_() {}

    /** Starts serving a request on this thread, with empty request state. */
    public static void begin(User_ user, TractionRequest request, TractionResponse response) {
        REQUEST.set(new Request(user, request, response));
    }

    public static Request getRequest() {
        return REQUEST.get();
    }

    public static User_ getUser() {
        return REQUEST.get().user;
    }

    public static final class Request {
        private final User_ user;
        private final TractionRequest request;
        private final TractionResponse response;
        private final RequestState state = new RequestState();

        private Request(User_ user, TractionRequest request, TractionResponse response) {
            this.user = user;
            this.request = request;
            this.response = response;
        }

        public RequestState getInternalRequestState() {
            return state;
        }

        public TractionRequest getTractionRequest() {
            return request;
        }

        public TractionResponse getTractionResponse() {
            return response;
        }
    }

    /** Values kept while the request is served. */
    public static final class RequestState {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        public <T> T getValue(String key, Class<T> type) {
            Object value = values.get(key);
            return type.isInstance(value) ? type.cast(value) : null;
        }

        /** The value of {@code key}, made by {@code creator} (and kept unless null) when absent. */
        public <T> T getOrSetValue(String key, Class<T> type, Supplier<? extends T> creator) {
            T value = getValue(key, type);
            if (value == null) {
                value = creator.get();
                if (value != null) values.put(key, value);
            }
            return value;
        }
    }
}
