package dcs.mPOS.class_folder;

import java.io.Serializable;

/**
 * Printer Object.
 */ 
public class DcsPrinter implements Serializable{
  
  /**
   * A fixed serial version keeps stored printers readable after compatible class changes.
   */
  private static final long serialVersionUID = 1L;
  
  public String name;
  public int type;
  public String ip;
  public int port;
  /**
   * A Boolean rather than boolean, so it is null after the empty constructor.
   */
  public Boolean isKitchen;
  
  /**
   * Empty Printer constructor
   *
   */
  public DcsPrinter(){
    
  }
  
  
  /**
   * Printer constructor
   * @param pName    Printer Name
   * @param pType    Printer Type
   * @param pIp      Printer IP address
   * @param pPort    Printer Port
   * @param pIsKitchen Printer Is Kitchen Printer
   * 
   */
  public DcsPrinter(String pName, int pType, String pIp, int pPort,Boolean pIsKitchen)
  {
    name = pName;
    type = pType;
    ip = pIp;
    port = pPort;
    isKitchen = pIsKitchen;
    
  } 

  
}//End of DCSPrinter
