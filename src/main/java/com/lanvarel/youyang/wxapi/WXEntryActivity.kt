package com.lanvarel.youyang.wxapi

import video.lanvarel.nativebridge.WechatCallbackActivity

// 微信 OpenSDK 回调 Activity（固定包名/类名）：
// - com.lanvarel.youyang.wxapi.WXEntryActivity

class WXEntryActivity : WechatCallbackActivity()
