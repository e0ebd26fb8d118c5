// Stand-in for the evretec terminal SDK's SDKException: a device call failed.
package com.evretec.exception;

public class SDKException extends Exception {
    public SDKException(String message) {
        super(message);
    }
}
