package fun.taldaria.launcher;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** Helpers shared by the launcher's downloads. */
public final class Downloads {
    private Downloads() {}

    /**
     * Wraps {@code in} so that {@code listener} hears the share of {@code total} bytes read so far,
     * once per percent; -1 (once) where total < 0, that is, unknown.
     */
    public static InputStream trackProgress(InputStream in, long total, String stage, ProgressListener listener) {
        return new FilterInputStream(in) {
            private long read;
            private int lastPercent = Integer.MIN_VALUE;

            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) count(1);
                return b;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                int n = super.read(buf, off, len);
                if (n > 0) count(n);
                return n;
            }

            private void count(long n) {
                read += n;
                double fraction = total > 0 ? Math.min(1.0, (double) read / total) : -1;
                int percent = (int) (fraction * 100);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    listener.onProgress(stage, fraction);
                }
            }
        };
    }

    /** Sends a request; a host that does not answer is reported to RegionRouter before the error goes up. */
    static <T> HttpResponse<T> send(HttpClient client, HttpRequest request, HttpResponse.BodyHandler<T> handler)
            throws IOException, InterruptedException {
        try {
            return client.send(request, handler);
        } catch (ConnectException | HttpConnectTimeoutException e) {
            URI uri = request.uri();
            RegionRouter.reportFailure(uri.getScheme() + "://" + uri.getRawAuthority());
            throw e;
        }
    }
}
