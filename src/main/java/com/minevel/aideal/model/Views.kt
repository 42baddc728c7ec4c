package com.minevel.aideal.model

/**
 * 此類別用於配置顯示於 Present 畫面之內容，因此在呈現畫面與用戶點擊以直接執行優惠後顯示之內容，
 * 將使用不同的資料
 *
 * @property offer 優惠內容
 * @property present 呈現畫面內容
 * @property repop 執行優惠後顯示內容
 */
data class Views(
    val offer: String = "",
    val present: String? = null,
    val repop: String = ""
)
