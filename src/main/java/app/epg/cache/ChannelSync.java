package app.epg.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Locale;

import app.epg.cache2.CacheRecord;
import app.epg.cache2.CacheState;
import app.util.Downloader;
import epg.schedule.ProgramEntry;

/**
 * Reads the JTV entries of a guide archive: for each channel a NAME.ndx index (a count, then per
 * programme 2 unused bytes, the start as a Windows FILETIME and the offset of its title) and a
 * NAME.pdt file of titles (a length and CP1251 text at each offset). The entries are kept in the
 * cache folder until sync, as a channel's two files may come in any order. A programme ends when
 * the next starts, so the last entry of an index only closes the one before it.
 */
public class ChannelSync extends SyncSession {
    private static final long FILETIME_UNIX_EPOCH = 116444736000000000L;
    private static final Charset TITLES = Charset.forName("windows-1251");

    private final File cacheDir;

    public ChannelSync(SyncConfig config, CacheRecord source, File cacheDir) {
        super(config, source);
        this.cacheDir = cacheDir;
    }

    public void readEntry(String name, InputStream in) throws IOException {
        name = new File(name).getName();
        String lower = name.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".ndx") && !lower.endsWith(".pdt")) return;
        try (OutputStream out = new FileOutputStream(new File(cacheDir, name))) {
            Downloader.copy(in, out);
        }
    }

    @Override
    protected void fetchPrograms() throws IOException, InterruptedException {
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        for (File index : files) {
            String fileName = index.getName();
            if (!fileName.toLowerCase(Locale.ROOT).endsWith(".ndx")) continue;
            String channelName = fileName.substring(0, fileName.length() - 4);
            File titles = new File(cacheDir, channelName + (fileName.endsWith(".ndx") ? ".pdt" : ".PDT"));
            if (!titles.exists()) continue;
            readChannel(channelName, index, titles);
        }
    }

    private void readChannel(String name, File index, File titles) throws IOException, InterruptedException {
        checkCancelled();
        CacheState channel = getOrInsertChannel(name);
        addChannelName(name, channel);
        if (isNameAllowed(name) && !channel.matches(getSource())) {
            refreshChannel(channel);
        }
        ByteBuffer ndx = ByteBuffer.wrap(Downloader.readBytes(index)).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer pdt = ByteBuffer.wrap(Downloader.readBytes(titles)).order(ByteOrder.LITTLE_ENDIAN);
        int count = ndx.getShort() & 0xffff;
        long previousStart = 0;
        String previousTitle = null;
        for (int i = 0; i < count && ndx.remaining() >= 12; i++) {
            ndx.getShort();
            long start = (ndx.getLong() - FILETIME_UNIX_EPOCH) / 10000L;
            int offset = ndx.getShort() & 0xffff;
            if (previousTitle != null) {
                addProgram(channel, new ProgramEntry(previousStart, start, previousTitle));
            }
            previousStart = start;
            previousTitle = title(pdt, offset);
        }
    }

    private static String title(ByteBuffer pdt, int offset) {
        if (offset + 2 > pdt.limit()) return null;
        int length = pdt.getShort(offset) & 0xffff;
        if (offset + 2 + length > pdt.limit()) return null;
        return new String(pdt.array(), offset + 2, length, TITLES);
    }
}
