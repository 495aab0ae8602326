package org.jivesoftware.smackx.packet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The time a stanza was delayed at (XEP-0091, element x in namespace jabber:x:delay), with who
 * delayed it and why. Replaces Smack's class to add the two formats the app's providers parse
 * dates with. DateFormats are not thread-safe: callers lock them while they use them.
 */
public class DelayInformation implements PacketExtension {

    /** XEP-0091 stamps in UTC, e.g. 20140102T03:04:05. */
    public static final DateFormat XEP_0091_UTC_FORMAT = utc("yyyyMMdd'T'HH:mm:ss");

    /** The app's name for the XEP-0091 format. */
    public static final DateFormat UTC_FORMAT = utc("yyyyMMdd'T'HH:mm:ss");

    /** XEP-0082 stamps with milliseconds in UTC, e.g. 2014-01-02T03:04:05.678Z. */
    public static final DateFormat NEW_UTC_FORMAT = utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private static DateFormat utc(String pattern) {
        DateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private final Date stamp;
    private String from;
    private String reason;

    public DelayInformation(Date stamp) {
        this.stamp = stamp;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Date getStamp() {
        return stamp;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getElementName() {
        return "x";
    }

    public String getNamespace() {
        return "jabber:x:delay";
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\"");
        synchronized (XEP_0091_UTC_FORMAT) {
            buf.append(" stamp=\"").append(XEP_0091_UTC_FORMAT.format(stamp)).append("\"");
        }
        if (from != null && from.length() > 0) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append("\"");
        }
        buf.append(">");
        if (reason != null && reason.length() > 0) {
            buf.append(StringUtils.escapeForXML(reason));
        }
        buf.append("</").append(getElementName()).append(">");
        return buf.toString();
    }
}
