package com.crittercism.internal;

import com.crittercism.error.CRXMLHttpRequestException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * The code of a failed network call, as sent in net_error_code. No constant has code 0, which
 * ErrorStatus reads as success.
 */
public enum NetworkErrorCode {
    UNKNOWN(-1, null),
    UNKNOWN_HOST(1, UnknownHostException.class),
    CONNECT_FAILED(2, ConnectException.class),
    SOCKET_TIMEOUT(3, SocketTimeoutException.class),
    SOCKET_ERROR(4, SocketException.class),
    MALFORMED_URL(5, MalformedURLException.class),
    SSL_ERROR(6, SSLException.class),
    PROTOCOL_ERROR(7, ProtocolException.class),
    IO_ERROR(8, IOException.class),
    CRXMLHTTPREQUEST_EXCEPTION(9, CRXMLHttpRequestException.class);

    private final int code;
    private final Class<? extends Throwable> type;

    NetworkErrorCode(final int code, final Class<? extends Throwable> type) {
        this.code = code;
        this.type = type;
    }

    public final int getCode() {
        return code;
    }

    /**
     * The first constant whose exception class the throwable is an instance of. Subclasses come
     * before their supertypes (ConnectException before SocketException, everything before
     * IOException), so the most specific one wins. Anything else is UNKNOWN.
     */
    public static NetworkErrorCode fromThrowable(final Throwable throwable) {
        for (final NetworkErrorCode errorCode : values()) {
            if (errorCode.type != null && errorCode.type.isInstance(throwable)) {
                return errorCode;
            }
        }
        return UNKNOWN;
    }
}
