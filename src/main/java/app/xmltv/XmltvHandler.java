/*
 * SAX handler that builds Channel and Programme objects from XMLTV and hands each finished one to
 * the sink. startElement opens a Channel for a channel with an id, or a Programme when the sink
 * already has its channel loaded and both times are present. It also applies language and icon
 * attributes of child elements. Text collects in textBuffer; endElement stores the trimmed text in
 * the matching field, and on the closing channel or programme tag passes the object to the sink
 * and clears it. The buffer is emptied at every tag, and cancellation is checked at every tag.
 */
package app.xmltv;

import app.epg.cache.XmlSourceLoader;

import java.io.StringReader;
import java.text.ParseException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmltvHandler extends DefaultHandler {

    // Text content of the element being read.
    private final StringBuilder textBuffer=new StringBuilder();

    /**
     * Non-null only between a channel's start and end tags.
     */
    private Channel currentChannel=null;
    private final DateParser dateParser=new DateParser();
    private Programme currentProgramme=null;
    // Objects consuming XMLTV data.
    private final XmlSourceLoader sink;
    /**
     * Preferred language given to each Programme to choose among translated titles and
     * descriptions.
     */
    private final String language;

    public XmltvHandler(XmlSourceLoader contentSink, String language) {
        super();
        this.sink=contentSink;
        this.language=language;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // External entities and DTDs are never loaded.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void characters(char[] ac, int start, int length) {
        // Text is only kept inside a programme or a channel.
        if(currentProgramme!=null || currentChannel!=null) {
            // SAX may split one text node across several calls, so chunks are appended.
            textBuffer.append(ac, start, length);
        }
    }

    @Override
    public void endElement(String namespaceURI, String simpleName,
            String qualifiedName) throws SAXException {
        try {
            // Cancellation surfaces as InterruptedException and is rethrown as SAXException,
            // ending the parse.
            sink.checkCancelled();
            if(currentProgramme!=null) {
                // Names are matched as written in the document; any other element's text is
                // dropped.
                switch(qualifiedName) {
                    case "category": currentProgramme.addCategory(textBuffer.toString().trim()); break;
                    case "desc": currentProgramme.setDescription(textBuffer.toString().trim()); break;
                    case "sub-title": currentProgramme.setSubTitle(textBuffer.toString().trim()); break;
                    case "title": currentProgramme.setTitle(textBuffer.toString().trim()); break;
                    case "programme":
                        // The programme was only created for a loaded channel.
                        sink.loadProgram(currentProgramme);
                        currentProgramme=null;
                        break;
                }
            }
            if(currentChannel!=null) {
                if(qualifiedName.equals("display-name")) {
                    currentChannel.addDisplayName(textBuffer.toString().trim());
                } else
                if(qualifiedName.equals("channel")) {
                    sink.loadChannel(currentChannel);
                    currentChannel=null;
                }
            }
        } catch(InterruptedException e) { throw new SAXException(e);
        } finally {
            // Cleared in finally so a failed element cannot leak text into the next one.
            textBuffer.setLength(0);
        }
    }

    @Override
    public void startElement(String namespaceURI, String simpleName,
            String qualifiedName, Attributes attributes) throws SAXException {
        sink.checkCancelled();
        // Language and icon come from attributes, which are only available at the start tag.
        if(currentProgramme!=null) {
            switch(qualifiedName) {
                case "desc":
                    // A missing lang is passed as null and still resets the description unless the
                    // preferred language is already held.
                    String lang=attributes.getValue("lang");
                    currentProgramme.setDescriptionLang(lang);
                    break;
                case "icon": String icon = attributes.getValue("src");
                    if(icon != null) currentProgramme.setIconUrl(icon);
                    break;
                case "sub-title":
                    lang=attributes.getValue("lang");
                    currentProgramme.setSubTitleLang(lang);
                    break;
                case "title":
                    lang=attributes.getValue("lang");
                    currentProgramme.setTitleLang(lang);
                    break;
            }
        }

        if(qualifiedName.equals("programme")) {
            String channelId = attributes.getValue("channel");
            // Programmes with no channel attribute, or whose channel the sink has not loaded yet,
            // get no object, so their child elements and text are ignored.
            if(channelId != null && sink.isChannelLoaded(channelId)) {
                currentProgramme = null;
                String start = attributes.getValue("start");
                String stop = attributes.getValue("stop");
                // Missing start or stop also skips the programme.
                if(start != null && stop != null) {
                    try {
                        long startTime = dateParser.parseTime(start);
                        long stopTime = dateParser.parseTime(stop);
                        // An unparsable timestamp ends the whole parse.
                        currentProgramme=new Programme(channelId, startTime, stopTime, language);
                    } catch(ParseException e) {
                        throw new SAXException(e);
                    }
                }
            }
        } else
        if(qualifiedName.equals("channel")) {
            String id=attributes.getValue("id");
            // A channel without an id is skipped with its display names.
            if(id!=null) currentChannel=new Channel(id);
        }
        if(currentChannel!=null) {
            if (qualifiedName.equals("icon")) {
                // Channel icons are not used.
                String url=attributes.getValue("src");
                if(url!=null) {}
            }
        }
        // Drops text read before this tag so it is not stored as this element's content.
        textBuffer.setLength(0);
    }

}
