/*
 * Pay mode; the Parcel constructor reads id, name, type and mask in that order, so any writer must
 * use the same order.
 */
package dcs.mPOS.class_folder;

import android.os.Parcel;

import java.io.Serializable;

/**
 * PayMode Object.
 *
 */
public class Paymode implements Serializable {
	
	public Integer id;
	public String name;
	public Integer type;
	public String mask;
	
	/**
	 * Creates an empty instance of PayMode.
	 *
	 */
	public Paymode() {
    }
	
	public Paymode(Parcel pc)
	{
		id = pc.readInt();
		name = pc.readString();
		type = pc.readInt();
		mask = pc.readString();
	}
	
	
}
