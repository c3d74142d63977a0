/*
 * Adds network monitoring to OkHttp clients. instrument rebuilds a client with an application
 * interceptor, and each call through that interceptor reports method, URL, latency, byte counts,
 * status code and any I/O error to the shared EndpointLogger. The instrumented set remembers the
 * rebuilt clients, so passing an already instrumented client back returns it unchanged instead of
 * stacking a second interceptor. Byte counts come from declared content lengths; bodies are never
 * read.
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import com.crittercism.app.NetworkInstrumentation;

import java.io.IOException;
import java.util.HashSet;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpInstrumentation extends NetworkInstrumentation {
    public EndpointLogger endpointLogger;
    /**
     * Holds the clients returned by instrument, not the ones passed in, so passing an original
     * client again yields another new instrumented copy.
     */
    public HashSet instrumentedClients = new HashSet();

    public OkHttpInstrumentation(@NonNull EndpointLogger endpointLogger) {
        this.endpointLogger = endpointLogger;
    }

    @Override
    public final OkHttpClient instrument(@NonNull OkHttpClient client) {
        // Locking the set makes the contains check and the add one step, so two threads cannot
        // both wrap the same client.
        synchronized (instrumentedClients) {
            if (!instrumentedClients.contains(client)) {
                InstrumentingInterceptor interceptor = new InstrumentingInterceptor(endpointLogger);
                client = client.newBuilder().addInterceptor(interceptor).build();
                instrumentedClients.add(client);
            }

            return client;
        }
    }

    public static final class InstrumentingInterceptor implements Interceptor {
        public EndpointLogger endpointLogger;

        public InstrumentingInterceptor(@NonNull EndpointLogger endpointLogger) {
            this.endpointLogger = endpointLogger;
        }

        /**
         * Only IOException is logged here before being rethrown unchanged; other exceptions pass
         * through without logging.
         */
        public final Response intercept(Chain chain) throws IOException {
            Response response;
            try {
                response = this.recordExchange(chain);
            } catch (IOException e) {
                Logger.debug("Instrumented okhttp: chain exception");
                Logger.error(e);
                throw e;
            }

            return response;
        }

        /**
         * Reports each exchange to endpointLogger once, whether proceed returns or throws
         * IOException; any value never set stays 0 in the report.
         */
        public final Response recordExchange(Chain chain) throws IOException {
            Request request = chain.request();
            String requestMethod = request.method().toUpperCase();
            Logger.debug("instrumented okhttp: method: " + requestMethod);
            String requestURL = request.url().toString();
            Logger.debug("instrumented okhttp: url: " + requestURL);
            long latency = 0L;
            long bytesSent = 0L;
            long bytesReceived = 0L;
            ErrorStatus error = null;
            int responseCode = 0;
            RequestBody body = request.body();
            if (body != null) {
                bytesSent = body.contentLength();
                // contentLength is -1 when the size is unknown. That and any other negative value
                // are reported as 0, so a streamed body of -1 gives bytesSent 0.
                if (bytesSent == -1L) {
                    Logger.debug("instrumented okhttp: unknown number of bytes sent");
                    bytesSent = 0L;
                } else if (bytesSent >= 0L) {
                    Logger.debug(StringBuilderFactory.newBuilder("instrumented okhttp: bytes sent: ").append(Long.toString(bytesSent)).toString());
                } else {
                    String message = StringBuilderFactory.newBuilder("instrumented okhttp: sent content length: ").append(Long.toString(bytesSent)).toString();
                    Logger.debug(message);
                    bytesSent = 0L;
                }
            } else {
                Logger.debug("instrumented okhttp: request body was null");
            }

            Response response;
            try {
                response = chain.proceed(request);
                // Latency comes from OkHttp's own send and receive timestamps on the response; for
                // example, sent at 1000 and received at 1250 gives 250 ms.
                latency = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
                Logger.debug("instrumented okhttp: latency: " + latency);
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // Uses the declared length only, so the body is left unread for the caller;
                    // the same clamping to 0 applies as for bytes sent.
                    bytesReceived = responseBody.contentLength();
                    if (bytesReceived == -1L) {
                        bytesReceived = 0L;
                        Logger.debug("instrumented okhttp: unknown number of bytes received");
                    } else if (bytesReceived >= 0L) {
                        Logger.debug("instrumented okhttp: bytes received: " + Long.toString(bytesReceived));
                    } else {
                        Logger.debug("instrumented okhttp: received content length: " + Long.toString(bytesReceived));
                        bytesReceived = 0L;
                    }
                } else {
                    bytesReceived = 0L;
                    Logger.debug("instrumented okhttp: response body was null");
                }

                responseCode = response.code();
                Logger.debug("instrumented okhttp: response code: " + Integer.toString(responseCode));
            } catch (IOException e) {
                // When the exchange fails, latency, bytesReceived and responseCode keep their 0
                // defaults. The failure is logged, then the same exception is rethrown so the app
                // still sees it.
                error = new ErrorStatus(e);
                this.endpointLogger.logEndpoint(requestMethod, requestURL, latency, bytesReceived, bytesSent, responseCode, error);
                throw e;
            }

            this.endpointLogger.logEndpoint(requestMethod, requestURL, latency, bytesReceived, bytesSent, responseCode, error);

            return response;
        }
    }
}
