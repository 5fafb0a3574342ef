/*
 * One programme on one channel, with start and stop in milliseconds and text fields filled while
 * XMLTV is read. Each text setter keeps only the first value after the last reset, and each lang
 * setter resets its field unless the language already recorded matches the preferred one. With
 * preferred "de" and titles in "en", "de", "fr", the "en" title is replaced by "de", and then "fr"
 * is ignored; with no match, the last title read wins.
 */
package app.xmltv;

import app.util.StringUtils;
import epg.TimedEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Programme implements TimedEntry {

    private ArrayList categories;
    private final String channelId;
    private String description;
    private String descriptionLang;
    private final String language;
    private String iconUrl;
    private final long start;
    private final long stop;
    private String subTitle;
    private String subTitleLang;
    private String title;
    private String titleLang;

    public Programme(String channelId, long start, long stop, String lang) {
        this.channelId=channelId;
        this.start=start; this.stop=stop;
        this.language=lang;
    }

    /**
     * A null preferred language never matches; the comparison ignores case.
     */
    private boolean matchesLanguage(String lang) {
        return language==null? false: language.equalsIgnoreCase(lang);
    }

    @Override
    public long getStartTime() { return start; }

    /**
     * Values that StringUtils.isEmpty rejects are dropped.
     */
    public void addCategory(String category) {
        if(StringUtils.isEmpty(category)) return;
        if(categories==null) categories=new ArrayList();
        categories.add(category);
    }

    /**
     * Stays null until a category is added.
     */
    public List getCategories() { return categories; }

    public String getChannelId() { return channelId; }

    public String getDescription() { return description; }

    public long getStop() { return stop; }

    public String getIconUrl() { return iconUrl; }

    public String getSubTitle() { return subTitle; }

    public String getTitle() { return title; }

    /**
     * Ignored once a value is set, until setDescriptionLang clears it.
     */
    public void setDescription(String value) { if(description==null) description=value; }

    public void setDescriptionLang(String value) {
        // Once a description in the preferred language is held, later elements neither reset it
        // nor replace it.
        if(matchesLanguage(descriptionLang)) return; else {
            descriptionLang=value;
            description=null;
        }
    }

    public void setIconUrl(String url) { this.iconUrl=url; }

    public void setSubTitle(String value) { if(subTitle==null) subTitle=value; }

    public void setSubTitleLang(String value) {
        if(matchesLanguage(subTitleLang)) return; else {
            subTitleLang=value;
            subTitle=null;
        }
    }

    public void setTitle(String value) { if(title==null) title=value; }

    public void setTitleLang(String value) {
        if(matchesLanguage(titleLang)) return; else {
            titleLang=value;
            title=null;
        }
    }
    
    @Override
    public String toString() {
        StringBuilder t=new StringBuilder();
        t.append(new Date(start)).append(" - ").append(new Date(stop)).append(' ');
        if(title!=null) t.append(' ').append(title);
        return t.toString();
    }

}
