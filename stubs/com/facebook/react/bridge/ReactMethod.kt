// Stand-in for React Native's ReactMethod annotation.
package com.facebook.react.bridge

annotation class ReactMethod
