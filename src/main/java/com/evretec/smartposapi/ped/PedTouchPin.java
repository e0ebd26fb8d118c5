/*
 * Runs a touch-screen PIN entry session on a payment device by handing the screen to a PIN pad
 * service. The caller first passes button rectangles to setPinPadLayout. It turns them into layout
 * text, sends that to Ped, and maps the shuffled digits Ped returns back onto those rectangles.
 * startPinInput then locks down system keys and the status bar, keeps the screen awake, gives Ped
 * the allowed PIN lengths and the timeout, and starts a TouchPinAsynTask with the stored key
 * rectangles. The context, preferences, wake lock and saved status bar state are static and set up
 * through getInstance, so it must run before startPinInput, setPinLength or setTouchPinModel.
 */
package com.evretec.smartposapi.ped;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.RemoteException;

import com.evretec.SoSDKManager;
import com.evretec.aidl.pinservice.OperationPinListener;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Instances hold the key rectangle list and the running task, while context, preferences and the
 * wake lock are static and shared by every instance, including ones made through the public
 * constructor.
 */
public class PedTouchPin {
	private final static String TAG = PedTouchPin.class.getSimpleName();

	/**
	 * 键盘按键的分隔线
	 */
	public static final String SEPARATOR_HORIZONTAL_LINE = "-";
	public static final String SEPARATOR_VERTICAL_LINE = "|"; // 竖线
	/**
	 * This regex-escaped form is for String.split, because a bare "|" is an alternation that
	 * matches the empty string and would split between every character.
	 */
	public static final String SEPARATOR_VERTICAL_LINE_DE = "\\|"; //转义竖线 -->split(SEPARATOR_VERTICAL_LINE);

	/**
	 * 按钮标识N=number C=cancel B=delete E=confirm Z=default
	 */
	public static final String TAG_NUM = "N";
	public static final String TAG_CANCEL = "C";
	public static final String TAG_DEL = "B";
	public static final String TAG_CONF = "E";
	/**
	 * This placeholder fills the second field of each outgoing button string, the field where
	 * Ped's reply carries the key value.
	 */
	public static final String TAG_DEF = "Z";

	/** touch pin manager **/
	private static PedTouchPin self = null;
	/**
	 * It is opened only in getInstance under the name "PinPadConfig", so setPinLength needs
	 * getInstance to have run first.
	 */
	private static SharedPreferences mPreferences = null;

	private static Context mContext;
	/**
	 * The status bar state is saved when touch mode is enabled and restored when it is disabled.
	 */
	private static boolean mStatusBarState = false;
	/**
	 * The lock is held between enabling and disabling touch mode, and unlockSystemScreen releases
	 * any earlier lock before taking a new one.
	 */
	private static PowerManager.WakeLock mWakeLock = null;

	/**
	 * This is the task started by the latest startPinInput; each start replaces it and
	 * cancelPinInput clears it.
	 */
	private TouchPinAsynTask mTask = null;
	
	/**
	 * Each setPinPadLayout rebuilds it in the order ten digits, delete, confirm, cancel.
	 * startPinInput hands the current list to the task, so the layout must be set first or the
	 * task gets an empty list.
	 */
	private List<KeyCoord> keyCoords = new ArrayList<KeyCoord>();

	/**
	 * The value goes to Ped in whole seconds, so 60000 ms becomes 60.
	 */
	private int timeout_ms = 60 * 1000;
	/**
	 * There are thirteen buttons: ten digits plus delete, confirm and cancel, matching the entries
	 * getAllBtnCoordStr builds.
	 */
	private final int keyNum = 12 + 1;

	public PedTouchPin() {
	}

	/**
	 * 获取PedTouchPin实例
	 *
	 * @return 单例模式的PedTouchPin 实例
	 */
	public static PedTouchPin getInstance(Context context) {
		// Only the first call stores the context; later calls return the same object and ignore
		// their argument.
		if (self == null) {
			self = new PedTouchPin();
			mContext = context;
			
			if (mPreferences == null) {
				mPreferences = mContext.getSharedPreferences("PinPadConfig", Context.MODE_PRIVATE);
			}
		}

		return self;

	}

	/**
	 * * 开始获取密码 输入密码
	 *
	 * @param keyId
	 *            : 密钥ID 密钥ID编号范围1-100
	 * @param terminalInfo 终端信息，不能为空
	 * @param pinLength
	 *            :允许的密码明文长度
	 * @param listener 操作监听
	 * @throws PINPADException
	 */
	public void startPinInput(int keyId, String terminalInfo, byte[] pinLength,
			OperationPinListener listener) throws PINPADException {
		Log.d(TAG, "startPinInput=" + keyId + ", " + terminalInfo);
		
		// The key index must lie in 1 to 100, so 0 and 101 are rejected.
		if (keyId < 1 || keyId > 100) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEYIDX_INVALID);
		}
		
		if (terminalInfo == null) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PAN_ERROR);
		}
		
		if (pinLength == null) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_KEY_LENGTH);
		}
		
		if (pinLength == null) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
		}

		if (timeout_ms < 0) {
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
		}

		// The device is locked down before the screen is taken over. Each failure path below calls
		// setTouchPinModel(false), so a refused start does not leave keys and the status bar
		// disabled.
		setTouchPinModel(mContext, true);

		// This sorts the caller's array in place, so lengths reach Ped in ascending order; for
		// example {12, 4, 6} becomes {4, 6, 12}.
		Arrays.sort(pinLength);
		Log.i(TAG, "pin max= " + showLength(pinLength));

		// The lengths are joined with "|" and the trailing separator is then dropped: {4, 6, 12}
		// gives "4|6|12|" and then "4|6|12". An empty array leaves the string empty, and the trim
		// is skipped.
		String pinString = "";
		for (int i = 0; i < pinLength.length; i++) {
			pinString += pinLength[i]+SEPARATOR_VERTICAL_LINE;
		}
		
		if(!StringUtil.isEmpty(pinString)){
			pinString = pinString.substring(0, pinString.length() - 1);
		}
		

		try {
			Log.i(TAG, "pinLength=" + pinString);
			Ped ped = Ped.getInstance();
			// A false result means the takeover was refused.
			boolean result = ped.takeoverTouchScreen(pinString.getBytes(),timeout_ms / 1000, (byte) 0);

			Log.d(TAG, "takeoverTouchScreen=" + result);
			if (!result) {
				setTouchPinModel(mContext, false);
				throw new PINPADException(PINPADException.PINPAD_CODE_ERR_OTHER);
			}

		} catch (SDKException e) {
			e.printStackTrace();
			setTouchPinModel(mContext, false);
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_OTHER);
		}

		// Any task from an earlier start is interrupted and dropped before the new one is created.
		if (mTask != null) {
			mTask.interrupt();
		}
		mTask = null;

		if (mTask == null) {
			boolean soundtone = true;
			// The task receives the current keyCoords list object, and a later setPinPadLayout
			// builds a new list rather than changing this one.
			mTask = new TouchPinAsynTask(mContext, keyId, 2, terminalInfo,soundtone,keyCoords,listener);
		}

		mTask.start();

	}

	/**
	 * 取消PIN输入
	 */
	public void cancelPinInput() {
		Log.d(TAG, "cancelPinInput()");
		if (mTask != null) {
			mTask.cancel();
			TouchPinAsynTask.interrupted();
		}
		// The field is cleared even when no task was running.
		mTask = null;
	}

	/**
	 * 绘制PIN BLOCK的密码输入键盘
	 *
	 * @param buttoninfo
	 *            : 键盘按钮数据
	 * @return 随机键盘的键值
	 * @throws PINPADException
	 */
	public byte[] setPinPadLayout(byte[] buttoninfo) throws PINPADException {

		Log.d(TAG, "setPinPadLayout=" + buttoninfo);
		
		if(buttoninfo == null){
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_PARAM_ERROR);
		}

		// Button data is a flat run of 16-bit big-endian values, four per button (start x, start
		// y, end x, end y), so button n occupies bytes 8n to 8n+7. Cell indices up to 14 are read,
		// so at least 15 buttons (120 bytes) are needed.
		int[] inds = obtainButtonIndexs(buttoninfo);
		String allBtnCoordStr = getAllBtnCoordStr(inds);
		Log.i(TAG, "button coord str " + allBtnCoordStr);

		if(StringUtil.isEmpty(allBtnCoordStr)){
			throw new NullPointerException();
		}
		byte[] parseRandomKeyBoard = null;
		try {
			Log.i(TAG, "touchScreenPinpad=" + allBtnCoordStr);

			// The reply is text in the same "-" and "|" format and is parsed against keyCoords.
			// Any error here, including a malformed reply, becomes PINPAD_CODE_ERR_OTHER.
			byte[] data = Ped.getInstance().touchScreenPinpad((byte) 1, keyNum, allBtnCoordStr.getBytes());

			Log.d(TAG, "paser random=" + new String(data));
			String randomStr = new String(data);
			parseRandomKeyBoard = parseRandomKeyBoard(randomStr);

		} catch (Exception e) {
			e.printStackTrace();
			throw new PINPADException(PINPADException.PINPAD_CODE_ERR_OTHER);
		}
		if (parseRandomKeyBoard != null) {
			return parseRandomKeyBoard;
		} else {
			return null;
		}
	}

	/**
	 * 获取所有按钮坐标信息（每两个字节组成一个大端序的值）
	 * 
	 * @param bytes
	 *            The byte array.
	 */
	private int[] obtainButtonIndexs(byte[] bytes) {
		int[] inds = new int[bytes.length / 2];
		// Each pass consumes two bytes because the body also advances i, which means an odd length
		// makes the second read run past the end.
		for (int i = 0; i < bytes.length; i++) {
			int trueInt = 0;
			int bei = 256;
			int valueUint8 = bytes[i] & 0xFF;
			// The high byte is weighted by 256 and the low byte by 1, so bytes 0x01, 0x2C give
			// 300.
			trueInt = trueInt + valueUint8 * bei;
			i = i + 1;
			bei = 1;
			valueUint8 = bytes[i] & 0xFF;
			trueInt = trueInt + valueUint8 * bei;

			// After the inner increment i is odd (2k+1), so i / 2 is the pair number k.
			int ind = i / 2;
			if (ind < inds.length) {
				inds[ind] = trueInt;
				Log.i(TAG, "obtain indexs[" + ind + "]=" + inds[ind]);
			}
		}
		return inds;
	}

	/**
	 * 获取各按钮的坐标字符串
	 * 
	 * startX|startY|endX|endY
	 * 
	 * @param inds
	 * @return 返回一个字符串若干按钮的坐标信息
	 */
	private String getAllBtnCoordStr(int[] inds) {
		StringBuffer allRect = new StringBuffer();
		// A fresh list replaces the old one, which drops the key values set by an earlier parse.
		keyCoords = new ArrayList<KeyCoord>();

		// Layout cells are read by index: digits from cells 0, 1, 2, 4, 5, 6, 8, 9, 10 and 12,
		// delete from 7, confirm from 14 and cancel from 3, while cells 11 and 13 are not read.
		// Entries are written in this order, which is also the keyCoords order.
		String paramN1 = getBtnCoordString(TAG_NUM, inds, 0);
		addKeyCoordToList(paramN1);
		allRect.append(paramN1 + SEPARATOR_HORIZONTAL_LINE);
		String paramN2 = getBtnCoordString(TAG_NUM, inds, 1);
		addKeyCoordToList(paramN2);
		allRect.append(paramN2 + SEPARATOR_HORIZONTAL_LINE);
		String paramN3 = getBtnCoordString(TAG_NUM, inds, 2);
		addKeyCoordToList(paramN3);
		allRect.append(paramN3 + SEPARATOR_HORIZONTAL_LINE);
		String paramN4 = getBtnCoordString(TAG_NUM, inds, 4);
		addKeyCoordToList(paramN4);
		allRect.append(paramN4 + SEPARATOR_HORIZONTAL_LINE);
		String paramN5 = getBtnCoordString(TAG_NUM, inds, 5);
		addKeyCoordToList(paramN5);
		allRect.append(paramN5 + SEPARATOR_HORIZONTAL_LINE);
		String paramN6 = getBtnCoordString(TAG_NUM, inds, 6);
		addKeyCoordToList(paramN6);
		allRect.append(paramN6 + SEPARATOR_HORIZONTAL_LINE);
		String paramN7 = getBtnCoordString(TAG_NUM, inds, 8);
		addKeyCoordToList(paramN7);
		allRect.append(paramN7 + SEPARATOR_HORIZONTAL_LINE);
		String paramN8 = getBtnCoordString(TAG_NUM, inds, 9);
		addKeyCoordToList(paramN8);
		allRect.append(paramN8 + SEPARATOR_HORIZONTAL_LINE);
		String paramN9 = getBtnCoordString(TAG_NUM, inds, 10);
		addKeyCoordToList(paramN9);
		allRect.append(paramN9 + SEPARATOR_HORIZONTAL_LINE);
		String paramN0 = getBtnCoordString(TAG_NUM, inds, 12);
		addKeyCoordToList(paramN0);
		allRect.append(paramN0 + SEPARATOR_HORIZONTAL_LINE);
		String paramDel = getBtnCoordString(TAG_DEL, inds, 7);
		addKeyCoordToList(paramDel);
		allRect.append(paramDel + SEPARATOR_HORIZONTAL_LINE);
		String paramConf = getBtnCoordString(TAG_CONF, inds, 14);
		addKeyCoordToList(paramConf);
		allRect.append(paramConf + SEPARATOR_HORIZONTAL_LINE);
		String paramCel= getBtnCoordString(TAG_CANCEL, inds, 3);
		addKeyCoordToList(paramCel);
		allRect.append(paramCel + SEPARATOR_HORIZONTAL_LINE);

		// Every entry, the last one included, ends with "-", as in
		// "N|Z|10|20|110|90-...-C|Z|...-".
		return allRect.toString();
	}
	
	private void addKeyCoordToList(String keyCoord){
		KeyCoord key = new KeyCoord(keyCoord);
		keyCoords.add(key);
	}

	/**
	 * 获取按钮坐标字符串
	 * 
	 * @param keyTag
	 *            标注为按键值的标识
	 * @param inds
	 *            解析出来获取坐标信息
	 * @param ind
	 *            对应功能键所在的号码
	 * @return 返回一个包含功能键TAG,坐标信息的字符串
	 */
	private String getBtnCoordString(String keyTag, int[] inds, int ind) {
		StringBuffer param = new StringBuffer();
		Log.i(TAG, "getBtnCoordString: " + getBtnCoordinate(inds, ind));
		// The result is the tag, then "Z", then four coordinates, for example "E|Z|10|20|110|90".
		// KeyCoord reads the coordinates back from fields 2 to 5.
		param.append(keyTag + SEPARATOR_VERTICAL_LINE + TAG_DEF + SEPARATOR_VERTICAL_LINE + getBtnCoordinate(inds, ind));
		return param.toString();
	}

	/**
	 * 获取单个按钮坐标信息
	 * 
	 * @param inds 所有按钮的坐标值
	 * @param index 按钮序号
	 */
	private String getBtnCoordinate(int[] inds, int index) {
		StringBuffer param = new StringBuffer();
		// Button index 3 reads values 12 to 15.
		param.append(inds[index * 4] + SEPARATOR_VERTICAL_LINE);
		param.append(inds[index * 4 + 1] + SEPARATOR_VERTICAL_LINE);
		param.append(inds[index * 4 + 2] + SEPARATOR_VERTICAL_LINE);
		param.append(inds[index * 4 + 3]);
		return param.toString();
	}

	/**
	 * 随机键盘的键值顺序按照返回数据的顺序去解析，参考授权返回的坐标数据，终端用户点击哪一个nTag，
	 * 就填写对应的键值。例如用户点击的是键值为1的按钮，授权给到
	 * 的返回是N|5|1011|1016|1011|1017 则该坐标对应的键值为1。
	 * @param randomStr
	 *            : 授权给的按钮坐标信息
	 * @return 解析PIN键盘随机按键，返回随机键盘的键值
	 */
	private byte[] parseRandomKeyBoard(String randomStr) {

		Log.d(TAG, "parseRandomKeyBoard=" + randomStr);

		byte[] strArray = new byte[12 + 1];

		List<Integer> list = new ArrayList<Integer>();
		// Each reply entry holds a tag, a key value and four coordinates, and split drops the
		// empty piece after a final "-".
		String[] coords = randomStr.split(SEPARATOR_HORIZONTAL_LINE);
		Log.i(TAG, "coord nums:" + coords.length);

		for (int j = 0; j < coords.length; j++) {
			String coord = coords[j];
			String[] coordArray = coord.split(SEPARATOR_VERTICAL_LINE_DE);
			Log.i(TAG, "coordArray=" + coord);

			// A reply entry is matched to a stored key by comparing all four coordinates as text,
			// so "010" would not match "10".
			for (int i = 0; i < keyCoords.size(); i++) {
				KeyCoord c = keyCoords.get(i);
				if (c.getStartX().equals(coordArray[2])
						&& c.getStartY().equals(coordArray[3])
						&& c.getEndX().equals(coordArray[4])
						&& c.getEndY().equals(coordArray[5])) {

					// Only digit entries are recorded; delete, confirm and cancel matches fall
					// through to the next stored key. The list follows the reply's order, not the
					// keyCoords order.
					if (TAG_NUM.equals(coordArray[0])) {
						list.add(Integer.parseInt(coordArray[1]));
						keyCoords.get(i).setKeyValue((byte)Integer.parseInt(coordArray[1]));
						Log.d(TAG, "coord=" + coordArray[1]);
						break;
					}
				}
			}
		}

		// 填充
		list.add(3, 0x0b);
		list.add(7, 0x0b);
		list.add(11, 0x0b);

		for (int i = 0; i < strArray.length; i++) {
			// Each value is raised by 0x30, so digit 7 becomes 0x37 and filler 0x0b becomes 0x3B.
			// For example, digits 1 to 9 then 0 in reply order give "123", 0x3B, "456", 0x3B,
			// "789", 0x3B, "0".
			strArray[i] = (byte) (list.get(i) + 0x30);
		}

		Log.i(TAG, "return coords=" + StringUtil.byteToStr(strArray));
		return strArray;
	}

	/**
	 * 保存PIN LENGTH
	 * 
	 * @param len
	 *            允许的PIN长度
	 */
	public void setPinLength(byte[] len) {
		SharedPreferences.Editor mEditor = mPreferences.edit();

		// The count is stored under "KeyLength" and each length under "Length0", "Length1" and so
		// on, and commit writes synchronously.
		mEditor.putInt("KeyLength", len.length);
		for (int i = 0; i < len.length; i++) {
			mEditor.putInt("Length" + i, len[i]);
		}
		mEditor.commit();
	}

	/**
	 * 获取 PIN LENGTH
	 * 
	 * @return 保存获取长度返回至byte
	 */
	private byte[] getPinLength() {
		if (mPreferences != null) {
			int keylen = mPreferences.getInt("KeyLength", -1);
			// A value of -1 means nothing was saved, while a single missing entry reads back as
			// byte -1.
			if (keylen == -1) {
				return null;
			}

			byte[] pinlen = new byte[keylen];
			for (int i = 0; i < keylen; i++) {
				pinlen[i] = (byte) mPreferences.getInt("Length" + i, -1);
			}

			return pinlen;
		}

		return null;
	}

	/**
	 * 设置是否打开关闭触摸屏PIN BLOCK输入模式
	 * 
	 * @param enable
	 *            是否打开触摸屏模式
	 */
	public static void setTouchPinModel(Context context, boolean enable) {
		Log.d(TAG, "setTouchPinModel(" + enable + ")");
		// The system service comes from the passed context, but the wake lock and status bar
		// helpers use the stored mContext.
		SoSDKManager manager = (SoSDKManager) context.getSystemService("SoSDKService");

		try {
			if (!enable) {
				// When disabling, the screen is handed back from Ped before the keys are
				// re-enabled.
				Ped.getInstance().releaseTouchScreen();
			}

			if (enable) {
				// This must run before setStatusbarState below, so the saved state is the one from
				// before touch mode.
				getStatusBarState();
			}
			// 开关机键使能状态
			manager.setKeyPowerState(enable);
			// 状态栏使能状态
			manager.setStatusbarState(enable ? enable : mStatusBarState);
			// Home键
			manager.setKeyHomeState(enable);
			// 是否使用touch panel
			manager.setK21UsingTP(enable);

			if (enable) {
				unlockSystemScreen();
			} else {
				releaseScreenLock();
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (SDKException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 解锁屏幕唤醒
	 */
	private static void unlockSystemScreen() {
		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// Releasing first keeps repeated enables from leaving an older lock held.
		releaseScreenLock();
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DPA");
		mWakeLock.acquire();
	}

	/**
	 * 释放屏幕唤醒
	 */
	private static void releaseScreenLock() {
		// A lock that is no longer held stays in the field rather than being cleared.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * 获取状态栏是否打开
	 */
	private static void getStatusBarState() {
		SoSDKManager manager = (SoSDKManager) mContext.getSystemService("SoSDKService");

		try {
			mStatusBarState = manager.getStatusbarState();
			Log.d(TAG, "status bar state=" + mStatusBarState);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 比较两个PIN长度配置是否一致
	 * 
	 * @param pinlen
	 *            密码长度
	 * @return 两者均不为空且内容相同时返回true
	 */
	private boolean comparePinLength(byte[] pinlen, byte[] pinlen2) {
		// A null on either side counts as not equal, even when both are null.
		if (pinlen == null || pinlen2 == null) {
			return false;
		}

		if (pinlen.length != pinlen2.length) {
			return false;
		}

		for (int i = 0; i < pinlen.length; i++) {
			if (pinlen[i] != pinlen2[i]) {
				return false;
			}
		}

		return true;
	}

	private String showLength(byte[] pinLength) {
		String result = "";
		for (int i = 0; i < pinLength.length; i++) {
			result += pinLength[i] + " ";
		}
		return result;
	}
	
	/**
	 * It holds one button's rectangle as text fields plus the digit assigned by the last parse,
	 * and keyValue stays 0 for non-digit keys.
	 */
	class KeyCoord {
		private String startX;		
		private String startY;
		private String endX;
		private String endY;
		
		private byte keyValue = 0;
		
		public KeyCoord(String coordString){
			// The constructor expects the "tag|Z|x1|y1|x2|y2" form, and fewer than six fields
			// throws.
			String[] coordArray = coordString.split(SEPARATOR_VERTICAL_LINE_DE);
			this.startX = coordArray[2];
			this.startY = coordArray[3];
			this.endX = coordArray[4];
			this.endY = coordArray[5];
		}

		public String getStartX() {
			return startX;
		}

		public void setStartX(String startX) {
			this.startX = startX;
		}

		public String getStartY() {
			return startY;
		}

		public void setStartY(String startY) {
			this.startY = startY;
		}

		public String getEndX() {
			return endX;
		}

		public void setEndX(String endX) {
			this.endX = endX;
		}

		public String getEndY() {
			return endY;
		}

		public void setEndY(String endY) {
			this.endY = endY;
		}
		
		public void setKeyValue(byte key){
			this.keyValue = key;
		}
		
		public byte getKeyValue(){
			return keyValue;
		}
	}
}
