// Stand-in for the PackageList that React Native's autolinking generates. The app's own Expo
// module is registered through expo-module.config.json, so no React package is linked here.
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
    val packages: ArrayList<ReactPackage> = arrayListOf()
}
