package com.lanvarel.youyang.wxapi

import video.lanvarel.nativebridge.WechatCallbackActivity

// 微信支付回调 Activity（固定包名/类名）：
// - com.lanvarel.youyang.wxapi.WXPayEntryActivity

class WXPayEntryActivity : WechatCallbackActivity()
