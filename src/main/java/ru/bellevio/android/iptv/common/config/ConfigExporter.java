/*
 * Builds an XML export of the app's configuration in memory and then writes it to a destination
 * the caller chooses. The constructor creates a DOM document with an IptvConfig root that carries
 * version 2. Each write method reads the remaining rows of a Cursor the caller supplies and
 * appends one section under that root, so sections appear in the order the write methods are
 * called. Every element value passes through appendValue, which turns any object into text. saveTo
 * serializes the whole shared document, so it should be called after all sections are written, and
 * nothing here stops a section from being written twice.
 */
package ru.bellevio.android.iptv.common.config;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import app.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Writes configuration parameters to an xml file.
 */
public class ConfigExporter {

    /**
      <IptvConfig version="2">
       <Playlists>
        <Playlist>
         <Name></Name>
         <Url></Url>
         <AccessTime></AccessTime>
         <CatchupType></CatchupType>
         <CatchupTemplate></CatchupTemplate>
         <CatchupDays></CatchupDays>
        </Playlist>
       </Playlists>
       <Preferences>
        <Preference>
         <ChannelName></ChannelName>
         <Favorite></Favorite>
         <SortId></SortId>
        </Preference>
       </Preferences>
       <EpgSources>
        <EpgSource active="true">
         <Url></Url>
        </EpgSource>
       </EpgSources>
       <UdpProxies active="true">
        <UdpProxy active="true">
         <Name></Name>
         <Host></Host>
         <Port></Port>
         <Type></Type>
        </UdpProxy>
       </UdpProxies>
      </IptvConfig>
     */

    private final Document document;
    /**
     * Root element that every write method appends its section to; it is created once in the
     * constructor.
     */
    private final Element rootElement;

    /**
     * Throws ParserConfigurationException if the platform cannot supply a DOM builder. The version
     * attribute is written as the string "2".
     */
    public ConfigExporter() throws ParserConfigurationException {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        rootElement = document.createElement("IptvConfig");
        document.appendChild(rootElement);
        rootElement.setAttribute("version", String.valueOf(2));
    }

    /**
     * Appends a child element named name that holds value as text, using String.valueOf, so an int
     * 0 becomes "0" and a long 1700 becomes "1700". A null value gives null text, and whenever
     * StringUtils.isEmpty reports the text empty an empty text node is used, so the element is
     * present even without a value.
     */
    private void appendValue(Element parent, String name, Object value) {
        Element element = document.createElement(name);
        String textValue = value != null ? String.valueOf(value) : null;
        Text text = document.createTextNode(StringUtils.isEmpty(textValue) ? "" : textValue);
        element.appendChild(text);
        parent.appendChild(element);
    }

    /**
     * Column indexes are looked up once before the loop. Iteration starts from the cursor's
     * current position, so a freshly opened cursor yields all rows and a partly consumed one
     * yields only the rest.
     */
    public void writeEpgSources(@NonNull Cursor cursor) {

        int sourceColumn = cursor.getColumnIndex("source");
        int urlColumn =  cursor.getColumnIndex("url");
        int enabledColumn = cursor.getColumnIndex("enabled");
        int typeColumn = cursor.getColumnIndex("type");

        Element sourcesElement = document.createElement("EpgSources");
        rootElement.appendChild(sourcesElement);
        while (cursor.moveToNext()) {
            // only rows of type 2 are exported as EPG sources
            if (cursor.getInt(typeColumn) == 2) {
                Element sourceElement = document.createElement("EpgSource");
                sourcesElement.appendChild(sourceElement);
                // An enabled value of 1 adds active="true"; any other value leaves the attribute
                // out rather than writing "false".
                int enabled = cursor.getInt(enabledColumn);
                if (enabled == 1) {
                    sourceElement.setAttribute("active", "true");
                }
                // The source column takes priority, and the url column is read only when source is
                // null, so a row with both values writes only source.
                String sourceUrl = cursor.getString(sourceColumn);
                if (sourceUrl == null) {
                    sourceUrl = cursor.getString(urlColumn);
                }
                appendValue(sourceElement, "Url", sourceUrl);
            }
        }
    }

    /**
     * Each row becomes one Playlist element, with the access time read as a long and the catchup
     * type as an int.
     */
    public void writePlaylists(@NonNull Cursor cursor) {

        int nameColumn = cursor.getColumnIndex("name");
        int urlColumn = cursor.getColumnIndex("playlist_url");
        int lastPlayedColumn = cursor.getColumnIndex("playlist_access_time");
        int timeShiftTypeColumn = cursor.getColumnIndex("catchup_type");
        int timeShiftTemplateColumn = cursor.getColumnIndex("catchup_template");
        int timeShiftDaysColumn = cursor.getColumnIndex("catchup_days");

        Element playlistsElement = document.createElement("Playlists");
        rootElement.appendChild(playlistsElement);
        while (cursor.moveToNext()) {
            Element playlistElement = document.createElement("Playlist");
            playlistsElement.appendChild(playlistElement);
            appendValue(playlistElement, "Name", cursor.getString(nameColumn));
            appendValue(playlistElement, "Url", cursor.getString(urlColumn));
            appendValue(playlistElement, "AccessTime", cursor.getLong(lastPlayedColumn));
            // A non-null catchup type writes type, template and days together. A null catchup type
            // writes only CatchupType with 0 and omits template and days.
            if (!cursor.isNull(timeShiftTypeColumn)) {
                appendValue(playlistElement, "CatchupType", cursor.getInt(timeShiftTypeColumn));
                appendValue(playlistElement, "CatchupTemplate", cursor.getString(timeShiftTemplateColumn));
                appendValue(playlistElement, "CatchupDays", cursor.getLong(timeShiftDaysColumn));
            } else {
                appendValue(playlistElement, "CatchupType", 0);
            }
        }
    }

    /**
     * Channel identity prefers the name column. The url column is used only when the name column
     * is missing from the cursor (index -1) or null, and it produces ChannelUrl instead of
     * ChannelName. A row with neither value gets no channel element.
     */
    public void writePreferences(@NonNull Cursor cursor) {
        int channelNameColumn = cursor.getColumnIndex("channel_name");
        int channelUrlColumn = cursor.getColumnIndex("channel_url");
        int favoriteColumn = cursor.getColumnIndex("favorite");
        int sortIdColumn = cursor.getColumnIndex("sort_id");

        Element preferencesElement = document.createElement("Preferences");
        rootElement.appendChild(preferencesElement);
        while (cursor.moveToNext()) {
            Element preferenceElement = document.createElement("Preference");
            preferencesElement.appendChild(preferenceElement);
            if (channelNameColumn != -1 && !cursor.isNull(channelNameColumn)) {
                String channel = cursor.getString(channelNameColumn);
                appendValue(preferenceElement, "ChannelName", channel);
            } else if (channelUrlColumn != -1 && !cursor.isNull(channelUrlColumn)) {
                String channel = cursor.getString(channelUrlColumn);
                appendValue(preferenceElement, "ChannelUrl", channel);
            }
            // Favorite and SortId are written only for non-null values, so a missing value leaves
            // the element out instead of writing it empty. SortId also checks that its column
            // exists.
            if (!cursor.isNull(favoriteColumn)) {
                appendValue(preferenceElement, "Favorite", cursor.getInt(favoriteColumn));
            }
            if (sortIdColumn != -1 && !cursor.isNull(sortIdColumn)) {
                appendValue(preferenceElement, "SortId", cursor.getInt(sortIdColumn));
            }
        }
    }

    /**
     * selectedId marks which proxy row gets active="true" by comparing it with the _id column.
     * enableUdpProxy separately marks the whole UdpProxies container. Both attributes are omitted,
     * not set to false, when they do not apply.
     */
    public void writeUdpProxies(@NonNull Cursor cursor, long selectedId, boolean enableUdpProxy) {
        int idColumn = cursor.getColumnIndex("_id");
        int nameColumn = cursor.getColumnIndex("name");
        int hostColumn = cursor.getColumnIndex("host");
        int portColumn = cursor.getColumnIndex("port");
        int typeColumn = cursor.getColumnIndex("type");

        Element udpProxiesElement = document.createElement("UdpProxies");
        rootElement.appendChild(udpProxiesElement);
        if (enableUdpProxy) {
            udpProxiesElement.setAttribute("active", "true");
        }
        while (cursor.moveToNext()) {
            Element udpProxyElement = document.createElement("UdpProxy");
            udpProxiesElement.appendChild(udpProxyElement);
            if (selectedId == cursor.getLong(idColumn)) {
                udpProxyElement.setAttribute("active", "true");
            }
            appendValue(udpProxyElement, "Name", cursor.getString(nameColumn));
            appendValue(udpProxyElement, "Host", cursor.getString(hostColumn));
            appendValue(udpProxyElement, "Port", cursor.getInt(portColumn));
            appendValue(udpProxyElement, "Type", cursor.getInt(typeColumn));
        }
    }

    /**
     * Returns true when the transform finishes and false when it raises a TransformerException or
     * IOException. The stream is closed in the finally block either way, and an error while
     * closing does not change the result.
     */
    public boolean saveTo(ContentResolver resolver, Uri uri) {
        OutputStream os = null;
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            Source source = new DOMSource(document);
            try {
                // The uri is first opened through the ContentResolver in write mode. If that
                // throws FileNotFoundException, the uri's string form is used as a plain file path
                // instead.
                ParcelFileDescriptor pd = resolver.openFileDescriptor(uri, "w");
                os = new FileOutputStream(pd.getFileDescriptor());
            } catch (FileNotFoundException e) {
                // try open as file
                //noinspection IOStreamConstructor
                os = new FileOutputStream(uri.toString());
            }
            Result result = new StreamResult(os);
            transformer.transform(source, result);
            return true;
        } catch (TransformerException | IOException e) {
            // export failed, reported by returning false
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }
}
