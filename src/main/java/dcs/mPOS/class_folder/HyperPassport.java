/*
 * Passport entry; the empty constructor leaves all four fields null, and the other assigns each
 * argument unchanged.
 */
package dcs.mPOS.class_folder;

public class HyperPassport
{
  public Integer id;
  public String name;
  public Integer qty;
  public Boolean enabled;
  
  public HyperPassport()
  {}
  
  public HyperPassport(Integer id,String name,Integer qty,Boolean enabled)
  {
    this.id      = id;
    this.name    = name;
    this.qty     = qty;
    this.enabled = enabled;
  }
}
