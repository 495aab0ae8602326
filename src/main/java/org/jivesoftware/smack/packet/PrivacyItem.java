/*
 * Models one privacy-list rule that moves between a privacy_item row, read by loadFromCursor and
 * written by save, and the item element built by toXML; PrivacyProvider builds the same object
 * from parsed XML. The constructor fixes type, action and order. Value and the four stanza filters
 * are set afterwards, through setters or by loadFromCursor writing the fields directly.
 * isFilterEverything links the filters to the XML: with none set, toXML writes a self-closing
 * item.
 */
package org.jivesoftware.smack.packet;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.jivesoftware.smack.util.StringUtils;

/**
 * One rule of a privacy list (XEP-0016; the fork's PrivacyItem): allow or deny, by jid, group or
 * subscription or for everyone, for the stanza kinds it filters (all of them when it filters none).
 * Stored in the privacy_item table under its list's name.
 */
public class PrivacyItem {

    /**
     * The constant names are the exact strings kept in the type column and written to the type
     * attribute.
     */
    public enum Type {
        group, jid, subscription
    }

    public static final String TABLE_NAME = "privacy_item";

    /**
     * Null means the rule applies to everyone. toXML then leaves out the type attribute, and save
     * stores SQL NULL.
     */
    private Type type;
    private String value;
    private boolean allow;
    private int order;
    private boolean filterIQ;
    private boolean filterMessage;
    private boolean filterPresence_in;
    private boolean filterPresence_out;

    /** @param type jid, group, subscription, or null for a rule on everyone */
    public PrivacyItem(String type, boolean allow, int order) {
        // valueOf is case-sensitive, so any stored or received type other than the three names,
        // e.g. "Group", makes construction throw IllegalArgumentException.
        this.type = type == null ? null : Type.valueOf(type);
        this.allow = allow;
        this.order = order;
    }

    public static void onCreate(SQLiteDatabase db) {
        // "if not exists" lets this run again without error. The column names must match the ones
        // save writes and loadFromCursor reads.
        db.execSQL("create table if not exists " + TABLE_NAME + " (_id integer primary key autoincrement, "
                + "list_name text not null, type text, value text, allow boolean, item_order integer, "
                + "filter_iq boolean, filter_message boolean, filter_presence_in boolean, filter_presence_out boolean)");
    }

    public static PrivacyItem loadFromCursor(Cursor cursor) {
        // The cursor must already be on a row. list_name is not read back, so the caller has to
        // know which list the row belongs to.
        PrivacyItem item = new PrivacyItem(cursor.getString(cursor.getColumnIndex("type")),
                cursor.getInt(cursor.getColumnIndex("allow")) != 0, cursor.getInt(cursor.getColumnIndex("item_order")));
        item.value = cursor.getString(cursor.getColumnIndex("value"));
        // Booleans come back from SQLite as integers, so any non-zero value reads as true.
        item.filterIQ = cursor.getInt(cursor.getColumnIndex("filter_iq")) != 0;
        item.filterMessage = cursor.getInt(cursor.getColumnIndex("filter_message")) != 0;
        item.filterPresence_in = cursor.getInt(cursor.getColumnIndex("filter_presence_in")) != 0;
        item.filterPresence_out = cursor.getInt(cursor.getColumnIndex("filter_presence_out")) != 0;
        return item;
    }

    /**
     * Every call inserts a new row and nothing here updates or deletes one, so saving the same
     * item twice leaves two rows.
     */
    public void save(SQLiteDatabase db, String listName) throws Exception {
        ContentValues values = new ContentValues();
        values.put("list_name", listName);
        values.put("type", type == null ? null : type.name());
        values.put("value", value);
        values.put("allow", allow);
        values.put("item_order", order);
        values.put("filter_iq", filterIQ);
        values.put("filter_message", filterMessage);
        values.put("filter_presence_in", filterPresence_in);
        values.put("filter_presence_out", filterPresence_out);
        // insert returns -1 on failure; that is turned into an Exception naming the value and the
        // list.
        if (db.insert(TABLE_NAME, null, values) == -1) {
            throw new Exception("could not save the privacy item " + value + " of list " + listName);
        }
    }

    public boolean isAllow() {
        return allow;
    }

    public boolean isFilterIQ() {
        return filterIQ;
    }

    public void setFilterIQ(boolean filterIQ) {
        this.filterIQ = filterIQ;
    }

    public boolean isFilterMessage() {
        return filterMessage;
    }

    public void setFilterMessage(boolean filterMessage) {
        this.filterMessage = filterMessage;
    }

    public boolean isFilterPresence_in() {
        return filterPresence_in;
    }

    public void setFilterPresence_in(boolean filterPresence_in) {
        this.filterPresence_in = filterPresence_in;
    }

    public boolean isFilterPresence_out() {
        return filterPresence_out;
    }

    public void setFilterPresence_out(boolean filterPresence_out) {
        this.filterPresence_out = filterPresence_out;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /** True when it names no stanza kind, so it applies to all. */
    public boolean isFilterEverything() {
        // Example: all four filters false gives true, and toXML then closes the item with "/>".
        return !(filterIQ || filterMessage || filterPresence_in || filterPresence_out);
    }

    public String toXML() {
        StringBuilder xml = new StringBuilder("<item");
        if (type != null) {
            xml.append(" type=\"").append(type.name()).append('"');
        }
        if (value != null) {
            xml.append(" value=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
        // PrivacyProvider reads any action other than "deny" as allow, so "allow" and "deny"
        // written here read back the same.
        xml.append(" action=\"").append(allow ? "allow" : "deny").append("\" order=\"").append(order).append('"');
        // Example: type jid, value a@b, deny, order 3, message filter only gives <item type="jid"
        // value="a@b" action="deny" order="3"><message/></item>.
        if (isFilterEverything()) {
            return xml.append("/>").toString();
        }
        xml.append('>');
        // Children are written in the fixed order iq, message, presence-in, presence-out, whatever
        // order the filters were set in.
        if (filterIQ) {
            xml.append("<iq/>");
        }
        if (filterMessage) {
            xml.append("<message/>");
        }
        if (filterPresence_in) {
            xml.append("<presence-in/>");
        }
        if (filterPresence_out) {
            xml.append("<presence-out/>");
        }
        return xml.append("</item>").toString();
    }
}
