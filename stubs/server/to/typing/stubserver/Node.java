package to.typing.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * A small XML element tree: what the server reads a stanza into, changes and writes out again.
 */
public class Node {

    public final String name;
    public String namespace;
    public final Map<String, String> attributes = new LinkedHashMap<String, String>();
    public final List<Node> children = new ArrayList<Node>();
    public String text = "";

    public Node(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    /** Reads the element the parser stands on (a START_TAG), up to and with its end tag. */
    public static Node parse(XmlPullParser parser) throws Exception {
        Node node = new Node(parser.getName(), parser.getNamespace());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                node.children.add(parse(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new IllegalStateException("stream ended inside <" + node.name + ">");
            }
        }
        node.text = text.toString();
        return node;
    }

    public String attr(String name) {
        return attributes.get(name);
    }

    public Node attr(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
        return this;
    }

    public Node add(Node child) {
        children.add(child);
        return this;
    }

    public Node text(String text) {
        this.text = text;
        return this;
    }

    /** The first child with this name and namespace (any namespace when null). */
    public Node child(String name, String namespace) {
        for (Node child : children) {
            if (child.name.equals(name) && (namespace == null || namespace.equals(child.namespace))) {
                return child;
            }
        }
        return null;
    }

    /** The first child in this namespace. */
    public Node childIn(String namespace) {
        for (Node child : children) {
            if (namespace.equals(child.namespace)) {
                return child;
            }
        }
        return null;
    }

    public String childText(String name) {
        Node child = child(name, null);
        return child == null ? null : child.text;
    }

    public Node copy() {
        Node copy = new Node(name, namespace);
        copy.attributes.putAll(attributes);
        for (Node child : children) {
            copy.children.add(child.copy());
        }
        copy.text = text;
        return copy;
    }

    public String toXML() {
        StringBuilder out = new StringBuilder();
        write(out, "jabber:client");
        return out.toString();
    }

    private void write(StringBuilder out, String parentNamespace) {
        out.append('<').append(name);
        if (namespace != null && !namespace.isEmpty() && !namespace.equals(parentNamespace)) {
            out.append(" xmlns=\"").append(escape(namespace)).append('"');
        }
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            out.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        if (children.isEmpty() && text.isEmpty()) {
            out.append("/>");
            return;
        }
        out.append('>').append(escape(text));
        for (Node child : children) {
            child.write(out, namespace == null || namespace.isEmpty() ? parentNamespace : namespace);
        }
        out.append("</").append(name).append('>');
    }

    public static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
