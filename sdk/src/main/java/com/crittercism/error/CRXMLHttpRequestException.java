package com.crittercism.error;

/**
 * A general-purpose wrapper around errors that occur in
 *  XMLHttpRequest processing.
 */
public class CRXMLHttpRequestException extends Exception {

    /**
     * Serialized form identifier; changing it breaks reading previously serialized instances.
     */
    private static final long serialVersionUID = 1515011187293165939L;

    /**
     * The cause is kept, so its message and stack trace go with this exception.
     */
    public CRXMLHttpRequestException(Throwable throwable) {
        super(throwable);
    }
}
