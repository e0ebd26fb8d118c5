/*
 * Builds the XML response document: a CmdResponse block with origin, six-digit return code,
 * status, text and an optional IP address and user trace, followed by an optional raw XML block.
 * The fields start as a generic client error. SetReturnCodeAndText fills code and text from a
 * LastError or an error enum, choosing a stock text through an ordinal-indexed table when none is
 * given. setSuccessfulRStream switches the fields to a success response, and getXML serializes
 * whatever the fields hold at that moment.
 */
package com.dsi.client.lib;

import android.util.Log;

public class RStream 
{

    /**
     * Defaults describe a client error with code 999999; SetReturnCodeAndText changes only code
     * and text, so status stays Error.
     */
    String status = "Error";
    String origin = "Client";
    String returnCode = "999999";
    String text = "Unknown Error";
    /**
     * Appended verbatim after CmdResponse and never escaped, so it must itself be well-formed XML.
     */
    String additionalXml = "";
    String ipAddress = "";
    String userTrace;
	
    /**
     * Builds, once, an array indexed by LastError.Errs ordinal whose values are the case numbers
     * SetReturnCodeAndText switches on; constants not listed keep 0 and fall to the default case.
     */
    private static int[] buildErrorCodeMap()
    {
        // Later calls return the cached array; until the first build is stored, each call builds
        // its own identical copy.
        if (errorCodeMap != null)
        	return errorCodeMap;
        
        // Sized by the enum's constant count, so every ordinal is a valid index.
        int[] map = new int[LastError.Errs.values().length];
        
        // Each store sits in its own try, so a constant that cannot be resolved at run time raises
        // NoSuchFieldError and skips only its own entry.
        try 
        {
            // BAD_SERVERMSG maps to 22, the highest stock-text case; the values do not follow the
            // enum's order.
            map[LastError.Errs.BAD_SERVERMSG.ordinal()] = 22;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        try 
        {
            map[LastError.Errs.COINIT_ERROR.ordinal()] = 21;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            // CONNECTS_ALLFAILED gets 20, a stock-text case, while CONNECT_SERVERFAILED below gets
            // 3, which has no case, so a failed server connect needs caller text.
            map[LastError.Errs.CONNECTS_ALLFAILED.ordinal()] = 20;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.CONNECT_SERVERFAILED.ordinal()] = 3;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.CRYPTO_FAILED.ordinal()] = 13;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.DNS_FAILED.ordinal()] = 15;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.DNS_THREADFAILED.ordinal()] = 17;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ENCRYPTION_SESSIONFAILED.ordinal()] = 29;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            // ERROR_3325 through ERROR_3331 take values 30 to 36, none of which has a case, so
            // these errors need caller text.
            map[LastError.Errs.ERROR_3325.ordinal()] = 30;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3326.ordinal()] = 31;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3327.ordinal()] = 32;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3328.ordinal()] = 33;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3329.ordinal()] = 34;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            // ERROR_3330 maps to 35; MtDynamagHid constructs each of its ERROR_3330 errors with a
            // message.
            map[LastError.Errs.ERROR_3330.ordinal()] = 35;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3331.ordinal()] = 36;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3342_CANCEL.ordinal()] = 37;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3355_PDC.ordinal()] = 39;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3356_VX810.ordinal()] = 40;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3357_VIVO4500M.ordinal()] = 41;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3358_MTVCOM.ordinal()] = 42;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3359_MAGTEKHID.ordinal()] = 43;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3360_IDTECHHID.ordinal()] = 44;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3361_MAGTEKIPAD.ordinal()] = 45;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3362_J2650.ordinal()] = 46;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3363_FECHID.ordinal()] = 47;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            // ERROR_3364_UIC795 maps to 48, the one value whose case keeps the existing text
            // instead of throwing.
            map[LastError.Errs.ERROR_3364_UIC795.ordinal()] = 48;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3390_USBHID.ordinal()] = 49;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.ERROR_3391_VERIFONEMX.ordinal()] = 50;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            // This value, 38, falls between ERROR_3342_CANCEL's 37 and ERROR_3355_PDC's 39,
            // although its store comes later.
            map[LastError.Errs.ERROR_TIMEOUT_ONHOSTRESPONSE.ordinal()] = 38;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            // ERROR_UNKNOWN gets 27, which has no case and so throws IllegalStateException when
            // passed without text.
            map[LastError.Errs.ERROR_UNKNOWN.ordinal()] = 27;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.EVENT_THREADFAILED.ordinal()] = 16;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.EVENT_THREADSTARTED.ordinal()] = 14;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            // IN_PROCESS gets 4, the lowest value with a stock text.
            map[LastError.Errs.IN_PROCESS.ordinal()] = 4;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            // NO__ERROR gets 2 and SOCKET_NO_ERROR gets 1; neither has a case, so empty text
            // throws for them too.
            map[LastError.Errs.NO__ERROR.ordinal()] = 2;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.PP_MERCHANTID_NOMATCH.ordinal()] = 24;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.PP_NOTCANADIAN_TRACK2.ordinal()] = 25;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.PROCESSING_THREADFAILED.ordinal()] = 28;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.READER_NOT_CONNECTED.ordinal()] = 26;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.SC550_ERROR.ordinal()] = 23;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.SOCKET_ALREADYOPEN.ordinal()] = 6;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.SOCKET_CONNECTCANCELLED.ordinal()] = 12;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.SOCKET_CONNECTFAILED.ordinal()] = 8;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.SOCKET_CONNECTIONLOST.ordinal()] = 9;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.SOCKET_CREATEFAILED.ordinal()] = 7;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.SOCKET_ERRORSENDING.ordinal()] = 5;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.SOCKET_NOBLOCKFAILED.ordinal()] = 18;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.SOCKET_NO_ERROR.ordinal()] = 1;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.TCPIP_FAILED.ordinal()] = 10;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.TIMEOUT_ONSERVERRESPONSE.ordinal()] = 11;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        try 
        {
            map[LastError.Errs.XML_PARSEERROR.ordinal()] = 19;
        } 
        catch (NoSuchFieldError ignored) 
        {
        }
        
        // Stored only after every entry is set, so a cached array is always complete.
        errorCodeMap = map;
        return map;
    }

	
    /**
     * Null until the first buildErrorCodeMap call fills it.
     */
    private static int[] errorCodeMap;

    public RStream(String UserTrace)
	{
		// A null trace becomes empty, so getXML can call isEmpty on it.
		if(UserTrace == null)
			userTrace = "";
		else
			userTrace = UserTrace;
	}

	public void SetReturnCodeAndText(LastError.Errs e, String s)
	{
		// Zero-pads the error number to six digits: 3330 becomes "003330", the same width as the
		// default "999999".
		returnCode = String.format("%06d", e.getErrNo());
		
		// A non-empty caller text always wins; the lookup runs only for null or empty text.
		if ((s == null) || (s.isEmpty()))
		{
      // Only codes 4 to 22 set a stock text, and code 48 keeps the current text. Every other code,
      // including an unmapped 0, throws IllegalStateException, so callers must pass a text for
      // those errors.
      switch (buildErrorCodeMap()[e.ordinal()])
      {
      case 4: 
        text = "In Process!";
        break;
      case 5: 
        text = "Socket Error sending request";
        break;
      case 6: 
        text = "Socket already open or in use.";
        break;
      case 7: 
        text = "Socket Creation failed";
        break;
      case 8: 
        text = "Socket Connection failed.";
        break;
      case 9: 
        text = "Socket Connection Lost.";
        break;
      case 10: 
        text = "TCP/IP Failed to Initialize!";
        break;
      case 11: 
        text = "Timeout Waiting for Server Response!";
        break;
      case 12: 
        text = "Connection Cancelled.";
        break;
      case 13: 
        text = "128 bit CryptoAPI Failed. Requires IE5(or higher) with High Encryption Pack";
        break;
      case 14: 
        text = "Threaded Auth Started Expect Response Event.";
        break;
      case 15: 
        text = "Get Host Address Failed!";
        break;
      case 16: 
        text = "Failed To Start Event Thread!";
        break;
      case 17: 
        text = "Failed To Start DNS Lookup Thread!";
        break;
      case 18: 
        text = "Setting Socket to Non-Blocking failed.";
        break;
      case 19: 
        text = "XML Parse Error";
        break;
      case 20: 
        text = "No Connection to any Server!";
        break;
      case 21: 
        text = "CoInitialize failed on Worker Thread!";
        break;
      case 22: 
        text = "Bad Message Packet From NETePay!";
        break;
      case 48: 
        break;
      default: 
        throw new IllegalStateException("unknown error");
      }
		}
		else
		{
			text = s;
		}
	}
	
	/**
	 * Emits elements in a fixed order with CRLF line ends; only text and user trace pass through
	 * escapeXml, while origin, return code, status and IP address go in raw.
	 */
	public String getXML()
	{
		String CRLF = "\r\n";
		StringBuilder xmlResponse = new StringBuilder();
		
		xmlResponse.append("<?xml version=\"1.0\"?>");
		xmlResponse.append(CRLF);
		xmlResponse.append("<RStream>");
		xmlResponse.append(CRLF);
		xmlResponse.append("\t<CmdResponse>");
		xmlResponse.append(CRLF);
		
		xmlResponse.append("\t\t<ResponseOrigin>");
		xmlResponse.append(origin);
		xmlResponse.append("</ResponseOrigin>");
		xmlResponse.append(CRLF);
		
		xmlResponse.append("\t\t<DSIXReturnCode>");
		xmlResponse.append(returnCode);
		xmlResponse.append("</DSIXReturnCode>");
		xmlResponse.append(CRLF);

		xmlResponse.append("\t\t<CmdStatus>");
		xmlResponse.append(status);
		xmlResponse.append("</CmdStatus>");
		
		xmlResponse.append(CRLF);
		xmlResponse.append("\t\t<TextResponse>");
		// escapeXml returns null for null text, and StringBuilder then appends the four letters
		// null.
		xmlResponse.append(escapeXml(text));
		xmlResponse.append("</TextResponse>");
		
		xmlResponse.append(CRLF);
		
		// The IpAddress and UserTraceData elements are left out entirely when their values are
		// empty.
		if(!ipAddress.isEmpty())
		{
			xmlResponse.append("\t\t<IpAddress>");
			xmlResponse.append(ipAddress);
			xmlResponse.append("</IpAddress>");
			xmlResponse.append(CRLF);
		}

		if(!userTrace.isEmpty())
		{
			xmlResponse.append("\t\t<UserTraceData>");
			xmlResponse.append(escapeXml(userTrace));
			xmlResponse.append("</UserTraceData>");
			xmlResponse.append(CRLF);
		}
		
		xmlResponse.append("\t</CmdResponse>");
		xmlResponse.append(CRLF);
		
		if(!additionalXml.isEmpty())
			xmlResponse.append(additionalXml);

		xmlResponse.append("</RStream>");
		xmlResponse.append(CRLF);

		return xmlResponse.toString();
	}
	
	/**
	 * Falls back to a default-constructed LastError when given null, then delegates with its enum
	 * and English text; an empty English text takes the stock-text path.
	 */
	public void SetReturnCodeAndText(LastError le)
	{
		if(le == null)
		{
			Log.e("RS", "null last error");
			le = new LastError();
		}
			
		
		SetReturnCodeAndText(le.getmEnumError(), le.getmStrEnglish());
	}
	
	/**
	 * Only this method changes status and origin; it sets code 000000 and clears the IP address,
	 * and AdditionalXMLBlock must not be null because getXML calls isEmpty on it.
	 */
	public void setSuccessfulRStream(String text, String AdditionalXMLBlock)
	{
		status = "Success";
		origin = "Client";
		returnCode = "000000";
		this.text = text;
		ipAddress = "";
		additionalXml = AdditionalXMLBlock;
	}

	/**
	 * Replaces & first so the entities added by the later replacements are not escaped twice: "<"
	 * becomes "&lt;", not "&amp;lt;". Single quotes are left as they are, which element text
	 * allows.
	 */
	private static String escapeXml(String s)
	{
		if(s == null)
			return s;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
