/*
 * Reads a TStream XML request into a map supplied by the caller and then validates it. It also
 * builds fixed error-response XML. parse keeps a reference to the map, and parseElements copies
 * each element's trimmed, non-empty text into it keyed by tag name. parse then rejects three
 * forbidden keys and requires a comport value from 0 to 255, which it stores in comPort and
 * removes from the map. Every failure sets lastError with ERROR_3325 and returns false, and
 * entries already parsed stay in the caller's map.
 */
package com.dsi.client.lib;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DsiParser {
	 /**
	  * Holds the very map given to parse, so getMap shows the added entries and the removed
	  * comport key; null until parse runs.
	  */
	 Map<String,String>  values;
	 private LastError lastError = new LastError();
	 private int comPort;
	 private Boolean isAdmin;

	public DsiParser(){
		 
	 }
	 
	 public boolean parse(Map<String,String>  requestFile, String dsiReq){
		 
		 values=requestFile;
		 
		 try
		 {
		     XmlPullParser parser =  android.util.Xml.newPullParser();
		     parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		     parser.setInput(new StringReader(dsiReq));
		     // Moves to the root start tag so parseElements can require it to be TStream.
		     parser.nextTag();
		     if(!parseElements(parser, requestFile)) return false;
		 }
		 catch (Exception e)
		 {
			   // Any exception while reading the XML, including IO errors from parseElements, is
			   // reported with this same message.
			   String errbuf = "Failed - No XML Document Loaded!";
			   lastError = new LastError(LastError.Errs.ERROR_3325, errbuf);
			   return false;
		 }
	 
		 // Any one of these keys in the request makes it fail, after all elements have already
		 // been copied into the map.
		 Iterator<String> it = (new HashSet<String>(Arrays.asList(
		    new String[] { 
		    			XmlConstants.XMLKEY_STRIPE_TRACK1,   
		                XmlConstants.XMLKEY_PINBLOCK,
		                XmlConstants.XMLKEY_DERVDKEY }))).iterator();
		// reject keys that are not allowed in the request
		while (it.hasNext()) {
		 String key = it.next();
		 if (requestFile.containsKey(key)) {
		   String errbuf = String.format("%s is not Allowed in XML", new Object[] { key });
		   lastError = new LastError(LastError.Errs.ERROR_3325, errbuf);
		   return false;
		 }
		} 
		 
		 	String cp;
		 	// A missing comport fails; "COM1", "-1" or "256" fail below, while "0" to "255" pass.
		 	if((cp = requestFile.get(XmlConstants.XMLKEY_COMPORT)) == null ){
		 		String msg = String.format("%s is not found in XML", new Object [] {XmlConstants.XMLKEY_COMPORT} );
		 		lastError = new LastError(LastError.Errs.ERROR_3325, msg);
		 		return false;
		 	}
		 	else{
		 		boolean cpError = false;
		 		try{
			 		comPort=Integer.parseInt(cp);
		 		}
		 		catch(java.lang.NumberFormatException e){
		 			cpError = true;
		 		}
		 		if(cpError || comPort < 0 || comPort > 255){
			 		String msg = String.format("%s is not a valid comm port", new Object [] {cp} );
			 		lastError = new LastError(LastError.Errs.ERROR_3325, msg);
			 		return false;
		 		}
		 		else{
		 			// remove the comport key from the request
		 			requestFile.remove(XmlConstants.XMLKEY_COMPORT);
		 		}
		 	}
		 return true;
	 }
	 
	/**
	 * Walks every event until the end of the document after requiring TStream as the root. An
	 * Admin or Transaction element sets isAdmin and records its tag name under the "TStream" key.
	 * Keys are bare tag names with no nesting, so a repeated tag overwrites the earlier value.
	 */
	private boolean parseElements(XmlPullParser parser, Map<String,String> requestFile) throws XmlPullParserException, IOException{
		
		try{
			parser.require(XmlPullParser.START_TAG, null, "TStream" );
		}
		catch(XmlPullParserException e){
			
			String msg = String.format("TStream Type NOT Found.");
	 		lastError = new LastError(LastError.Errs.ERROR_3325, msg);
	 		return false;
			
		}
		String name; 
		parser.getEventType();
		int childEvent;
		String text;
		while ((childEvent=parser.getEventType())!=XmlPullParser.END_DOCUMENT) 
		{
		 
		 if( childEvent == XmlPullParser.START_TAG)
		 {
		
		  name=parser.getName();
	
		  if(name.equals("TStream")){
			  
			  // Skips the root tag so its name is never stored as a value.
			  parser.next();
			  continue;

		  }
		  if(name.equals("Admin")){
				isAdmin = true;
				requestFile.put("TStream", name);
		  }else if(name.equals("Transaction")){
				isAdmin = false;
				requestFile.put("TStream", name);
		  }
			  
		  // only non-empty text content is stored
		  if(parser.next()!=XmlPullParser.TEXT || (text=parser.getText().trim()).isEmpty())
		  {
			  continue;
		  }
		  requestFile.put(name, text);
		  Log.d("PARSE", name);
		 
		 }
		 
		 parser.next();
		}
		return true;
	}

	/**
	 * Writes CmdResponse with five child elements in a fixed order, taking each text from
	 * TranResponse's getters; any serializer exception is rethrown as a RuntimeException.
	 */
	private static String buildResponseXml(TranResponse tr)
	{
	  
	  XmlSerializer serializer = Xml.newSerializer();
	  StringWriter writer = new StringWriter();
	  try {
	    
	
		
		serializer.setOutput(writer);
	    // Emits the XML declaration with UTF-8 encoding and standalone set to yes.
	    serializer.startDocument("UTF-8", Boolean.valueOf(true));
	   
	    serializer.startTag("", "CmdResponse");
	    serializer.startTag("", Constants.RESP_ORIGIN);
	    serializer.text(tr.getResponseOrigin());
	    serializer.endTag("", Constants.RESP_ORIGIN);
	    serializer.startTag("", Constants.DSIX_RET_CODE);
	    serializer.text(tr.getDsixReturnCode());
	    serializer.endTag("", Constants.DSIX_RET_CODE);
	    serializer.startTag("", Constants.CMD_STATUS);
	    serializer.text(tr.getCmdStatus());
	    serializer.endTag("", Constants.CMD_STATUS);
	    serializer.startTag("", Constants.TEXT_RESPONSE);
	    serializer.text(tr.getTextResponse());
	    serializer.endTag("", Constants.TEXT_RESPONSE);
	    serializer.startTag("", "UserTraceData");
	    serializer.text(tr.getUserTrace());
	    serializer.endTag("", "UserTraceData");
	 
	    serializer.endTag("", "CmdResponse");
	    
	    
	    serializer.endDocument();
	   
	    return writer.toString();
	  }
	  catch (Exception e)
	  {
	    throw new RuntimeException(e);
	  }
	}
	
	/**
	 * Each static helper wraps one ErrCodes value in a TranResponse and returns its response XML.
	 */
	public static String timedOutError()
	{
	  return buildResponseXml(new TranResponse(ErrCodes.TIMEOUT_ONSERVERRESPONSE));
	}
	
	public static String swipeTimeOutError()
	{
	  return buildResponseXml(new TranResponse(ErrCodes.SWIPE_TIMEOUT));
	}
	
	public static String swipeError()
	{
	  return buildResponseXml(new TranResponse(ErrCodes.BAD_SWIPE));
	}
	
	public static String readerError()
	{
	  return buildResponseXml(new TranResponse(ErrCodes.READER_NOT_CONNECTED));
	}
	
	public boolean isManual(){
	
		return false;
	}
	
	/**
	 * Returns the map given to the last parse call, or null if parse has not run.
	 */
	public Map<String, String> getMap()
	  {
		 return values;
	  }
}
