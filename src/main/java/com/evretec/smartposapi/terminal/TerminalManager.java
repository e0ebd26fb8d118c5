/*
 * Gives apps one entry point for terminal hardware: serial numbers, beeper, indicator light,
 * battery voltages, device info, file and app updates, safe-mode status, time and echo tests. Most
 * public methods pass their arguments to `b.a()` and return its result, letting SDKException reach
 * the caller. The beeper has two paths: one through `b.a()` and one through `Beeper` with a
 * Context. The K21 update path powers the K21 off and on, streams the image through `updateApp`,
 * and polls the `updating` flag that the update callback clears. It then waits for the device to
 * answer and power-cycles it back to normal mode. `mGpio`, `updating`, `updateResult` and the
 * static `isBeep` are shared between these steps, so their call order matters.
 */
package com.evretec.smartposapi.terminal;

import android.content.Context;
import android.util.Log;

import com.evretec.command.Transfer;
import com.evretec.command.c_2;
import com.evretec.command.k.b;
import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.smartposapi.device.Beeper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class TerminalManager {
	private final String TAG = TerminalManager.class.getSimpleName();
	/**
	 * Set true just before `updateApp` starts, and cleared by either update callback;
	 * `updateK21APPorSys` sleeps in a loop until it turns false.
	 */
	private boolean updating = true;
	/**
	 * Holds the outcome reported by the callback: the `success` argument of `onEndUpdate`, or
	 * false after `onError`. It is read once the polling loop ends.
	 */
	private boolean updateResult = false;
	/**
	 * 产品序列号
	 */
	public static final byte PRODUCT_SN = 1;
	/**
	 * 系统序列号
	 */
	public static final byte PRODUCT_PN = 2;
	/**
	 * 控制板序列号
	 */
	public static final byte PRODUCT_CSN = 4;
	public static final byte PRODUCT_RFU = 8;
	/**
	 * PIN密钥KSN 9字节
	 */
	public static final byte PRODUCT_KSN = 0x10;
	/**
	 * MAC密钥KSN 9字节
	 */
	public static final byte PRODUCT_KSN1 = 0x20;
	/**
	 * 磁道密钥KSN 9字节
	 */
	public static final byte PRODUCT_KSN2 = 0x40;
	/**
	 * ISC密钥KSN 9字节
	 */
	public static final byte PRODUCT_KSN3 = (byte) 0x80;

	/** 蓝色 */
	public static final byte INDICATOR_LIGHT_COLOR_BULE = 0x01;
	/** 绿色 */
	public static final byte INDICATOR_LIGHT_COLOR_GREEN = 0x02;
	/** 黄色 */
	public static final byte INDICATOR_LIGHT_COLOR_YELLOW = 0x04;
	/** 红色 */
	public static final byte INDICATOR_LIGHT_COLOR_RED = 0x08;
	/**
	 * Operation codes for `indicatorLight`, matching its Javadoc: 0 turns the light off, 1 turns
	 * it on, 2 makes it blink.
	 */
	public static final byte INDICATOR_LIGHT_OPERATION_CLOSE = 0x00;
	public static final byte INDICATOR_LIGHT_OPERATION_OPEN = 0x01;
	public static final byte INDICATOR_LIGHT_OPERATION_TWINKLE = 0x02;

	public static final int CLOSESAFEMODE = 0;
	public static final int OPENSAFEMODE = 1;
	public static final int MODEOPEN = 1;
	public static final int MODECLOSE = 2;

	/**
	 * 蜂鸣器响100毫秒
	 */
	public static final int BEEP_MODE_NORMAL = 0;
	/**
	 * 蜂鸣器300毫秒
	 */
	public static final int BEEP_MODE_SUCCESS = 1;
	/**
	 * 蜂鸣器3次，每次200毫秒
	 */
	public static final int BEEP_MODE_FAILURE = 2;
	/**
	 * 蜂鸣器2次，每次200毫秒
	 */
	public static final int BEEP_MODE_INTERVAL = 3;
	/**
	 * 蜂鸣器3000毫秒
	 */
	public static final int BEEP_MODE_ERROR = 4;

	/*************************** 获取安全模式的值 *******************************/
	/**
	 * 无一般安全攻击事件发生
	 */
	public static final String SAFEMODE_NO_SECURITY_ATTACK = "No security attack";
	/**
	 * 安全检测硬件安全攻击发生，所有数据全部丢失
	 */
	public static final String SAFEMODE_HARDWARE_SECURITY_ATTACK = "Hardware security attack";
	/***
	 * 安全寄存器值错误，所有数据全部丢失
	 */
	public static final String SAFEMODE_SECURITY_REGISTER_ERROR_ATTACK = "Security register value error";
	/***
	 * 文件校验错误，所有数据全部丢失
	 */
	public static final String SAFEMODE_FILE_CHECK_ATTACK = "File check error";

	/***
	 * 未知的安全模式状态
	 */
	public static final String SAFEMODE_UNKNOWN_STATE = "Unknown state";

	/**
	 * Static, so one flag is shared by every caller. `startBeep(long)` sets it, `stopBeep` and the
	 * end of the worker loop clear it, and the worker checks it before each beep.
	 */
	private  static  boolean isBeep=false;
	private TerminalManager() {

	}

	private static TerminalManager self = null;

	/**
	 * Creates the single instance on the first call and returns that same object afterwards; the
	 * constructor is private, so this is the only way to get one.
	 */
	public static TerminalManager getInstance() {

		if (self == null) {
			self = new TerminalManager();
		}
		return self;
	}

	/**
	 * 获取产品序列号
	 *
	 * @return
	 * @throws SDKException
	 */
	public String getSN() throws SDKException {
		// Passes `PRODUCT_SN` (1) to the same lookup that `getProductCmd` uses, so this returns
		// what `getProductCmd(PRODUCT_SN)` would.
		String sn = b.a().a(PRODUCT_SN);
		return sn;
	}

	/**
	 * 获取硬件通道及接口参数
	 * 
	 * @return
	 * @throws SDKException
	 */
	public byte[] getHardwareInfo() throws SDKException {
		return b.a().a_6();
	}

	public boolean setHardwareInfo(byte[] para) throws SDKException {
		return b.a().a(para);
	}

	/**
	 * 指定次数的蜂鸣器控制
	 * 
	 * @param repeats    重复次数 (0-255)
	 * @param frequency  频率 (0-8000Hz)
	 * @param beep_delay 蜂鸣时间 单位 ms(0-50000ms)
	 * @param stop_delay 停留时间 单位 ms(0-50000ms)
	 * @throws SDKException
	 */
	public void beepCustom(int repeats, int frequency, int beep_delay, int stop_delay) throws SDKException {
		b.a().a(repeats, frequency, beep_delay, stop_delay);

	}

	/**
	 * Turns a mode constant into one fixed beep pattern and sends it through `b.a()`. For example,
	 * BEEP_MODE_FAILURE gives 3 repeats at 2730 Hz, each 200 ms on and 200 ms off. An unknown mode
	 * returns without beeping and without an exception.
	 */
	public void beep(int model) throws SDKException {

		int repeats = 1;
		int frequency = 0;
		int beep_delay = 0;
		int stop_delay = 0;
		switch (model) {
		case BEEP_MODE_NORMAL:
			repeats = 1;
			frequency = 4800;
			beep_delay = 100;
			stop_delay = 0;
			break;
		case BEEP_MODE_SUCCESS:
			repeats = 1;
			frequency = 2730;
			beep_delay = 300;
			stop_delay = 0;
			break;
		case BEEP_MODE_FAILURE:
			repeats = 3;
			frequency = 2730;
			beep_delay = 200;
			stop_delay = 200;
			break;
		case BEEP_MODE_INTERVAL:
			repeats = 2;
			frequency = 2730;
			beep_delay = 200;
			stop_delay = 200;
			break;
		case BEEP_MODE_ERROR:
			repeats = 1;
			frequency = 4000;
			beep_delay = 3000;
			stop_delay = 100;
			break;
		default:
			return;
		}
		b.a().a(repeats, frequency, beep_delay, stop_delay);
	}

	/**
	 * 指定次数的蜂鸣器控制
	 *
	 * @param repeats    重复次数 (0-255)
	 * @param frequency  频率 (0-8000Hz)
	 * @param beep_delay 蜂鸣时间 单位 ms(0-50000ms)
	 * @param stop_delay 停留时间 单位 ms(0-50000ms)
	 * @throws SDKException
	 */
	public void beepCustom(Context context,int repeats, int frequency, int beep_delay, int stop_delay) throws SDKException {
		// The arguments are reordered for `Beeper.startBeep`, which takes frequency before
		// repeats. Swapping them here would play the repeat count as a pitch.
		Beeper.getInstance().startBeep(context,frequency,repeats,beep_delay,stop_delay);
	}

	/**
	 * Uses the same mode table as `beep(int)`, but plays through `Beeper` and uses 3000 Hz for the
	 * first four modes in place of 4800 or 2730 Hz; BEEP_MODE_ERROR keeps 4000 Hz and 3 s. An
	 * unknown mode returns silently.
	 */
	public void beep(Context context,int model) throws SDKException {

		int repeats = 1;
		int frequency = 3000;
		int beep_delay = 0;
		int stop_delay = 0;
		switch (model) {
			case BEEP_MODE_NORMAL:
				repeats = 1;
				frequency = 3000;
				beep_delay = 100;
				stop_delay = 0;
				break;
			case BEEP_MODE_SUCCESS:
				repeats = 1;
				frequency = 3000;
				beep_delay = 300;
				stop_delay = 0;
				break;
			case BEEP_MODE_FAILURE:
				repeats = 3;
				frequency = 3000;
				beep_delay = 200;
				stop_delay = 200;
				break;
			case BEEP_MODE_INTERVAL:
				repeats = 2;
				frequency = 3000;
				beep_delay = 200;
				stop_delay = 200;
				break;
			case BEEP_MODE_ERROR:
				repeats = 1;
				frequency = 4000;
				beep_delay = 3000;
				stop_delay = 100;
				break;
			default:
				return;
		}
		Beeper.getInstance().startBeep(context,frequency,repeats,beep_delay,stop_delay);
	}

	/**
	 * 指示灯控制函数
	 * 
	 * @param color     灯颜色bit0:蓝色，1亮,0灭 bit1:绿色，1亮,0灭 bit2:黄色，1亮,0灭
	 *                  bit3:红色，1亮,0灭
	 * @param operation 0:关闭 1:打开 2:闪烁
	 * @return
	 * @throws SDKException
	 */

	public boolean indicatorLight(byte color, byte operation) throws SDKException {
		// `color` is a bit mask, so colours can be combined. For example,
		// INDICATOR_LIGHT_COLOR_BULE | INDICATOR_LIGHT_COLOR_RED = 0x09 acts on blue and red
		// together.
		return b.a().a(color, operation);
	}

	/**
	 * 开始蜂鸣
	 *
	 * @param duration 蜂鸣时长（毫秒）
	 */
	public void startBeep(long duration){
		// Each loop pass asks for one 100 ms beep followed by a 100 ms pause, so the duration is
		// split into 200 ms slots. For example, 1000 ms gives 5 beeps; anything under 200 ms gives
		// 0 passes, and the thread only clears `isBeep`.
		final int count = (int) (duration/200);
		isBeep=true;
		// Runs on a new thread so the caller returns at once. An SDKException on one beep is
		// printed and the loop goes on to the next slot.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for( int i=0;i<count;i++){
					// Checked before every beep, so `stopBeep` ends the sequence at the next slot
					// rather than cutting off the beep in progress.
					if(isBeep){
						try {
							b.a().a(1,3000,100,100);
						} catch (SDKException e) {
							e.printStackTrace();
						}
					}else{
						break;
					}
				}
				isBeep=false;
			}
		}).start();
	}

	/**
	 * 开始蜂鸣
	 *
	 * @param duration 蜂鸣时长（毫秒）
	 */
	public void startBeep(Context context,long duration){
		// Uses the same 200 ms slot count as `startBeep(long)`: `Beeper` plays `count` beeps at
		// 2730 Hz, each 100 ms on and 100 ms off.
		final int count = (int) (duration/200);
		Log.d("",  " context " + context +  " hz 2730 count " + count +  " time 100   interval 100");

		Beeper.getInstance().startBeep(context,2730,count,100L,100L);

	}

	/**
	 * 停止蜂鸣
	 */
	public void stopBeep(){
		// Covers both `startBeep` variants: clearing `isBeep` stops the worker thread of
		// `startBeep(long)`, and `Beeper.stopBeep` stops the Context-based one.
		isBeep=false;
		Beeper.getInstance().stopBeep();
	}

	/**
	 * 读取电池电压 单位Mv
	 * 
	 * ADC采样电压
	 * 
	 * @throws SDKException
	 */

	public String buttonBatteryVoltage() throws SDKException {
		// This method and `lithiumBatteryVoltage` call the same `b.a().a(int)`, passing 0 here and
		// 1 there to pick the voltage.
		return b.a().a(0);
	}

	/**
	 * 读取主板电池电压 单位Mv
	 * 
	 * ADC采样电压
	 * 
	 * @throws SDKException
	 */

	public String lithiumBatteryVoltage() throws SDKException {
		return b.a().a(1);

	}

	/**
	 * 获取设备信息
	 * 
	 * @return
	 * @throws SDKException
	 */

	public DeviceInfo getDeviceInfo() throws SDKException {
		Log.d("TerminalManager.class", "getDeviceInfo()-----------------------------");
		return b.a().a_4();
	}

	/**
	 * The result arrives only through `callback`. `updateK21APPorSys` depends on `onError` or
	 * `onEndUpdate` being called to leave its wait loop.
	 */
	public void updateApp(InputStream input, final OnUpdateCallback callback) {

		b.a().b(input, callback);
	}

	/**
	 * 下载文件
	 * 
	 * @param callback
	 */

	public void downloadFile(String fileName, InputStream input, OnUpdateCallback callback) {

		b.a().a(fileName, input, callback);
	}

	public int updateSystem() throws SDKException {

		return b.a().c();
	}

	/**
	 * 重启
	 * 
	 * @return
	 * @throws SDKException
	 */

	public boolean reset() throws SDKException {

		return b.a().b();
	}

	/**
	 * 清除安全信息
	 * 
	 * @throws SDKException
	 */

	public void cleanSafe() throws SDKException {
		b.a().a_8();
	}

	/**
	 * 
	 * 获取验证码
	 * 
	 * @return
	 * @throws SDKException
	 */
	public String getCheckNumber() throws SDKException {

		return b.a().a_9();
	}

	/**
	 * 验证用户密码
	 * 
	 * @param pwd
	 * @return
	 * @throws SDKException
	 */

	public String check(String pwd) throws SDKException {

		return b.a().a(pwd);
	}

	/**
	 * @param data
	 * @return
	 * @throws SDKException
	 */

	public String lockOnline(byte[] data) throws SDKException {

		return b.a().a_10(data);
	}

	/**
	 * K21 DES 算法
	 * 
	 * @param data
	 * @return
	 * @throws SDKException
	 */

	public byte[] k21Encrypt(byte[] data) throws SDKException {

		return b.a().a_11(data);
	}

	public Map<String, byte[]> getInfo1(String type, String pwd) throws SDKException, IOException {

		return b.a().a(type, pwd);
	}

	public String veriyUnLock(byte[] content, byte[] checkId) throws SDKException, IOException {

		return b.a().a(content, checkId);
	}

	public String veriyUnLockForAlg(byte[] content, byte[] checkId, byte model) throws SDKException, IOException {

		return b.a().a(content, checkId, model);
	}

	public byte[] transmission(byte[] data) throws SDKException, IOException {

		return b.a().b(data);
	}

	/**
	 * 设置产品序列号
	 *
	 * @return
	 * @throws SDKException
	 */
	public boolean setProductCmd(byte cmd, String value) throws SDKException {

		return b.a().a(cmd, value);

	}

	/**
	 * PRODUCT_PN :系统序列号 PRODUCT_CSN：控制板序列号
	 *
	 * @return
	 * @throws SDKException
	 */
	public String getProductCmd(byte cmd) throws SDKException {

		return b.a().a(cmd);

	}

	/**
	 * 设置RTC测试板测试功能是否打开
	 * 
	 * @return
	 * @throws SDKException
	 */

	public boolean changeRTS_Test() throws SDKException {

		return b.a().c_3();
	}

	/**
	 * 自启动自检测
	 * 
	 * @param tag
	 * @return
	 * @throws SDKException
	 */

	public boolean setAutoRunCheckself(int tag) throws SDKException {

		return b.a().a_12(tag);
	}

	/**
	 * 自启动APP
	 * 
	 * @param tag
	 * @return
	 * @throws SDKException
	 */
	public boolean setAutoRunApp(int tag) throws SDKException {

		return b.a().b(tag);
	}

	/**
	 * 格式化系统文件区域内容，如果自检程序与APP被删除，机器无法正常运行 保留引导程序与系统参数
	 * 
	 * @return
	 * 
	 * @throws SDKException
	 */
	public boolean formatSystemFile() throws SDKException {
		return b.a().d();
	}

	/**
	 * 获取安全模式
	 * 
	 * @return
	 * @throws SDKException
	 */
	public String getSafeMode() throws SDKException {
		// Maps the flag from `b.a().d_3()` to a fixed message. For example, 2 gives "Security
		// register value error"; any value outside 0–3 gives SAFEMODE_UNKNOWN_STATE.
		String value = "";
		int flag = b.a().d_3();
		switch (flag) {
		case 0:
			value = SAFEMODE_NO_SECURITY_ATTACK;
			break;
		case 1:
			value = SAFEMODE_HARDWARE_SECURITY_ATTACK;
			break;
		case 2:
			value = SAFEMODE_SECURITY_REGISTER_ERROR_ATTACK;
			break;
		case 3:
			value = SAFEMODE_FILE_CHECK_ATTACK;
			break;
		default:
			value = SAFEMODE_UNKNOWN_STATE;
			break;
		}
		return value;
	}

	public boolean oneStepUpdateK21(final InputStream is) {
		if (is == null) {
			return false;
		}

		boolean result = false;
		// Up to three attempts, stopping at the first success, each sending the whole image read
		// once here. A null or unreadable stream returns false before the K21 is powered down.
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		try {
			byte[] chunk = new byte[4096];
			// Reads until `read` returns 0 or -1, so the whole image is in memory before any
			// attempt starts.
			for (int n; (n = is.read(chunk)) > 0; ) {
				image.write(chunk, 0, n);
			}
		} catch (IOException e) {
			return false;
		}
		for (int i = 0; i < 3; i++) {
			// Each attempt gets a new stream over a fresh copy of the buffered bytes, because the
			// previous attempt has already read its stream to the end.
			boolean resultTemp = updateK21APPorSys(new ByteArrayInputStream(image.toByteArray()));
			if (resultTemp) {
				result = true;
				break;
			}
			Log.i(TAG, "update failed-- times  i:" + i);
		}
		Log.d(TAG, "update result:" + result);
		return result;
	}

	
	/**
	 * Runs one full update attempt in this order: enter update mode, start `updateApp`, wait for a
	 * callback, pause 1 s, wait for the K21 to answer, then exit update mode. It returns
	 * `updateResult`, or false on a null stream or any exception.
	 */
	private boolean updateK21APPorSys(final InputStream iStream){
		boolean result = false;
		if(iStream == null) {
			return result;
		}
		try {
			enterIntoUpdateModel();
			// Both flags are reset before each attempt so a result left by an earlier attempt
			// cannot end the wait loop early or be returned.
			updating = true;
	     	updateResult = false;
			updateApp(iStream, new OnUpdateCallback() {
				@Override
				public void onError(String s, String s1) {
					Log.e(TAG, "升级应用出现错误");
					// Both callbacks run `resetModel` before clearing `updating`, so the K21 has
					// been power-cycled at normal speed before the waiting thread goes on.
					resetModel();
					updateResult = false;
					updating = false;
				}
	
				@Override
				public void onProgress(int i) {
					Log.d(TAG, "升级进度:" + i);
				}
	
				@Override
				public void onEndUpdate(boolean success) {
					resetModel();
					updateResult = success;
					updating = false;
					Log.d(TAG, "升级成功");
	
				}
			});
	
			// 等待升级回调结束
			while (updating) {
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.d(TAG, "updating。。。。。。。。。。");
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The result of `readK21Info` is not checked; it only delays until the device answers
			// or its retries run out. `exitUpdateModel` then runs in every case.
			readK21Info();		
			exitUpdateModel();
			Log.d(TAG, "xx:" + updateResult);
			result = updateResult;
		} catch (Exception e) {
			Log.e(TAG, "更新K21发生异常", e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Switches Transfer back to its normal baud-rate model, then power-cycles the K21: off, 1 s,
	 * on, then 500 ms before returning.
	 */
	private void resetModel(){
		Transfer.getInstance().setNormalBaudrateModel();
		K21GpioController gpio = new K21GpioController();
		gpio.K21PowerOff();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		gpio.K21PowerOn();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Makes up to 9 tries of `getDeviceInfoTest` in 3 rounds of 3 and returns at the first
	 * success. It sleeps 10 s after each failed try and another 10 s after each round, so 3 × (30
	 * + 10) = 120 s of sleep in the worst case.
	 */
	private void readK21Info(){
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				boolean reT = getDeviceInfoTest();
				Log.d("tag", "读取到K21信息:" + reT + "   i:" + i + "  j:" + j );
				if(reT){
					Log.d("tag", "成功读取到k21信息");
					return;
				}
				try {
					Thread.sleep(1000 * 10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			try {
				Thread.sleep(1000 * 10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reconnects Transfer with the value from `c_2.a_4().a_5()` before each try, then returns
	 * whatever `c_2.a_4().a_6()` reports.
	 */
	private boolean getDeviceInfoTest(){
		boolean success = false;
		Transfer.getInstance().connect(c_2.a_4().a_5());
		success = c_2.a_4().a_6();
		return success;
	}
	
	/**
	 * Created by `enterIntoUpdateModel` and reused by `exitUpdateModel`, so enter must have run
	 * first.
	 */
	private K21GpioController mGpio = null;
	public void enterIntoUpdateModel(){
		if(mGpio == null) {
			mGpio = new K21GpioController();
		}
		
		mGpio.K21PowerOff();  //关闭K21
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		};
		mGpio.K21PowerOn();	
		// After the power cycle, connects with 1500000 and writes the bytes of "SUDO" ten times,
		// 20 ms apart. A failed write is printed and the loop continues. The closing 3 s sleep
		// happens before `updateApp` is called.
		Transfer.getInstance().connect(1500000);		
		int i = 0;
		for(i = 0; i < 10; i++){
			byte[] sd = "SUDO".getBytes();
			try {
				Transfer.getInstance().write(sd);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}					
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Waits 1 s, power-cycles the K21 with 1 s off, waits 2 s after power-on, and only then
	 * restores the normal baud-rate model; about 4 s in total.
	 */
	public void exitUpdateModel(){
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mGpio.K21PowerOff();  //关闭K21
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		};
		mGpio.K21PowerOn();	
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
		Transfer.getInstance().setNormalBaudrateModel();
	}
	
	public static final byte CLIENT_VERSION_ICBC = 1;
	public static final byte CLIENT_VERSION_RCC = 2;
	public static final byte CLIENT_VERSION_LKL = 3;
	public static final byte CLIENT_VERSION_DEFAULT = 4;
	
	/**
	 * 获取通讯板的客户版本号
	 * @return
	 * @throws SDKException
	 */
	public byte getAppClientVersion() throws SDKException {
		return b.a().a_13();
	}
	
	/**
	 *设置通讯板的客户版本号
	 */
	public boolean setAppClientVersion(byte version) {
		// Unlike the methods around it, this one catches SDKException, prints it and returns
		// false, so callers cannot tell a failure from a refused setting.
		boolean result = false;
		try {
			result = b.a().a_14(version);
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 设置时间
	 * @param systemTime
	 * @return
	 * @throws SDKException
	 */
	public boolean setSystemTime(String systemTime) throws SDKException {
		return b.a().a_15(systemTime);
	}
	
	/**
	 * 获取时间
	 * @return
	 * @throws SDKException
	 */
	public String getSystemTime() throws SDKException {
		return b.a().b_5();
	}
	
	/**
	 * 获取防拆开关状态值
	 * @return
	 * @throws SDKException
	 */
	public String getSafeGpioValue() throws SDKException{
		return b.a().c_4();
	}
	
	/**
	 * K21是否处于安全模式
	 * @return
	 * @throws SDKException
	 */
	public byte isSafeMode() throws SDKException{
		return b.a().b_6();
	}

	/**
	 * 修改波特率
	 * @param baudRate
	 * @return
	 * @throws SDKException
	 */
	public boolean setBaudrate(int baudRate) throws SDKException {
		return b.a().d(baudRate);
	}
	
	/**
	 * 回应测试 返回指定长度数据
	 * @param data
	 * @return
	 * @throws SDKException
	 */
	public byte[] echo1(byte[] data) throws SDKException {
		return b.a().c(data);
	}
	
	/**
	 * 回应测试 返回指定字节数据
	 * @param length
	 * @return
	 * @throws SDKException
	 */
	public byte[] echo2(byte length) throws SDKException {
		return b.a().a_16(length);
	}
}
