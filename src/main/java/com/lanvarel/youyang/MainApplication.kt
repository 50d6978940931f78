/*
 * Sets up the React Native host for the app process and forwards application lifecycle events to
 * Expo. The host is built lazily on first access to reactHost from the PackageList packages.
 * onCreate fixes the release level, then loads React Native, then notifies Expo.
 */
package com.lanvarel.youyang

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

/**
 * 主应用程序类
 *
 * 初始化：
 * - React Native
 * - Expo
 */
class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Assigned before loadReactNative so the level is already in place when React Native loads;
    // valueOf on "STABLE" falls back to STABLE if it throws, instead of crashing startup.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Expo modules see the configuration change only after the framework has applied it.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
