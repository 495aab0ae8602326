package net.vellara.jqtfaststart;

/**
 * One atom of a QuickTime/MP4 file: its four-letter type, where its header starts and its whole
 * size, header included.
 */
public class Atom {

    private final String type;
    private long position;
    private long size;

    public Atom(String type, long position, long size) {
        this.type = type;
        this.position = position;
        this.size = size;
    }

    public String getType() {
        return type;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return "[" + type + " at " + position + ", " + size + " bytes]";
    }
}
