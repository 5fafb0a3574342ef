/*
 * Loads one XMLTV stream into the cache for a source. fetchPrograms parses the stream with this
 * object as the reader's target, wrapping parser errors as IOException. The reader then calls back
 * for each channel and programme, and every callback first checks for cancellation.
 */
package app.epg.cache;

import app.xmltv.Channel;
import app.xmltv.Programme;
import app.xmltv.XmltvReader;
import app.epg.cache2.CacheRecord;
import app.epg.cache2.CacheState;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class XmlSourceLoader extends SyncSession {

    final private InputStream input;
    /**
     * Ids of channels refreshed during this load; isChannelLoaded answers from it.
     */
    private final Set loadedChannels;

    public XmlSourceLoader(SyncConfig config,
                           CacheRecord source,
                           InputStream input) {
        super(config, source);
        this.loadedChannels = new HashSet();
        this.input = input;
    }

    @Override
    protected void fetchPrograms() throws IOException {
        try {
            String language = super.getSource().getLanguage();
            XmltvReader.parse(input, this, language);
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex);
        } catch (SAXException ex) {
            throw new IOException(ex);
        }
    }

    public boolean isChannelLoaded(String id) {
        super.checkCancelled();
        return this.loadedChannels.contains(id);
    }

    /**
     * Records the channel and all its display names whatever the filters say. The channel is
     * refreshed, and its id recorded, only when its id or one of its names is allowed and the
     * stored state does not already match the source. The name check stops at the first allowed
     * name.
     */
    public void loadChannel(Channel newChannel) throws InterruptedException {
        super.checkCancelled();
        CacheState channel =
                super.getOrInsertChannel(
                        newChannel.getId());

        Iterator<String> displayNames =
                newChannel.getDisplayNames().iterator();

        while (displayNames.hasNext()) {
            super.addChannelName(displayNames.next(), channel);
        }

        boolean allowedAny = super.isIdAllowed(newChannel.getId());
        Iterator<String> names =
                newChannel.getDisplayNames().iterator();

        while (!allowedAny && names.hasNext()) {
            allowedAny = super.isNameAllowed(names.next());
        }

        if (allowedAny && !channel.matches(super.getSource())) {
            this.loadedChannels.add(newChannel.getId());
            super.refreshChannel(channel);
        }
    }

    public void loadProgram(Programme program) throws InterruptedException {
        super.checkCancelled();
        // Programmes without a title are dropped. Others are stored under their channel, which is
        // created if needed.
        if (program.getTitle() != null) {
            CacheState channel = super.getOrInsertChannel(program.getChannelId());
            super.addProgram(channel, program);
        }
    }
}
