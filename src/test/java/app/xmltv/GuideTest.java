/*
 * Builds one small XMLTV guide, imports it into the guide provider through a sync manager in
 * plain, gzip and xz form, and checks the stored rows. A further test reads the current and next
 * programme back through the EPG cache, and another imports a zipped JTV archive through
 * EpgImporter. Each import creates or looks up a source row and aliases only the channels that
 * should match. Each also wraps the work in beginSession and endSession on one manager, and a
 * programme for an unaliased channel does not appear in the results.
 */
package app.xmltv;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import free.load.dimon.tv.AppHost;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import androidx.core.util.Pair;

import app.alias.Aliases;
import app.epg.cache.EpgCache;
import app.epg.cache.EpgImporter;
import app.epg.cache.TvgSyncManager;
import app.epg.cache2.CacheRecord;
import epg.ChannelData;
import epg.Program;
import ru.bellevio.android.iptv.common.tvg.TvgSourceDao;
import ru.bellevio.android.tvg.provider.TvgContract;

/**
 * An XMLTV guide, plain, gzip or xz, read into tvg.db the way the import worker does it; then the
 * current and next programme of a channel from the saved EPG sources.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /**
     * One hour each: two programmes for one.tv, the first with two titles and a category, and one
     * for a channel named other that no alias lists.
     */
    private static final String GUIDE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>"
            + "<channel id=\"one.tv\"><display-name>One</display-name></channel>"
            + "<programme start=\"20240101100000 +0000\" stop=\"20240101110000 +0000\" channel=\"one.tv\">"
            + "<title lang=\"en\">News</title><title lang=\"de\">Nachrichten</title><category>Info</category></programme>"
            + "<programme start=\"20240101110000 +0000\" stop=\"20240101120000 +0000\" channel=\"other\"><title>Other</title></programme>"
            + "<programme start=\"20240101110000 +0000\" stop=\"20240101120000 +0000\" channel=\"one.tv\"><title>Film</title></programme>"
            + "</tv>";

    private final Context context = AppHost.start();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Returns every stored programme ordered by start as "start-end title categories", where a
     * missing category reads null.
     */
    private List<String> importGuide(byte[] data) throws Exception {
        readGuide(newSource(), data);
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(TvgContract.Uris.getProgramsUri(),
                new String[]{"start_time", "end_time", "title", "categories"}, null, null, "start_time")) {
            while (c.moveToNext()) {
                rows.add(c.getLong(0) + "-" + c.getLong(1) + " " + c.getString(2) + " " + c.getString(3));
            }
        }
        return rows;
    }

    private long newSource() {
        ContentValues source = new ContentValues();
        // The nanoTime suffix gives each call its own URL, so several sources created in one run
        // never share one.
        source.put("url", "http://tv.example/guide" + System.nanoTime());
        source.put("last_modified", 0L);
        return ContentUris.parseId(resolver.insert(TvgContract.Uris.getSourcesUri(), source));
    }

    private void readGuide(long sourceId, byte[] data) throws Exception {
        Aliases.AliasBuilder aliases = new Aliases.AliasBuilder();
        aliases.addSimpleAlias("one.tv");
        // Only one.tv is aliased, which is why the programme for channel other is not stored.
        TvgSyncManager manager = new TvgSyncManager(context, aliases.build(), () -> false, 100, 10);
        manager.beginSession();
        CacheRecord record = new CacheRecord(sourceId, 0L);
        record.touch(1000L);
        manager.createProgramSync(record,
                new BufferedInputStream(new ByteArrayInputStream(data))).sync();
        manager.endSession();
    }

    private static byte[] compress(OutputStream out, ByteArrayOutputStream bytes) throws Exception {
        // The compressor is closed before the bytes are taken, since gzip and xz write their
        // trailer only on close.
        out.write(GUIDE.getBytes(StandardCharsets.UTF_8));
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Each span is 3,600,000 ms; of the two titles the first-listed, News, is stored, and Film has
     * no category, hence null.
     */
    private static final List<String> EXPECTED = List.of("1704103200000-1704106800000 News Info", "1704106800000-1704110400000 Film null");

    @Test
    public void plainGuide() throws Exception {
        assertEquals(EXPECTED, importGuide(GUIDE.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void gzipGuide() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertEquals(EXPECTED, importGuide(compress(new GZIPOutputStream(bytes), bytes)));
    }

    @Test
    public void xzGuide() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertEquals(EXPECTED, importGuide(compress(new XZOutputStream(bytes, new LZMA2Options()), bytes)));
    }

    @Test
    public void currentAndNextProgrammeOfAChannelFromTheSavedSources() throws Exception {
        TvgSourceDao.saveSource(context, "http://tv.example/saved.xml", "Saved", true);
        TvgSourceDao.refreshUrls(context, -1);
        long sourceId;
        try (Cursor c = resolver.query(TvgContract.Uris.getSourcesUri(), new String[]{"_id"},
                "url=?", new String[]{"http://tv.example/saved.xml"}, null)) {
            // The saved source is looked up by URL so the import attaches to the row the app's
            // source list uses.
            c.moveToFirst();
            sourceId = c.getLong(0);
        }
        readGuide(sourceId, GUIDE.getBytes(StandardCharsets.UTF_8));
        EpgCache cache = EpgCache.getInstance(context);
        // Invalidated so the cache rereads the database after the import instead of serving what
        // it held before.
        cache.invalidate();

        ChannelData channel = new ChannelData("One", "one.tv", null, 0);
        // 1704105000000 is 1,800,000 ms (30 minutes) after the first start, so News is current and
        // Film is next.
        Pair<Program, Program> programs = cache.getProgramsAt(List.of(channel), 1704105000000L).get(channel);
        assertEquals("News", programs.first.getTitle());
        assertEquals("Film", programs.second.getTitle());
        ChannelData shifted = new ChannelData("One", "one.tv", null, 1);
        // 5,400,000 ms in falls in Film for an unshifted channel; the expected News means the
        // shift of 1 moves the lookup back into the first hour.
        assertEquals("News", cache.getProgramsAt(List.of(shifted), 1704108600000L).get(shifted).first.getTitle());
        assertEquals(null, cache.getProgramsAt(List.of(new ChannelData("Unknown", "x", null, 0)), 1704105000000L).get(channel));
    }

    @Test
    public void jtvArchive() throws Exception {
        // Titles file: each title is a little-endian length short followed by its windows-1251
        // bytes, starting at byte 26; all three fit, ending at 26 + 9 + 6 + 2 = 43.
        byte[] pdt = new byte[64];
        ByteBuffer titles = ByteBuffer.wrap(pdt).order(ByteOrder.LITTLE_ENDIAN);
        // Index file: a short count of 3, then per entry a zero short, an eight-byte time and the
        // short offset of its title, 12 bytes each and 38 in all.
        ByteBuffer index = ByteBuffer.allocate(2 + 3 * 12).order(ByteOrder.LITTLE_ENDIAN);
        index.putShort((short) 3);
        String[] names = {"Новости", "Кино", ""};
        int offset = 26;
        for (int i = 0; i < 3; i++) {
            byte[] title = names[i].getBytes("windows-1251");
            titles.putShort(offset, (short) title.length);
            System.arraycopy(title, 0, pdt, offset + 2, title.length);
            // The time is the start in milliseconds times 10,000 plus a fixed offset; each entry
            // starts 3,600,000 ms after the previous one.
            index.putShort((short) 0).putLong(116444736000000000L + (1704103200000L + i * 3600000L) * 10000L).putShort((short) offset);
            offset += 2 + title.length;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("One.pdt"));
            out.write(pdt);
            out.putNextEntry(new ZipEntry("One.ndx"));
            out.write(index.array());
        }
        CacheRecord record = new CacheRecord(newSource(), 0L);
        record.touch(1000L);
        Aliases.AliasBuilder aliases = new Aliases.AliasBuilder();
        // The alias One matches the base name of the One.pdt and One.ndx entries.
        aliases.addAlias("One");
        TvgSyncManager manager = new TvgSyncManager(context, aliases.build(), () -> false, 100, 10);
        manager.beginSession();
        new EpgImporter(manager, record).importStream(new ByteArrayInputStream(zip.toByteArray()));
        manager.endSession();

        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(TvgContract.Uris.getProgramsUri(), new String[]{"start_time", "title"},
                "channel_id IN (SELECT _id FROM channel_identifiers WHERE source_id=?)",
                new String[]{String.valueOf(record.getRecordId())}, "start_time")) {
            while (c.moveToNext()) rows.add(c.getLong(0) + " " + c.getString(1));
        }
        // Only two rows come back: the third entry, with an empty title, is not stored as a
        // programme.
        assertEquals(List.of("1704103200000 Новости", "1704106800000 Кино"), rows);
    }
}
