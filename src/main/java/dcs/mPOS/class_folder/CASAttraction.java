/*
 * Builds an attraction from a JSON object whose numbers arrive as strings, rethrowing any failure
 * with the JSON text.
 */
package dcs.mPOS.class_folder;

import org.json.JSONObject;

public class CASAttraction
{
  public Integer id;
  public Integer gameType;
  public String  description;
  public Integer nodeId;
  
  
  public CASAttraction(JSONObject jsObj) throws Exception
  {
	  try
	  {
		id = Integer.parseInt(jsObj.getString("id"));
		gameType = Integer.parseInt(jsObj.getString("gameType"));
		description = jsObj.getString("description");
		
		if(jsObj.has("NodeId"))
		{
			// An absent NodeId or the text "null" leaves nodeId null.
			if(jsObj.getString("NodeId").equals("null"))
				nodeId =null;
			else
				nodeId = Integer.parseInt(jsObj.getString("NodeId"));
		}
	  }
	  catch(Exception ex)
	  {
		  throw new Exception("ERROR: Could not parse JSonObject to CAS Attractions CAS. JSonObject" + jsObj.toString() + "Exception: " + ex.getMessage());
	  }
  }
  
}
