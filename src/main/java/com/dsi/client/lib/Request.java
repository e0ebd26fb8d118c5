/*
 * Holds one client request parsed from XML and checks it before it is used further. createValidDoc
 * parses the request text into posRequestDoc, and checkParseRequiredFields runs after it on that
 * same document. That check reads the TStream name, transaction type and code, port, device and
 * amount fields into fields of this object, and removes some nodes from the document in place. It
 * also maps the secure device name to an enum value and a description. On a rule break it records
 * a LastError and returns false, keeping any fields already set; the getters then expose the
 * parsed values.
 */
package com.dsi.client.lib;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Request {
	/**
	 * Raw text of the SecureDevice node; it is matched exactly against the device constants during
	 * parsing.
	 */
	String secureDeviceName;
	String transDeviceId;
	String deviceDescription;
	public String clientServerPassword;
	/**
	 * Enum chosen from secureDeviceName; it stays null until parsing reaches the device match.
	 */
	XmlConstants.SECURE_DEVICE secureDevice;
	Response response = new Response();
	/**
	 * Stays 0 unless the request carries an IP port node that parses as an int.
	 */
	private int ipPortOverride;
	private int comPortNo;
	private String strIpAddressOverride;
	/**
	 * Set to true only when AcctNo is "Prompt" and the transaction type is not debit.
	 */
	private boolean promptRequired;
	private String clientId;
	private String userTraceData;
	private String lastFourCheck = "";
	/**
	 * Holds the error from the most recent failed check; checkParseRequiredFields never clears it
	 * on success.
	 */
	private LastError lastError;
	private boolean acknowledgeAmount;
	/**
	 * Stays 0 before parsing. For the prepaid stripe tran code it is -1 when no timeout node is
	 * given, otherwise the parsed value clamped to 5..9999.
	 */
	private int prepaidStripeTimeout;
	/**
	 * Document shared with XmlHelper; parsing removes nodes from it in place, so the document
	 * changes after validation.
	 */
	private Document posRequestDoc;
	
	/**
	 * Preamble, max and min length are filled only for the prepaid stripe tran code and are kept
	 * as unchecked text.
	 */
	String strPreamble ="";
	String strMaxLen = "";
	String strMinLen = "";
	/**
	 * Starts empty and keeps its old value when the node is absent or empty, so later equals calls
	 * on it never see null from parsing.
	 */
	private String tranCode = "";
	private String strCashBackAmount = "";
	private String strGratuityAmount= "";
	private String strPurchaseAmount= "";
	private String tranType = "";

	/**
	 * Empty until parsing sets it; isAdmin compares against it.
	 */
	private String tStreamName = "";
	
	public Document getPosRequestDoc()
	{
		return posRequestDoc;
	}
	public void setPosRequestDoc(Document posRequestDoc)
	{
		this.posRequestDoc = posRequestDoc;
	}
	public String getLastFourCheck() {
		return lastFourCheck;
	}
	public void setLastFourCheck(String lastFourCheck) {
		this.lastFourCheck = lastFourCheck;
	}
	public String getStrMinLen() {
		return strMinLen;
	}
	public String getStrMaxLen() {
		return strMaxLen;
	}
	public String getStrPreamble() {
		return strPreamble;
	}
	public int getComPortNo() {
		return comPortNo;
	}
	public void setComPortNo(int comPortNo) {
		this.comPortNo = comPortNo;
	}
	public String getTranCode() {
		return tranCode;
	}
	public void setTranCode(String tranCode) {
		this.tranCode = tranCode;
	}
	/**
	 * Returns the same field as getLastFourCheck.
	 */
	public String getStrLastFourCheck() {
		return lastFourCheck;
	}
	public String getStrPurchaseAmount() {
		return strPurchaseAmount;
	}
	public String getStrGratuityAmount() {
		return strGratuityAmount;
	}
	public String getStrCashBackAmount() {
		return strCashBackAmount;
	}
	final int getPrepaidStripeTimeout()
	{
		return prepaidStripeTimeout;
	}
	final LastError getLastError()
	{
		return lastError;
	}
	/**
	 * Returns true when tranCode equals any of the thirteen by-record tran codes. Each
	 * null-guarded test would also match a null tranCode against a null constant, so no test
	 * throws.
	 */
	public boolean isByRec()
	{
		return ((XmlConstants.XMLVAL_VOIDSALEBYREC == null ? tranCode == null : XmlConstants.XMLVAL_VOIDSALEBYREC.equals(tranCode) )||
				(XmlConstants.XMLVAL_VOIDRETURNBYREC == null ? tranCode == null : XmlConstants.XMLVAL_VOIDRETURNBYREC.equals(tranCode))||
				(XmlConstants.XMLVAL_ADJUSTBYREC == null ? tranCode == null : XmlConstants.XMLVAL_ADJUSTBYREC.equals(tranCode))   ||
				(XmlConstants.XMLVAL_SALEBYREC == null ? tranCode == null : XmlConstants.XMLVAL_SALEBYREC.equals(tranCode))    ||
				(XmlConstants.XMLVAL_RETURNBYREC == null ? tranCode == null : XmlConstants.XMLVAL_RETURNBYREC.equals(tranCode)) ||
				(XmlConstants.XMLVAL_FSASALEBYREC == null ? tranCode == null : XmlConstants.XMLVAL_FSASALEBYREC.equals(tranCode))  ||
				(XmlConstants.XMLVAL_PREAUTHBYREC == null ? tranCode == null : XmlConstants.XMLVAL_PREAUTHBYREC.equals(tranCode)  ) ||
				(XmlConstants.XMLVAL_PREAUTHCAPTUREBYREC == null ? tranCode == null : XmlConstants.XMLVAL_PREAUTHCAPTUREBYREC.equals(tranCode)  ) ||
				(XmlConstants.XMLVAL_CARDLOOKUPBYREC == null ? tranCode == null : XmlConstants.XMLVAL_CARDLOOKUPBYREC.equals(tranCode)  ) ||
				(XmlConstants.XMLVAL_REVERSEFSASALEBYREC == null ? tranCode == null : XmlConstants.XMLVAL_REVERSEFSASALEBYREC.equals(tranCode)  ) ||
				(XmlConstants.XMLVAL_AUTHONLYBYREC == null ? tranCode == null : XmlConstants.XMLVAL_AUTHONLYBYREC.equals(tranCode)  ) ||
				 (XmlConstants.XMLVAL_ZEROAUTHBYREC == null ? tranCode == null : XmlConstants.XMLVAL_ZEROAUTHBYREC.equals(tranCode)  ) ||
				  (XmlConstants.XMLVAL_BALANCEBYREC == null ? tranCode == null : XmlConstants.XMLVAL_BALANCEBYREC.equals(tranCode)  ) );
	}
	/**
	 * Must run after posRequestDoc is set. Checks run in a fixed order and the first failing one
	 * records its error and returns, so later fields are left at their previous values.
	 */
	public boolean checkParseRequiredFields()
	{
		// The helper reads TStream, type, code and port; later steps call the static XmlHelper
		// methods directly on posRequestDoc.
		XmlHelper helper = new XmlHelper(posRequestDoc);
		
		tStreamName = helper.getTStreamName();
		if (tStreamName==null)
		{
			lastError = new LastError(LastError.Errs.ERROR_3330, "No TStream Found");
			return false;	
		}
		String v;
		// An absent or empty type or code keeps the field's prior value, which starts as an empty
		// string.
		if ((v = helper.getNamedNodeText(XmlConstants.XMLKEY_TRANTYPE)) != null && !v.isEmpty())
			tranType = v;
		
		if ((v = helper.getNamedNodeText(XmlConstants.XMLKEY_TRANCODE)) != null && !v.isEmpty())
			tranCode = v;
		
		// The port node must be present even if its text is not numeric.
		String comPort = helper.getNamedNodeText(XmlConstants.XMLKEY_COMPORT);
		if (comPort==null)
		{
			lastError = new LastError(LastError.Errs.ERROR_3330, "No Comport Found");
			return false;
			
		}
		
		try
		{
			comPortNo = Integer.parseInt(comPort);
		}
		catch (NumberFormatException ne)
		{
			lastError = new LastError(LastError.Errs.ERROR_3330, "Invalid comm port: "+ comPort);
		}

		// Accepts ports 0 through 255; for example "300" parses to 300 and fails here.
		if (comPortNo < 0 || comPortNo > 255)
		{
			lastError = new LastError(LastError.Errs.ERROR_3330, "Invalid comm port: "+ comPort);
			return false;
		}
		// Port and client id are removed from the shared document once read, so they are no longer
		// in it afterward.
		XmlHelper.removeNode(posRequestDoc,XmlConstants.XMLKEY_COMPORT);
		XmlHelper.removeNode(posRequestDoc,XmlConstants.XMLKEY_CLIENTID);
		
		String val;
		if ((val = XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_TRANDEVICEID))!= null)
		{
			transDeviceId = val;
		}
		
		// Handle Track1, Track2. Exp Date and Pin block
		
		if (XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_STRIPE_TRACK1)!= null)
		{
			// Presence alone, as a non-null node text, rejects the request for any of these five
			// card data nodes, whatever the text holds.
			lastError = new LastError(LastError.Errs.ERROR_3330, "Sending Track 1 Data");
			return false;
		}
		if (XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_STRIPE)!= null)
		{
			lastError = new LastError(LastError.Errs.ERROR_3330, "Track 2 Not Allowed");
			return false;
		}
		if (XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_EXPDATE)!= null)
		{
			lastError = new LastError(LastError.Errs.ERROR_3330, "Expiration Date Not Allowed");
			return false;
		}
		if (XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_PINBLOCK)!= null)
		{
			lastError = new LastError(LastError.Errs.ERROR_3330, "PIN block Not Allowed");
			return false;
		}
		if (XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_DERVDKEY)!= null)
		{
			lastError = new LastError(LastError.Errs.ERROR_3330, "Derived Key Not Allowed");
			return false;
		}

		
		// SecureDevice is required for every TStream, admin included; the later device match
		// relies on it being non-null.
		if ((val = XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_SECUREDEVICE))==null)
		{
			lastError = new LastError(LastError.Errs.ERROR_3330, "SecureDevice must be Present.");
			return false;
		}
		secureDeviceName = val;
		
		
		if ((val = XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_LASTFOURCHECK))!=null)
		{
			lastFourCheck = val;
		}
		
		// The address override is stored as text without checks, while the port override only has
		// to parse as an int, with no range check.
		if ((val = XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_IPADDRESS))!=null)
		{
			strIpAddressOverride = val;
		}
		if ((val = XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_IPPORT))!=null)
		{
			try
			{
				ipPortOverride = Integer.parseInt(val);
			}
			catch (NumberFormatException ne)
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "Invalid IP port: "+ val);
				return false;
			}
		}
		// Only non-admin TStreams need an AcctNo and a tran code; admin requests skip straight to
		// the device match.
		if (!tStreamName.equals(XmlConstants.XMLTSTREAM_ADMIN))
		{
			// AcctNo
			if ((val = XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_ACCTNO))==null)
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "AcctNo Tag Must Be Supplied.");
				return false;
			}
			// AcctNo must be exactly "Prompt" or "SecureDevice", case-sensitive. "Prompt" with a
			// debit type is refused because it means manual entry.
			if (val.equals("Prompt"))
			{
				if (tranType.equals(XmlConstants.XMLVAL_DEBITTYPE))
				{
					lastError = new LastError(LastError.Errs.ERROR_3330, "Debit Cannot be Manual.");
					return false;					
				}
				else
				{
					promptRequired = true;
				}
			}
			else if (!val.equals("SecureDevice"))
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "Invalid Field AcctNo.");
				return false;
			}
			// AcctNo is removed from the document only after it has passed validation.
			XmlHelper.removeNode(posRequestDoc, XmlConstants.XMLKEY_ACCTNO);
			// An empty tran code is allowed only for the card lookup type; that type then passes
			// the equals check below against an empty string.
			if ((tranCode == null || tranCode.isEmpty()) && !tranType.equals(XmlConstants.XMLVAL_CARDLOOKUPTYPE))
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "TranCode must be supplied.");
				return false;
			}
		
			if (tranCode.equals(XmlConstants.XMLVAL_EMVGETPREPAIDSTRIPE))
			{
				// The prepaid stripe code needs both MinLen and MaxLen nodes; the preamble is
				// optional and defaults to empty.
				if ((val = XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_MINLEN))==null)
				{
					lastError = new LastError(LastError.Errs.ERROR_3330, "MinLen Tag Must Be Supplied.");
					return false;					
				}
				strMinLen = val;
				if ((val = XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_MAXLEN))==null)
				{
					lastError = new LastError(LastError.Errs.ERROR_3330, "MaxLen Tag Must Be Supplied.");
					return false;					
				}
				strMaxLen = val;
				
				val = XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_PREAMBLE);
				strPreamble = (val == null ? "" : val);
				
				// -1 marks that no timeout node was supplied.
				prepaidStripeTimeout = -1;
				
				val = XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_GETPREPAIDSTRIPETIMEROUT);
			    
				if (XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_GETPREPAIDSTRIPETIMEROUT)!=null)
				{
					try
					{
						prepaidStripeTimeout = Integer.parseInt(val);
					}
					catch (NumberFormatException ne)
					{
						lastError = new LastError(LastError.Errs.ERROR_3330, "Invalid timeout: "+ val);
						return false;
					}
					// Clamps the timeout; for example 2 becomes 5, 12000 becomes 9999, and 30
					// stays 30.
					if (prepaidStripeTimeout < 5)
						prepaidStripeTimeout = 5;
					if (prepaidStripeTimeout > 9999)
						prepaidStripeTimeout = 9999;
				}
				
			}
			
		}
		// Matches the device name exactly and case-sensitively to pick the enum and description.
		// Many reader entries first refuse debit and EBT types with a PIN error, and any name that
		// matches no entry fails.
		if (secureDeviceName.equals(XmlConstants.XMLVAL_SECUREDEVICE_PDC))
		{
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_PDC;
			deviceDescription = "Datacap PDC";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_PDC2.equals(secureDeviceName))
		{
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_PDC_WITHBLOWFISH;
			deviceDescription = "Datacap PDC2";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_UNIMAGII.equals(secureDeviceName))
		{
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_UNIMAGIIDSI;
			deviceDescription = "UniMag II";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_ONTRAN.equals(secureDeviceName))
		{
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_ONTRAN;
			deviceDescription = "MSR or Pad on Tran";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_VX810XPI.equals(secureDeviceName))
		{
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_VX810XPI;
			deviceDescription = "Verifone VX810 with XPI";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_UIC795.equals(secureDeviceName))
		{
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_UIC795;
			deviceDescription = "UIC 795";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_IPADHID.equals(secureDeviceName))
		{
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_MTIPADHID;
			deviceDescription = "SyviVia IPAD";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_EQNX_L5300.equals(secureDeviceName))
		{
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_EQUINOX_L5300;
			deviceDescription = "Equinox L5300";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_NONE.equals(secureDeviceName))
		{
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_NONE;
			deviceDescription = "None with None.";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_VERIFONE_MX915.equals(secureDeviceName))
		{
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_VERIFONE_MX915;
			deviceDescription = "Verifone MX915";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_VIVO4500M.equals(secureDeviceName))
		{
			// Debit and EBT types are refused on this device with the PIN error before the enum is
			// set.
			if (XmlConstants.XMLVAL_DEBITTYPE.equals(tranType) || XmlConstants.XMLVAL_EBTTYPE.equals(tranType))
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "PIN Not Supported on This Device.");
				return false;
			}
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_VIVO4500M;
			deviceDescription = "ViVoPay 4500m";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_MT_SURESWIPEVCOM.equals(secureDeviceName))
		{
			if (XmlConstants.XMLVAL_DEBITTYPE.equals(tranType) || XmlConstants.XMLVAL_EBTTYPE.equals(tranType))
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "PIN Not Supported on This Device.");
				return false;
			}
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_MTSURESWIPEVCOM;
			deviceDescription = "SyviVia SureSwipe";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_MT_MINIMSRVCOM == null ? secureDeviceName == null : XmlConstants.XMLVAL_SECUREDEVICE_MT_MINIMSRVCOM.equals(secureDeviceName))
		{
			if ((XmlConstants.XMLVAL_DEBITTYPE == null ? tranType == null : XmlConstants.XMLVAL_DEBITTYPE.equals(tranType))
					|| (XmlConstants.XMLVAL_EBTTYPE == null ? tranType == null : XmlConstants.XMLVAL_EBTTYPE.equals(tranType))) {
				lastError = new LastError(LastError.Errs.ERROR_3330, "PIN Not Supported on This Device.");
				return false;
			}
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_MTMINIMSRVCOM;
			deviceDescription = "SyviVia MiniMsr";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_MT_MINIMSR == null ? secureDeviceName == null : XmlConstants.XMLVAL_SECUREDEVICE_MT_MINIMSR.equals(secureDeviceName)) 
		{
			if ((XmlConstants.XMLVAL_DEBITTYPE == null ? tranType == null : XmlConstants.XMLVAL_DEBITTYPE.equals(tranType))
					|| (XmlConstants.XMLVAL_EBTTYPE == null ? tranType == null : XmlConstants.XMLVAL_EBTTYPE.equals(tranType)))
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "PIN Not Supported on This Device.");
				return false;
			}
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_MTMINIMSR;
			deviceDescription = "SyviVia MiniMsr";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_MT_SURESWIPEHID.equals(secureDeviceName))
		{
			if (XmlConstants.XMLVAL_DEBITTYPE.equals(tranType) || XmlConstants.XMLVAL_EBTTYPE.equals(tranType))
			{
				// This branch reports ERROR_3326, while the other PIN refusals report ERROR_3330.
				lastError = new LastError(LastError.Errs.ERROR_3326, "PIN Not Supported on This Device.");
				return false;
			}
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_MTSURESWIPEHID;
			deviceDescription = "SyviVia SureSwipe";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_MT_SURESWIPEHID.equals(secureDeviceName))
		{
			if (XmlConstants.XMLVAL_DEBITTYPE.equals(tranType) || XmlConstants.XMLVAL_EBTTYPE.equals(tranType))
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "PIN Not Supported on This Device.");
				return false;
			}
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_MTSURESWIPEHID;
			deviceDescription = "SyviVia SureSwipe";
		}
		
		else if (XmlConstants.XMLVAL_SECUREDEVICE_MT_MINIMSRHID.equals(secureDeviceName))
		{
			if (XmlConstants.XMLVAL_DEBITTYPE.equals(tranType) || XmlConstants.XMLVAL_EBTTYPE.equals(tranType))
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "PIN Not Supported on This Device.");
				return false;
			}
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_MTMINIMSRHID;
			deviceDescription = "SyviVia MiniMsr";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_IDT_NOENCR_SECUREMAGHID.equals(secureDeviceName))
		{
			if (XmlConstants.XMLVAL_DEBITTYPE.equals(tranType) || XmlConstants.XMLVAL_EBTTYPE.equals(tranType))
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "PIN Not Supported on This Device.");
				return false;
			}
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_IDT_NONE_SECMAGHID;
			deviceDescription = "IDTech Msr";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_IDT_DCAP_SECUREMAGHID.equals(secureDeviceName))
		{
			if (XmlConstants.XMLVAL_DEBITTYPE.equals(tranType) || XmlConstants.XMLVAL_EBTTYPE.equals(tranType))
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "PIN Not Supported on This Device.");
				return false;
			}
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_IDT_DCAP_SECMAGHID;
			deviceDescription = "IDTech SecureMag";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_IDT_DCAP_SECUREMAGSER.equals(secureDeviceName))
		{
			if (XmlConstants.XMLVAL_DEBITTYPE.equals(tranType) || XmlConstants.XMLVAL_EBTTYPE.equals(tranType))
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "PIN Not Supported on This Device.");
				return false;
			}
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_IDT_DCAP_SECUREMAGSER;
			deviceDescription = "IDTech SecureMag";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_J2_650MSRVCOM.equals(secureDeviceName))
		{
			if (XmlConstants.XMLVAL_DEBITTYPE.equals(tranType) || XmlConstants.XMLVAL_EBTTYPE.equals(tranType))
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "PIN Not Supported on This Device.");
				return false;
			}
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_J2_650VCOM;
			deviceDescription = "J2650 Msr with Virtual Port Driver.";
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_MT_UDYNAMO_AUDIO.equals(secureDeviceName))
		{
			if (XmlConstants.XMLVAL_DEBITTYPE.equals(tranType) || XmlConstants.XMLVAL_EBTTYPE.equals(tranType))
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "PIN Not Supported on This Device.");
				return false;
			}
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_MT_UDYNAMO_AUDIO;
			// The description here is the constant's own text rather than a separate label.
			deviceDescription = XmlConstants.XMLVAL_SECUREDEVICE_MT_UDYNAMO_AUDIO;
		}
		else if (XmlConstants.XMLVAL_SECUREDEVICE_FEC_MSRHID.equals(secureDeviceName))
		{
			if (XmlConstants.XMLVAL_DEBITTYPE.equals(tranType) || XmlConstants.XMLVAL_EBTTYPE.equals(tranType))
			{
				lastError = new LastError(LastError.Errs.ERROR_3330, "PIN Not Supported on This Device.");
				return false;
			}
			secureDevice = XmlConstants.SECURE_DEVICE.SECUREDEVICE_FECMSRHID;
			deviceDescription = "FEC Msr with HID Enabled.";
		}
		

		else
		{
			// Any device name not matched above ends validation here.
			lastError = new LastError(LastError.Errs.ERROR_3330, "SecureDevice not valid.");
			return false;
		}
		// SecureDevice is removed from the document only after a name has matched.
		XmlHelper.removeNode(posRequestDoc, XmlConstants.XMLKEY_SECUREDEVICE);
		
		
		// A purchase amount is required for credit, debit, EBT and prepaid types; any other type,
		// including an empty one, skips this check.
		List<String> amtList = Arrays.asList
				(XmlConstants.XMLVAL_CREDITTYPE,
				XmlConstants.XMLVAL_DEBITTYPE,
				XmlConstants.XMLVAL_EBTTYPE,
				XmlConstants.XMLVAL_PREPAIDTYPE);
		Set<String> amtSet = new HashSet<>(amtList);
		if( amtSet.contains(tranType ) )
		{

			// The amount is stored as text and is not checked as a number.
			if ((val = XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_PURCHASEAMT))==null)
			{
				lastError = new LastError(LastError.Errs.ERROR_3326, "Ïnvalid purchase amount");
				return false;
			}
			else
				strPurchaseAmount = val;
		}
		// Cashback and gratuity are optional and keep their empty default when absent.
		if ((val = XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_CASHBKAMT))!=null)
		{
			strCashBackAmount = val;
		}
		if ((val = XmlHelper.getNamedNodeText(posRequestDoc, XmlConstants.XMLKEY_GRATAMT))!=null)
		{
			strGratuityAmount = val;
		}
		// Reaching here means every check passed; lastError still holds whatever it held before.
		return true;
		
	}
	public XmlConstants.SECURE_DEVICE getSecureDevice() {
		return secureDevice;
	}
	public void setSecureDevice(XmlConstants.SECURE_DEVICE secureDevice) {
		this.secureDevice = secureDevice;
	}
	public boolean isPromptRequired() {
		return promptRequired;
	}
	public void setPromptRequired(boolean promptRequired) {
		this.promptRequired = promptRequired;
	}
	public boolean isAdmin()
	{
		// Is false before parsing, since tStreamName starts empty.
		return this.tStreamName.equals(XmlConstants.XMLTSTREAM_ADMIN);
	}
	public String getTranType() {
		return tranType;
	}
	public void setTranType(String strTranType) {
		this.tranType = strTranType;
	}
	public boolean isAcknowledgeAmount() {
		return acknowledgeAmount;
	}
	public void setAcknowledgeAmount(boolean acknowledgeAmount) {
		this.acknowledgeAmount = acknowledgeAmount;
	}
	protected String getStrIpAddressOverride() {
		return strIpAddressOverride;
	}
	protected void setStrIpAddressOverride(String strIpAddressOverride) {
		this.strIpAddressOverride = strIpAddressOverride;
	}
	public int getIpPortOverride() {
		return ipPortOverride;
	}
	public void setIpPortOverride(int ipPortOverride) {
		this.ipPortOverride = ipPortOverride;
	}
	final String getUserTraceData() {
		return userTraceData;
	}
	final void setUserTraceData(String userTraceData) {
		this.userTraceData = userTraceData;
	}
	/**
	 * Parses xmlStr and stores the result in posRequestDoc, replacing any earlier document. On any
	 * parse error it logs and returns null, and posRequestDoc becomes null too, so a null result
	 * leaves no document to validate.
	 */
	public Document createValidDoc(String xmlStr)
	{
		Document rv = null;
		SAXBuilder builder = new SAXBuilder();
		// Never resolve external entities from the incoming request
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// An empty reader makes every external entity expand to nothing, so parsing reads
				// no file or URL named in the request.
				return new InputSource(new StringReader(""));
			}
		});
        // getBytes() encodes with the platform default charset before the parser reads the bytes.
        ByteArrayInputStream is = new ByteArrayInputStream(xmlStr.getBytes());
		
		try
		{
			rv = builder.build(is);
		}
		catch (Throwable t)
		{
			// Catching Throwable means any failure, runtime errors included, is only logged with
			// the "Request" tag and never propagates.
			Log.e("Request", t.getMessage(), t);
		}
		posRequestDoc = rv;
		return rv;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getClientId() {
		return clientId;
	}

	final String getTStreamName()
	{
		return tStreamName;
	}
}
