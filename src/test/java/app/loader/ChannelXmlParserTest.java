/*
 * Feeds text through ChannelXmlParser into a ChannelBatcher whose listener collects channels and
 * playlists into lists. The tests cover the M3U attributes and tags, a long M3U, a two-track XSPF,
 * a header with no channels, and a file that is no playlist. Each playlist reports its guide URLs
 * through getGroups.
 */
package app.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.playlist.m3u.M3uFormatException;
import app.stream.type.StreamType;

public class ChannelXmlParserTest {
    private final List<ChannelItem> channels = new ArrayList<>();
    private final List<Grouped> playlists = new ArrayList<>();

    private void parse(String text) throws Exception {
        // The listener only accumulates; onChannels may be called more than once, and each list is
        // appended.
        ChannelBatcher batcher = new ChannelBatcher(new ChannelBatcher.ResultListener() {
            @Override public void onStart() { }
            @Override public void onChannels(List list) { channels.addAll(list); }
            @Override public void onPlaylist(Grouped playlist) { playlists.add(playlist); }
        }, 0);
        // The namer returns the logo unchanged and the stop check always says no, so the results
        // show only what the parser read.
        ChannelXmlParser.parse(new BufferedInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))),
                (logo, name) -> logo, batcher, () -> false);
    }

    @Test
    public void m3uGivesChannelsWithGroupsTvgAndCatchup() throws Exception {
        // The first entry uses attributes, including a semicolon-separated group-title; the second
        // uses EXTGRP and EXTVLCOPT lines instead.
        parse("#EXTM3U url-tvg=\"http://tv.example/guide.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"one.tv\" tvg-name=\"One\" tvg-shift=\"2\" tvg-logo=\"http://tv.example/1.png\""
                + " group-title=\"News;Kids\" catchup=\"shift\" catchup-days=\"3\",One, HD\n"
                + "http://tv.example/1.m3u8\n"
                + "#EXTINF:-1,Two\n#EXTGRP:Music\n#EXTVLCOPT:http-user-agent=Agent/1\nhttp://tv.example/2.m3u8\n");
        assertEquals(2, channels.size());
        ChannelItem one = channels.get(0);
        // The name is all the text after the attributes' comma, keeping its own comma.
        assertEquals("One, HD", one.getName());
        assertEquals("one.tv", one.getTvgId());
        assertEquals("One", one.getTvgName());
        assertEquals(2, one.getTimeOffset());
        assertEquals("http://tv.example/1.png", one.getIcon());
        // group-title "News;Kids" is split on the semicolon into two groups.
        assertArrayEquals(new String[]{"News", "Kids"}, one.getGroups());
        assertEquals(StreamType.SHIFT, one.getCatchup().getType());
        assertEquals(3, one.getCatchup().getDays());
        ChannelItem two = channels.get(1);
        // Positions count from 1 in the file's order, so the second entry is 2.
        assertEquals(2, two.getPosition());
        assertEquals("http://tv.example/2.m3u8", two.getUri());
        assertArrayEquals(new String[]{"Music"}, two.getGroups());
        assertEquals("Agent/1", two.getTitle());
        assertNull(two.getCatchup());
        assertEquals(1, playlists.size());
        // The url-tvg value of the header becomes the playlist's single guide URL.
        assertArrayEquals(new String[]{"http://tv.example/guide.xml"}, playlists.get(0).getGroups());
    }

    @Test
    public void largeM3uIsRewoundAfterTheXspfAttempt() throws Exception {
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        // Builds 500 two-line entries; the name says the parser tries XSPF first, and all 500 must
        // still arrive after that attempt.
        for (int i = 0; i < 500; i++) text.append("#EXTINF:-1,Channel ").append(i).append("\nhttp://tv.example/").append(i).append('\n');
        parse(text.toString());
        assertEquals(500, channels.size());
    }

    @Test
    public void xspfIsReadOnce() throws Exception {
        // The namespace on the root does not stop it from being read as a playlist; the album of A
        // becomes its group.
        parse("<?xml version=\"1.0\"?><playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\"><trackList>"
                + "<track><location>http://tv.example/a</location><title>A</title><album>Films</album></track>"
                + "<track><location>http://tv.example/b</location><title>B</title></track></trackList></playlist>");
        assertEquals(2, channels.size());
        assertEquals("A", channels.get(0).getName());
        assertArrayEquals(new String[]{"Films"}, channels.get(0).getGroups());
        // Exactly one playlist is reported, so the XSPF content is not also read as another
        // format.
        assertEquals(1, playlists.size());
    }

    @Test
    public void playlistWithoutChannelsStillEnds() throws Exception {
        // A bare header still reports one playlist, with no channels.
        parse("#EXTM3U\n");
        assertTrue(channels.isEmpty());
        assertEquals(1, playlists.size());
    }

    /**
     * HTML without the EXTM3U header is refused with M3uFormatException.
     */
    @Test(expected = M3uFormatException.class)
    public void fileWithoutHeaderIsNoPlaylist() throws Exception {
        parse("<html><body>Not found</body>");
    }
}
