/*
 * Thread that calls one public no-argument method on an object by reflection, sleeps for the
 * interval and repeats until drop() is called.
 */
package lannotia.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

//指定したメソッドを一定間隔で繰り返し実行するスレッドです．
public class Monitor extends Thread{

	//実行間隔（ミリ秒）です．
	private int MonitorInterval = 5000;
	//実行対象のオブジェクトです．
	private Object runObject;
	//実行するメソッドです．
	private Method runMethod;
	//メソッドに渡す引数です．
	private Object[] runArgs;
	//終了フラグです．
	private volatile boolean endflg = false;


	//Monitor:コンストラクタです．
	public Monitor(int MiliSec, Object setrunObject, String setrunMethod, Object[] setrunArgs) throws SecurityException, NoSuchMethodException{
		setMonitorInterval(MiliSec);
		runObject = setrunObject;
		// The method is looked up with no parameter types, so invoke succeeds only when runArgs is
		// null or empty; other counts raise IllegalArgumentException, which run prints each round.
		runMethod = runObject.getClass().getMethod(setrunMethod, new Class<?>[]{});
		runArgs = setrunArgs;
	}
	//setMonitorInterval:モニター間隔を設定します．
	public void setMonitorInterval(int MiliSec){
		MonitorInterval = MiliSec;
	}

	@Override
	public void run() {
		do{
			try{
				if(runMethod != null && runObject != null) runMethod.invoke(runObject, runArgs);
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(IllegalAccessException e){
				e.printStackTrace();
			}catch(InvocationTargetException e){
				e.printStackTrace();
			}

			try{
				// An interval of 0 skips the sleep, so calls run back to back; an interrupt is
				// printed and the loop goes on.
				if(MonitorInterval != 0) sleep(MonitorInterval);
			}catch(InterruptedException e){
				e.printStackTrace();
			}

		}while(!endflg);
	}

	//drop:終了フラグを立てます．現在の実行と待機が終わった後にループを抜けます．
	public void drop(){
		endflg = true;
	}

}
