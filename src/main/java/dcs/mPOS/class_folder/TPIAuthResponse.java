/*
 * A third-party login reply: authorization flag, token, error details and an employee id.
 */
package dcs.mPOS.class_folder;

public class TPIAuthResponse {
    public Boolean authorized;
    public String token;
    public String errorMsg;
    public Integer errorCode;
    public Integer statusCode;
    public Integer empId;
}
