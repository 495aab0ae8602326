/*
 * Carries a privacy-list query whose XML also holds a version attribute. It keeps named lists of
 * privacy items in a map, the names of the active and default lists, and two flags that decline
 * either one. getChildElementXML writes all of this into one query element in a fixed order:
 * version, then active, default, each stored list, and any extensions last. Getters and setters
 * only change fields, so the XML reflects whatever state holds at the moment it is built.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A privacy-list IQ (XEP-0016; the fork's Privacy) that also carries the version of the lists:
 * the client names the version it has, the server answers with the current one (attribute ver).
 */
public class Privacy extends IQ {

    /** The lists' version: the one the client has in a request, the server's in an answer. */
    public String version;

    /**
     * When true, an empty active element is written and activeName is left out of the XML.
     */
    private boolean declineActiveList;
    private String activeName;
    private boolean declineDefaultList;
    private String defaultName;
    /**
     * Keyed by list name. A null value is allowed and is written as an empty list. HashMap order
     * decides the order of the lists in the XML.
     */
    private final Map<String, List<PrivacyItem>> itemLists = new HashMap<String, List<PrivacyItem>>();

    public Privacy() {
    }

    public Privacy(String version) {
        this.version = version;
    }

    /**
     * Replaces any list already stored under that name.
     */
    public List<PrivacyItem> setPrivacyList(String listName, List<PrivacyItem> items) {
        itemLists.put(listName, items);
        return items;
    }

    public List<PrivacyItem> getPrivacyList(String listName) {
        return itemLists.get(listName);
    }

    /**
     * Returns null when no active name is set or when no list is stored under that name.
     */
    public List<PrivacyItem> getActivePrivacyList() {
        return activeName == null ? null : getPrivacyList(activeName);
    }

    public List<PrivacyItem> getDefaultPrivacyList() {
        return defaultName == null ? null : getPrivacyList(defaultName);
    }

    public void deletePrivacyList(String listName) {
        itemLists.remove(listName);
    }

    public String getActiveName() {
        return activeName;
    }

    public void setActiveName(String activeName) {
        this.activeName = activeName;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    /**
     * Returns the live map, so changes made through it show up in the XML.
     */
    public Map<String, List<PrivacyItem>> getItemLists() {
        return itemLists;
    }

    public boolean isDeclineActiveList() {
        return declineActiveList;
    }

    public void setDeclineActiveList(boolean declineActiveList) {
        this.declineActiveList = declineActiveList;
    }

    public boolean isDeclineDefaultList() {
        return declineDefaultList;
    }

    public void setDeclineDefaultList(boolean declineDefaultList) {
        this.declineDefaultList = declineDefaultList;
    }

    /**
     * A read-only view that still follows later changes to the map.
     */
    public Set<String> getPrivacyListNames() {
        return Collections.unmodifiableSet(itemLists.keySet());
    }

    public String getChildElementXML() {
        StringBuilder xml = new StringBuilder("<query xmlns=\"jabber:iq:privacy\"");
        // The ver attribute is written only for a non-null version, and its value is escaped.
        if (version != null) {
            xml.append(" ver=\"").append(StringUtils.escapeForXML(version)).append('"');
        }
        xml.append('>');
        // The decline flag wins: with declineActiveList true and activeName "work", the output is
        // just <active/>.
        if (declineActiveList) {
            xml.append("<active/>");
        } else if (activeName != null) {
            xml.append("<active name=\"").append(StringUtils.escapeForXML(activeName)).append("\"/>");
        }
        if (declineDefaultList) {
            xml.append("<default/>");
        } else if (defaultName != null) {
            xml.append("<default name=\"").append(StringUtils.escapeForXML(defaultName)).append("\"/>");
        }
        for (Map.Entry<String, List<PrivacyItem>> list : itemLists.entrySet()) {
            xml.append("<list name=\"").append(StringUtils.escapeForXML(list.getKey())).append('"');
            // Example: a null or empty list under "x" becomes the self-closing <list name="x"/>.
            List<PrivacyItem> items = list.getValue() == null ? new ArrayList<PrivacyItem>() : list.getValue();
            if (items.isEmpty()) {
                xml.append("/>");
                continue;
            }
            xml.append('>');
            for (PrivacyItem item : items) {
                xml.append(item.toXML());
            }
            xml.append("</list>");
        }
        // Extensions go inside the query, after all the lists.
        return xml.append(getExtensionsXML()).append("</query>").toString();
    }
}
