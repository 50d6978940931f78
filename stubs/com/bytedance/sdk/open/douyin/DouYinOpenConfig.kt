// Stand-in for the Douyin OpenSDK's DouYinOpenConfig.
package com.bytedance.sdk.open.douyin

class DouYinOpenConfig(val clientKey: String)
