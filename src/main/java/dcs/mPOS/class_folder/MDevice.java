/*
 * Device identity; the two-argument constructor leaves computerId at its default of 0.
 */
package dcs.mPOS.class_folder;

public class MDevice {

	public int deviceId;
	public String deviceName;
	public int computerId;
	
	
	public MDevice (){}
	
	public MDevice(int deviceId,String deviceName)
	{
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		
	}
	

}
