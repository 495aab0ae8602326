/*
 * Checked exception carrying only a message, thrown when fast-start processing cannot continue.
 */
package net.vellara.jqtfaststart;

public class FastStartException extends Exception {

    public FastStartException(String message) {
        super(message);
    }
}
