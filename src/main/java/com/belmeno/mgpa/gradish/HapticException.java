/*
 * Checked exception type whose only constructor passes a message to Exception.
 */
package com.belmeno.mgpa.gradish;

public class HapticException extends Exception {
    public HapticException(String content) {
        super(content);
    }
}
