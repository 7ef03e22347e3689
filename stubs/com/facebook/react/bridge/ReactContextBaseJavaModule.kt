// Stand-in for React Native's ReactContextBaseJavaModule.
package com.facebook.react.bridge

/**
 * Ignores reactContext, which React Native keeps for reactApplicationContext.
 */
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule
