package com.minevel.aideal.model

import com.minevel.aideal.BadgePositionOverride

/**
 * 此類別用於配置 Present 畫面的所有變數，用於整合性地管理相關設定
 *
 * @property enablesTimer 是否啟用計時器
 * @property baseColor 當呈現畫面顯示於前景時，背景的顏色
 * @property badgeIconUrl 待命畫面所顯示的 URL
 * @property notice 待命畫面顯示之字串
 * @property limit 使用者感知到優惠存在於 App 的時間限制
 * */
data class Variables(
    val badgeIconUrl: String = "https://publish.example/assets/campaigns/coupon/icons/bell.png",
    val badgePosition: BadgePositionOverride = BadgePositionOverride.fromString("left_bottom"),
    val baseColor: String = "#ff4646",
    val countdownLang: String = "universal",
    val enablesTimer: Boolean = true,
    val limit: String = (2 * 60L).toString(),
    val notice: String = "NOTICE",
    val presentPagetype: String = "",
    val ignorePagetypes: String = ""
)
