/*
 * Checks IptvConfigParser on small XML documents: version 2 playlists and guide sources with their
 * fields, the rule that only an active attribute makes a section active, and the refusal of an
 * unknown version through ConfigException.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class IptvConfigParserTest {

    /**
     * Encodes the text as UTF-8 and parses it with a fresh parser for each call.
     */
    private static IptvConfig parse(String xml) throws Exception {
        return new IptvConfigParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsPlaylistsEpgSourcesAndPreferences() throws Exception {
        // AccessTime, CatchupDays and the guide URL come back as given, and active="true" marks
        // the source as active.
        IptvConfig config = parse("<IptvConfig version=\"2\">"
                + "<Playlists><Playlist><Name>Home</Name><Url>http://tv.example/p.m3u</Url><AccessTime>42</AccessTime>"
                + "<CatchupType>1</CatchupType><CatchupDays>3</CatchupDays></Playlist></Playlists>"
                + "<EpgSources><EpgSource active=\"true\"><Url>http://tv.example/guide.xml</Url></EpgSource></EpgSources>"
                + "</IptvConfig>");
        IptvConfig.Playlist2 playlist = (IptvConfig.Playlist2) config.getPlaylists().get(0);
        assertEquals("http://tv.example/p.m3u", playlist.getUrl());
        assertEquals(42, playlist.getAccessTime());
        assertEquals(3, playlist.getCatchupDays());
        IptvConfig.EpgSource source = (IptvConfig.EpgSource) config.getEpgSources().get(0);
        assertEquals("http://tv.example/guide.xml", source.getUrl());
        assertTrue(source.isActive());
    }

    @Test
    public void sectionsWithOtherAttributesThanActiveAreInactive() throws Exception {
        // The guide source and both proxy elements carry only id attributes, and each reads back
        // as inactive.
        IptvConfig config = parse("<IptvConfig version=\"2\">"
                + "<EpgSources><EpgSource id=\"1\"><Url>http://tv.example/guide.xml</Url></EpgSource></EpgSources>"
                + "<UdpProxies id=\"1\"><UdpProxy id=\"2\"><Host>192.0.2.1</Host><Port>4022</Port><Type>0</Type></UdpProxy></UdpProxies>"
                + "</IptvConfig>");
        assertFalse(config.getEpgSources().get(0).isActive());
        assertFalse(config.isProxyActive());
        // The proxy's port is still read even though the proxy is inactive.
        assertEquals(4022, config.getUdpProxies().get(0).getPort());
        assertFalse(config.getUdpProxies().get(0).isActive());
    }

    @Test
    public void unknownVersionIsRefused() throws Exception {
        // Passes only if ConfigException is thrown with ERROR_UNKNOWN_VERSION; a parse that
        // succeeds reaches the AssertionError.
        try {
            parse("<IptvConfig version=\"x\"/>");
        } catch (ConfigException e) {
            assertEquals("ERROR_UNKNOWN_VERSION", e.getErrorMessage());
            return;
        }
        throw new AssertionError("no ConfigException");
    }
}
