package com.briridor.virtuososdk.ads.vast.parser;

/**
 * VastParserException is thrown by the VAST parsing library to indicate
 * where the exception occurred.
 */
public class VastParserException extends Exception {

    private String element;

    public VastParserException(String elementName, int cat, Throwable t) {
        super(t);
        element = elementName;
    }

    @Override
    public String getMessage() {
        // The element text leads the message: an element name, a reason such as "IO Error", or a
        // line and column position.
        return "Error at element " + element + "\n" + super.getMessage();
    }
}
