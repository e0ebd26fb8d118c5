package dcs.mPOS.class_folder;

import java.io.Serializable;

/**
 * Function Object.
 *
 */ 
public class Function implements Serializable {
  
  
  public int id;
  public String name;
  public String thumbImg;
  public Integer securityActionId;
  public String sourceRange;
  public String destinationRange;
  public Boolean overrideRequired;
  
  
  /** Empty Function constructor
   */
  public Function(){
    
    
    
  }
  
  
  
  /**
   * Function constructor
   *
   * @param pName       function Name
   * @param pThumbImg   thumb Image 
   * @param pID         function ID
   */
  public Function(String pName, String pThumbImg, int pID){ 
    
    
    // Only name, image and id are set. securityActionId, both ranges and overrideRequired stay
    // null.
    name = pName;
    thumbImg = pThumbImg;
    id = pID; 
    
  }
  
}//Class
