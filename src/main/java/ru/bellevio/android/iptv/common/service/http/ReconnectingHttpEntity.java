/*
 * Streams an HTTP response body to an output stream. When the body length is unknown, it reopens a
 * connection and resends the same request after the upstream stream ends, so an endless feed keeps
 * flowing. The entity holds one connection and one input stream at a time. closeResources releases
 * both and nulls them, which is also what ends the writeTo loop. executeRequest opens a new socket
 * to the stored host and replaces both fields with the new response's stream and length.
 * Reconnecting stops after five consecutive passes that read nothing, when it is disabled, or once
 * the length is known.
 */
package ru.bellevio.android.iptv.common.service.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.http.HttpConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.util.AppHelper;

public class ReconnectingHttpEntity extends AbstractHttpEntity {
    private static final String TAG = ReconnectingHttpEntity.class.getSimpleName();
    private final HttpHost host;
    private final HttpContext context;
    private final boolean reconnectEnabled;
    private final HttpRequest request;
    /**
     * Replaced on each reconnect; null once closed.
     */
    private HttpConnection connection;
    private InputStream stream;
    /**
     * A negative value means unknown length. It selects both the read-to-end branch in writeToImpl
     * and the reconnect branch in writeTo.
     */
    private long contentLength;

    public ReconnectingHttpEntity(
            HttpHost host,
            HttpRequest request,
            HttpContext context,
            HttpConnection connection,
            InputStream stream,
            long contentLength,
            boolean reconnectEnabled) {
        this.host = host;
        this.request = request;
        this.context = context;
        this.connection = connection;
        this.stream = stream;
        this.contentLength = contentLength;
        this.reconnectEnabled = reconnectEnabled;
    }

    @Override
    public void consumeContent() {
        // Closes the stream and connection and nulls them, so afterwards getContent throws and
        // isStreaming returns false.
        closeResources();
    }

    private void closeResources() {
        // Close failures are ignored and the field is cleared anyway, so a second call does
        // nothing.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            stream = null;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
            connection = null;
        }
    }

    @Override
    public InputStream getContent() {
        InputStream istream = this.stream;
        if (istream == null)
            throw new IllegalStateException("Stream already consumed");
        return istream;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public boolean isRepeatable() {
        // The stream is consumed as it is written and closed afterwards, so the body cannot be
        // produced twice.
        return false;
    }

    @Override
    public boolean isStreaming() {
        return stream != null;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        try {
            // Attempts left; reset whenever a pass read some data
            int attemptsLeft = 5;
            // Each pass ends with closeResources clearing the stream. Only a reconnect whose
            // response has an entity sets it again, so a failed or skipped reconnect ends the
            // loop.
            while (stream != null) {
                AppHelper.logDebug(TAG, "Writing started");
                long total = writeToImpl(outstream);
                // Four empty passes in a row leave one attempt, and a fifth drops it to zero so no
                // further reconnect is tried. Any pass that reads data restores five.
                if (total > 0) {
                    attemptsLeft = 5;
                } else {
                    --attemptsLeft;
                }
                AppHelper.logDebug(TAG, "Writing finished with total = " + total + " attempts = " + attemptsLeft);
                closeResources();
                // With a known length there is no reconnect. If a reconnect's response carries a
                // known length, the next pass reads just that many bytes and the loop then ends.
                if (contentLength < 0 && attemptsLeft > 0 && reconnectEnabled) {
                    try {
                        AppHelper.logDebug(TAG, "Reconnecting...");
                        executeRequest();
                        AppHelper.logDebug(TAG, "Successfully reconnected");
                    } catch (Exception e) {
                        AppHelper.logWarn(TAG, "Can't reconnect", e);
                    }
                }
            }
        } finally {
            // Also closes a connection left bound when executeRequest threw, or when writing threw
            // an IOException.
            closeResources();
        }
    }

    private void executeRequest() throws IOException, HttpException {
        DefaultHttpClientConnection connection =
                new DefaultHttpClientConnection();
        // Binds a plain Socket to the host name and port with default parameters.
        connection.bind(
                new Socket(host.getHostName(), host.getPort()),
                new BasicHttpParams());
        // Stored before the request runs so that, if execute throws, closeResources in writeTo
        // still closes it.
        this.connection = connection;

        final HttpRequestExecutor requestExecutor =
                new HttpRequestExecutor();

        AppHelper.logDebug(TAG, "Executing request: " + CommonUtils.requestToString(request));
        HttpResponse response = requestExecutor.execute(request, connection, context);

        AppHelper.logDebug(TAG, "Got response: " + CommonUtils.responseToString(response));

        HttpEntity entity = response.getEntity();
        // With no entity, the stream stays null (it was cleared before this call) and the writeTo
        // loop ends.
        if (entity != null) {
            stream = entity.getContent();
            contentLength = entity.getContentLength();
        }
    }

    private long writeToImpl(OutputStream outputStream) throws IOException {
        byte[] tmp = new byte[2048];
        InputStream inputStream = this.stream;

        long total = 0;
        if (contentLength < 0) {
            int l = 0;
            while ((l = inputStream.read(tmp)) != -1) {
                total += l;
                outputStream.write(tmp, 0, l);
            }
        } else {
            long remaining = contentLength;
            int l = 0;

            // Reads at most the remaining count, so with contentLength 5000 the reads ask for
            // 2048, 2048 and then 904 bytes. An early end of stream breaks out with total below
            // contentLength.
            while (total < contentLength) {

                int toRead = (int) Math.min(tmp.length, remaining);
                l = inputStream.read(tmp, 0, toRead);
                if (l == -1) {
                    break;
                }
                total += l;
                outputStream.write(tmp, 0, l);
                remaining -= l;

            }
        }
        // writeTo counts a zero total as an empty pass against its attempts.
        return total;
    }
}
