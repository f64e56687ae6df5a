/*
 * Application subclass holding process-wide state: onCreate stores the instance for getInstance,
 * and its public maps carry data shared by screens, such as the login info the fragments read.
 */
package com.example.soundproject.globals;

import android.app.Application;
import android.graphics.Bitmap;

import com.example.soundproject.commons.LogTool;
import com.example.soundproject.entitys.SoundPoint;

import java.util.HashMap;

public class MyApplication extends Application {
	private final static String TAG = "MainApplication";
	/**
	 * Set only in onCreate, so getInstance returns null before the application has been created.
	 */
	private static MyApplication mApp;

	/**
	 * Holds string entries keyed by name; PersonalCenterFragment reads "phone" and "token" from
	 * it.
	 */
	public HashMap<String, String> mInfoMap = new HashMap<String, String>();
	public static MyApplication getInstance() {
		return mApp;
	}

	// 项目用户列表map p_userlevelMap
	public HashMap<String, Integer> p_userlevelMap = new HashMap<>();
	//监测点map
	public HashMap<String, SoundPoint> m_pointmap = new HashMap<>();
	//标签map
	public HashMap<String, Boolean> m_label = new HashMap<>();

	public HashMap<Long,Bitmap> mIconMap = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = this;
		LogTool.d(TAG, "onCreate");
	}

	@Override
	public void onTerminate() {
		LogTool.d(TAG, "onTerminate");
		super.onTerminate();
	}
	
	
}
