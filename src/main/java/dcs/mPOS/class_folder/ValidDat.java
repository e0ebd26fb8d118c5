/*
 * Checks a per-device licence for this POS. validate decrypts a licence string, requires its
 * serial, name and prefix to match this device, rejects it once expired and stores it locally.
 * checkForExistingLic runs that check on the stored copy, and DemoModeConfig.ENABLED makes every
 * check return true.
 */
package dcs.mPOS.class_folder;

import android.content.Context;
import android.widget.Toast;

import dcs.mPOS.db.ValidateDevice;
import dcs.mPOS.utils.DcsEncrypt;
import dcs.mPOS.utils.DcsSacoaUtils;

import java.util.Date;

import org.json.JSONObject;

public class ValidDat{

    private ValidateDevice db;
    public String mPosName;
    public String prefix;
    DcsEncrypt enc;
    private String _key;
    private Context _mContext;
    private String _serial;
    private Long _expiration;

    public ValidDat(String mPosName, String prefix, Context mContext){

        this.mPosName = mPosName;
        this.prefix = prefix;
        this._mContext = mContext;

        this._serial = DcsSacoaUtils.getDeviceId(_mContext);
        this.db = new ValidateDevice(_mContext);
        this.enc = new DcsEncrypt(this.prefix);

        // Encrypts prefix, serial, a fixed segment and the name joined by asterisks, trimming the
        // whole string first.
        this._key = this.enc.encrypt((this.prefix+"*"+this._serial+"*LICENSE_SALT_PLACEHOLDER*"+ this.mPosName).trim(),null);

    }

    /**
     * Reports only that a key was produced, not that a licence is valid.
     */
    public boolean checkInt()
    {

        if (DemoModeConfig.ENABLED)
            return true;

        if(this._key != null)
            return true;
        else
            return false;
    }

    public boolean checkForExistingLic(){

        if (DemoModeConfig.ENABLED)
            return true;

        String k = db.getValue(this.mPosName);

        if (k == null || k.isEmpty())
            return false;
        else
            return this.validate(k);
    }

    public String getK(){

        return this._key;
    }

    /**
     * A missing JSON field or a non-numeric expiration throws and ends in false.
     */
    public boolean validate(String data){

        if (DemoModeConfig.ENABLED)
            return true;

        String enc2 = this.enc.decrypt(data, null);

        if(enc2 == null)
            return false;

        JSONObject js;
        try {

            js = new JSONObject(enc2);

            if(!js.get("serial").equals(this._serial))
                return false;

            if(!js.get("name").equals(this.mPosName))
                return false;

            if(!js.get("prefix").equals(this.prefix))
                return false;

            // Read as epoch milliseconds, since licExpired compares it with Date.getTime.
            this._expiration = Long.parseLong(js.get("expiration").toString());

            if(this.licExpired()){

                Toast.makeText(this._mContext,"LICENCE EXPIRED", Toast.LENGTH_LONG).show();

                return false;
            }

            // A licence that passes is written back, so each successful check also refreshes the
            // stored copy.
            if(this.saveNewLic(data))
                return true;

            return false;


        } catch (Exception e) {

            return false;
        }


    }

    private boolean licExpired(){

        return (this._expiration <= new Date().getTime());
    }

    public boolean saveNewLic(String lic){

        long res = 0;

        try{

            // A row result above zero counts as saved; an exception gives false.
            res = this.db.setRow(this.mPosName, lic);

            return (res > 0);

        }
        catch (Exception e){
            return false;

        }
    }
}
