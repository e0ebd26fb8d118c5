/*
 * Shows help as a list dialog built from a semicolon-separated string of steps. The constructor
 * splits the string and falls back to a single placeholder step when it is empty or cannot be
 * split. ShowHelp must be called afterwards to apply the configured language and display the
 * steps.
 */
package dcs.mPOS.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import dcs.mPOS.R;
import dcs.mPOS.class_folder.PosConfig;

public class HelpMenu extends Activity {
	private MLog mLog;

	
	private Context mcontext;
	private String[] listOfSteps;


	public HelpMenu(Context mcon,String steps) {
		mcontext=mcon;
		mLog = new MLog(mcontext, PosConfig.LOG_LEVEL, this.getClass().getSimpleName());
		try{
			listOfSteps=steps.split(";");
			// "".split(";") yields one empty element, so an empty string lands here; a null string
			// throws inside split and takes the catch branch.
			if(listOfSteps[0].equals("")){
				listOfSteps = new String[] { "No Help for this Function" };
				mLog.e("Empty Help String: "+steps);
			}
		}catch (Exception e) {
			listOfSteps = new String[] { "No Help for this Function" };
			mLog.e("Can not Split Help String: "+steps + "Ex: " + e.getMessage());
		}
			
		
	}
	public void ShowHelp(){
		// Applied before the titles are fetched, so "menu_help" and "action_back" resolve in
		// PosConfig.Language.
		DcsSacoaUtils.changeLanguage(mcontext, PosConfig.Language);
	
		AlertDialog.Builder dialogHelp = new AlertDialog.Builder(mcontext);
		dialogHelp.setIcon(R.drawable.ic_launcher);
		dialogHelp.setTitle(DcsSacoaUtils.getResourceString("menu_help", mcontext));
		dialogHelp.setNegativeButton(DcsSacoaUtils.getResourceString("action_back", mcontext), null);
		dialogHelp.setItems(listOfSteps, null);
		dialogHelp.create().show();
	}
	
}
