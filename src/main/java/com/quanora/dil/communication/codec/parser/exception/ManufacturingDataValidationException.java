/*
 * A PayloadParseException subtype for manufacturing data that fails validation, carrying only a
 * message.
 */
package com.quanora.dil.communication.codec.parser.exception;

public class ManufacturingDataValidationException extends PayloadParseException {

    public ManufacturingDataValidationException(String message) {
        super(message);
    }
}
