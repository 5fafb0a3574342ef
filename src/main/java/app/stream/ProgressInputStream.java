/*
 * Reports read progress as a percentage to a listener. Progress is measured against the
 * available() count taken at the first array read.
 */
package app.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;


public final class ProgressInputStream extends FilterInputStream {

    private ProgressListener listener;
    private int total;
    private int remaining;

    public ProgressInputStream(final InputStream in, final ProgressListener listener) {
        super(in);
        this.total = -1;
        this.listener = listener;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A total of -1 means not yet measured; a zero estimate becomes 1 so the division below
        // never divides by zero.
        if (total == -1) {
            total = available();
            if (total == 0) {
                total = 1;
            }
            remaining = total;
        }
        final int count = super.read(b, off, len);
        if (count != -1) {
            remaining -= count;
            // With total 200 and 50 bytes read, (200 - 150) * 100 / 200 gives 25; the long
            // multiply keeps large totals from overflowing int.
            listener.onProgressChanged((int) ((total - remaining) * 100L / total));
        } else {
            // End of stream always reports 100, whatever the estimate was.
            listener.onProgressChanged(100);
        }
        return count;
    }

    public interface ProgressListener {
        void onProgressChanged(int percent);
    }
}
