package com.lanvarel.youyang.douyinapi

import video.lanvarel.nativebridge.DouyinCallbackActivity

// DouYin OpenSDK 回调 Activity（固定包名/类名）：
// - com.lanvarel.youyang.douyinapi.DouYinEntryActivity

class DouYinEntryActivity : DouyinCallbackActivity()
