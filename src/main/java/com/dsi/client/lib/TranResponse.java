/*
 * Holds the origin, return code, status, text and trace fields of a command response, with public
 * key-name constants for those fields. The only constructor builds a client-side error response
 * from an ErrCodes value.
 */
package com.dsi.client.lib;

public class TranResponse {
    public static final String CMD_RESP = "CmdResponse";
    public static final String CMD_STAT = "CmdStatus";
    public static final String RET_CODE = "DSIXReturnCode";
    public static final String RESP_ORIG = "ResponseOrigin";
    public static final String TEXT = "TextResponse";
    public static final String TRACE = "UserTraceData";

    public String getResponseOrigin() {
        return responseOrigin;
    }

    public void setResponseOrigin(String responseOrigin) {
        this.responseOrigin = responseOrigin;
    }

    public String getDsixReturnCode() {
        return dsixReturnCode;
    }

    public void setDsixReturnCode(String dsixReturnCode) {
        this.dsixReturnCode = dsixReturnCode;
    }

    public String getCmdStatus() {
        return cmdStatus;
    }

    public void setCmdStatus(String cmdStatus) {
        this.cmdStatus = cmdStatus;
    }

    public String getTextResponse() {
        return textResponse;
    }

    public void setTextResponse(String textResponse) {
        this.textResponse = textResponse;
    }

    String responseOrigin;
    String dsixReturnCode;
    String cmdStatus;
    String textResponse;
    /**
     * Returns "" instead of null when no trace has been set.
     */
    public String getUserTrace() {
        return userTrace == null ? "" :userTrace;
    }

    public void setUserTrace(String userTrance) {
        this.userTrace = userTrance;
    }

    String userTrace;

    /**
     * Marks the response as originating from "Client" with status "Error". The return code and
     * text come from the ErrCodes code and description.
     */
    public TranResponse(ErrCodes ec) {
        this.setResponseOrigin("Client");
        this.setDsixReturnCode(ec.getCode());
        this.setCmdStatus("Error");
        this.setTextResponse(ec.getDesc());

    }
}
