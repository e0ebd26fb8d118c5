/*
 * Holds one error as an Errs constant plus an English and a French message. The constructors fill
 * all three fields; the two-argument form repeats the English text as the French one, and the
 * no-argument form marks the error as unknown. PrefixError can later prepend context to both
 * messages.
 */
package com.dsi.client.lib;

public class LastError {

	Errs errorEnum;
	String englishMessage;
	String frenchMessage;

	/**
	 * Maps each constant to a numeric code through getErrNo; SOCKET_NO_ERROR and NO__ERROR share
	 * 0, so a code does not always identify a single constant.
	 */
	public enum Errs {
		SOCKET_NO_ERROR(0), 
		NO__ERROR(0),
		CONNECT_SERVERFAILED(3001), 
		IN_PROCESS(3002), 
		SOCKET_ERRORSENDING(3003), 
		SOCKET_ALREADYOPEN(3004), 
		SOCKET_CREATEFAILED(3005), 
		SOCKET_CONNECTFAILED(3006), 
		SOCKET_CONNECTIONLOST(3007), 
		TCPIP_FAILED(3008), 
		TIMEOUT_ONSERVERRESPONSE(3010), 
		SOCKET_CONNECTCANCELLED(3011), 
		CRYPTO_FAILED(3012), 
		EVENT_THREADSTARTED(3014), 
		DNS_FAILED(3016), 
		EVENT_THREADFAILED(3017), 
		DNS_THREADFAILED(3018), 
		SOCKET_NOBLOCKFAILED(3019), 
		XML_PARSEERROR(3050), 
		CONNECTS_ALLFAILED(3051), 
		COINIT_ERROR(3053), 
		BAD_SERVERMSG(3054), 
		SC550_ERROR(3055), 
		PP_MERCHANTID_NOMATCH(3066), 
		PP_NOTCANADIAN_TRACK2(3067), 
		READER_NOT_CONNECTED(3068), 
		ERROR_UNKNOWN(3288), 
		PROCESSING_THREADFAILED(3317), 
		ENCRYPTION_SESSIONFAILED(3318), 
		ERROR_3325(3325), 
		ERROR_3326(3326), 
		ERROR_3327(3327), 
		ERROR_3328(3328), 
		ERROR_3329(3329), 
		ERROR_3330(3330),
		ERROR_3331(3331),
		ERROR_3342_CANCEL(3342), 
		ERROR_TIMEOUT_ONHOSTRESPONSE(3350), 
		ERROR_3355_PDC(3355),
		ERROR_3356_VX810(3356),
		ERROR_3357_VIVO4500M(3357),
		ERROR_3358_MTVCOM(3358),
		ERROR_3359_MAGTEKHID(3359),
		ERROR_3360_IDTECHHID(3360),
		ERROR_3361_MAGTEKIPAD(3361),
		ERROR_3362_J2650(3362),
		ERROR_3363_FECHID(3363),
		ERROR_3364_UIC795(3364),
		ERROR_3390_USBHID(3390),
		ERROR_3391_VERIFONEMX(3391);

		private int errNo;

		private Errs(int x) {
			errNo = x;
		}

		public final int getErrNo() {
			return errNo;
		}
	}

	/**
	 * Sets error values from parameters - uses same string for English and
	 * French.
	 * 
	 * @param enumError
	 * @param strEnglish
	 */
	public LastError(Errs enumError, String strEnglish) {
		this(enumError, strEnglish, strEnglish);
	}

	/**
	 * Used when no cause is known: the constant is ERROR_UNKNOWN, and both languages get the same
	 * placeholder text.
	 */
	public LastError() {
		errorEnum = Errs.ERROR_UNKNOWN;
		englishMessage = "Error Unknown/Not Set";
		frenchMessage = "Error Unknown/Not Set";
	}

	/**
	 * Sets error values from parameters.
	 * 
	 * @param enumError
	 * @param strEnglish
	 * @param strFrench
	 */
	public LastError(Errs enumError, String strEnglish, String strFrench) {
		this.errorEnum = enumError;
		this.englishMessage = strEnglish;
		this.frenchMessage = strFrench;
	}

	/**
	 * Prepends text without a separator: "Send: " before "timeout" gives "Send: timeout"; a null
	 * part becomes the text "null" under Java string concatenation.
	 */
	public void PrefixError(String English, String French) {
		this.englishMessage = English + this.englishMessage;
		this.frenchMessage = French + this.frenchMessage;
	}

	/**
	 * @return the error enum
	 */
	public Errs getmEnumError() {
		return errorEnum;
	}

	/**
	 * @return the English string
	 */
	public String getmStrEnglish() {
		return englishMessage;
	}

	/**
	 * @return the French string
	 */
	public String getmStrFrench() {
		return frenchMessage;
	}
}
