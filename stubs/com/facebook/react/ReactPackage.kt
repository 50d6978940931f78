// Stand-in for React Native's ReactPackage: nothing in this app is one.
package com.facebook.react

interface ReactPackage
