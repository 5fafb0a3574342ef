/*
 * Imports a zipped guide archive for one cached source. Each .xml entry is handed to a new program
 * sync reading the shared archive stream. Every other file entry goes to a single channel sync
 * created with the importer. That channel sync runs once, after the archive has been read and
 * closed.
 */
package app.epg.cache;

import app.stream.UncloseableStream;
import app.epg.cache2.CacheRecord;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EpgImporter {

    private final CacheRecord source;
    private final TvgSyncManager loader;
    private final ChannelSync handler;

    public EpgImporter(TvgSyncManager loader, CacheRecord source) {
        this.loader = loader;
        this.handler =
                loader.createChannelSync(source);
        this.source = source;
    }

    /**
     * A failing program entry is skipped. An I/O error from the archive itself leaves the loop,
     * closes the reader and skips the final channel sync.
     */
    public void importStream(InputStream stream) throws IOException, InterruptedException {

        ZipInputStream reader = new ZipInputStream(stream);
        try {
            ZipEntry entry;
            while ((entry = reader.getNextEntry()) != null) {
                if (entry.isDirectory())
                    continue;

                String name = entry.getName();

                if (name.endsWith(".xml")) {
                    try {
                        // The stream is wrapped as uncloseable so closing the program sync's
                        // stream cannot close the archive reader mid-iteration. A failing entry is
                        // skipped and the rest are still read; a cancelled import stops.
                        loader.createProgramSync(source,
                                new BufferedInputStream(
                                        new UncloseableStream(reader)))
                                .sync();
                    } catch (CancellationException | InterruptedException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        // ignore
                    }
                } else {
                    // Reads from the archive stream, which yields only the current entry's bytes.
                    handler.readEntry(name, reader);
                }
            }
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {}
        }

        handler.sync();
    }
}
