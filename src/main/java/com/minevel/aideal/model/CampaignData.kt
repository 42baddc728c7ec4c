/*
 * Builds a campaign from three cached JSON entries (attributes, a config map and a creative map)
 * through load, which returns null as soon as any of them is missing or fails to parse. The
 * campaign state and the offer end time read and write straight through the cache storage, so they
 * always reflect the stored value rather than an in-memory copy. From the config it picks a state
 * template, derives the silenced page types and decides control-group membership once per instance
 * from a persisted random number. html renders the current state's view together with the creative
 * CSS and any custom CSS.
 */
package com.minevel.aideal.model

import android.util.Log
import com.minevel.aideal.AiDealCacheStorage
import com.minevel.aideal.CampaignState
import com.minevel.aideal.PageType
import com.minevel.common.json.deserialization.deserialize
import java.io.StringReader
import java.security.SecureRandom
import java.util.LinkedList
import org.json.JSONException
import org.json.JSONObject

internal open class CampaignData(
    val aiDealCacheStorage: AiDealCacheStorage,
    val attributes: CampaignAttributes,
    val campaignConfig: CampaignConfig,
    val campaignCreative: CampaignCreative
) {

    val elementId: Int
        get() = attributes.elementId 

    var currentState: CampaignState
        get() = aiDealCacheStorage.getState()
        set(newState) { aiDealCacheStorage.setState(newState) }

    /**
     * Each read builds a new template object, and an UNKNOWN template type yields null.
     */
    val stateTemplate: CampaignStateTemplate? 
        get() = when (campaignConfig.templateType) {
            TemplateType.STANDARD -> StandardTemplate()
            TemplateType.ONE_STEP -> OneStepTemplate()
            TemplateType.UNKNOWN -> null
        }

    /**
     * Falls back to 0 when the cache has no stored end time.
     */
    var offerEndTime: Long
        get() = aiDealCacheStorage.getLong("aiDealOfferEndTime") ?: 0
        set(value) { aiDealCacheStorage.putLong("aiDealOfferEndTime", value) }

    /**
     * While the backing field is still 0, the getter derives the value from the config limit taken
     * as minutes: a limit of 30 gives 30*60*1000 = 1,800,000 ms. If reading the limit throws a
     * JSONException, the value falls back to two hours (7,200,000 ms).
     */
    var offerCountDownTime : Long = 0
        get() {
            if (field != 0L) {
                return field
            }
            try {
                return campaignConfig.variables.limit.toLong() * 60 * 1000L
            } catch (e: JSONException) {
                return 1000L * 60 * 60 * 2
            }
        }

    private fun setupSilencedPageSet(): Set<PageType> {
        // Each comma-separated entry is trimmed before it is mapped, and duplicate page types
        // collapse in the resulting set.
        val stringList = campaignConfig.variables.ignorePagetypes.split(",")
        return stringList.map { PageType.fromString(it.trim()) }.toSet()
    }

    /**
     * Computed on first access and then kept for the lifetime of this instance.
     */
    val silencedPageTypeSet: Set<PageType> by lazy {
        setupSilencedPageSet()
    }

    /**
     * Picks [controlPercent] members out of 0..99 in an order seeded by [campaignId];
     * the user belongs to the control group when [randomNumber] is among them.
     */
    internal fun calculateIsControl(
        campaignId: Int,
        controlPercent: Int,
        randomNumber: Int
    ): Boolean {
        // The value is masked into a Long as an unsigned 32-bit number, so the modulo below never
        // yields a negative index.
        var randomValue = xorShift32Generator(campaignId).toLong() and 0xFFFFFFFFL

        val controlMemberList = LinkedList<Int>()
        // Because addFirst puts each new value at the front, the list runs 99 down to 0, so index
        // i holds 99-i.
        val allMemberList = LinkedList<Int>().apply {
            for (i in 0..99) {
                addFirst(i)
            }
        }

        // Each pick removes its member, so no number is chosen twice; controlPercent must not
        // exceed 100, since after 100 picks the list is empty and the modulo would divide by zero.
        for (i in 0 until controlPercent) {
            // For example, randomValue 250 with 100 members left gives index 50, which holds
            // member 49.
            val pickItemIndex = (randomValue % allMemberList.size).toInt()
            controlMemberList.push(allMemberList[pickItemIndex])
            allMemberList.removeAt(pickItemIndex)
            // The next value comes from the low 32 bits of the previous one, so the same
            // campaignId always produces the same control set.
            randomValue =
                xorShift32Generator(randomValue.toInt()).toInt().toLong() and 0xFFFFFFFFL
        }
        return controlMemberList.contains(randomNumber)
    }

    /**
     * One 32-bit xorshift round with shifts 13, 17 and 5. Here shr is an arithmetic shift that
     * copies the sign bit, and an input of 0 returns 0, so from then on every pick uses index 0.
     */
    private fun xorShift32Generator(input: Int): UInt {
        var x = input
        x = x xor (x shl 13)     // XOR with left shift by 13 bits
        x = x xor (x shr 17)     // XOR with right shift by 17 bits
        x = x xor (x shl 5)      // XOR with left shift by 5 bits
        return x.toUInt()
    }

    /**
     * Each read creates a new SecureRandom and returns a value in 0..99.
     */
    private val randomNumber: Int
        get() = SecureRandom().nextInt(100)

    private fun getControlGroup(): Boolean {
        // A zero percentage returns early without reading or writing the stored random number.
        if (campaignConfig.campaignControlPercent == 0) {
            return false
        }

        // The stored number is reused across launches so the user stays in the same group; a new
        // one is generated and persisted only when the cache has none.
        val randomNumber =
            aiDealCacheStorage.getInt("aiDealAppRdNum")
                ?: this.randomNumber.also {
                    // Valid for one year
                    aiDealCacheStorage.putInt(
                        "aiDealAppRdNum",
                        it,
                        60 * 60 * 24 * 365
                    )
                }

        return calculateIsControl(
            campaignId = campaignConfig.campaignId,
            controlPercent = campaignConfig.campaignControlPercent,
            randomNumber = randomNumber
        )
    }

    /**
     * Lazy, so membership is decided at most once per instance.
     */
    val isControl: Boolean by lazy {
        getControlGroup()
    }

    /**
     * Rebuilt on every read from the state at that moment; a null customCss contributes nothing.
     */
    val html: String
        get() {
            return """
                <!DOCTYPE html>
                <html>
                <head>
                <title></title>
                <style>
                ${campaignCreative.css}
                ${campaignConfig.customCss ?: ""}
                </style>
                </head>
                <body>
                <div id="zc-plugincontainer">
                ${getWebContentByState(currentState)}
                </div>
                </body>
                </html>
                """.trimIndent()
        }

    /**
     * Both offer states share the offer view, a null present view becomes empty, and every other
     * state renders an empty container.
     */
    private fun getWebContentByState(state: CampaignState): String {
        return when(state) {
            CampaignState.FIRST_OFFER, CampaignState.OFFER -> campaignCreative.views.offer
            CampaignState.FIRST_PRESENT, CampaignState.PRESENT -> campaignCreative.views.present ?: ""
            else -> ""
        }
    }

    companion object {

        /**
         * The attributes must load first, because their elementId selects the config and the
         * creative; any null result aborts and returns null.
         */
        fun load(aiDealCacheStorage: AiDealCacheStorage): CampaignData? {
            val attributes = getCurrentCampaignAttribute(aiDealCacheStorage) ?: return null
            val config = getConfigById(aiDealCacheStorage, attributes.elementId) ?: return null
            val creative = getCampaignById(aiDealCacheStorage, attributes.elementId) ?: return null
            return CampaignData(
                aiDealCacheStorage,
                attributes,
                config,
                creative
            )
        }

        /**
         * Get the current campaign attributes from json cache string.
         *
         * @return Campaign attributes, or null if not cached or unreadable
         */
        private fun getCurrentCampaignAttribute(aiDealCacheStorage: AiDealCacheStorage): CampaignAttributes? {
            val campaignString = aiDealCacheStorage.getString("aiDealCampaignAttributes") ?: ""
            if (campaignString.isEmpty()) {
                Log.d("CampaignData", "No Attributes cache")
                return null
            }

            // Any parse failure is logged and turned into a null result.
            try {
                return deserialize(StringReader(campaignString), CampaignAttributes::class)
            } catch (e: Exception) {
                Log.d("CampaignData Campaign", "${e.message}")
            }

            return null
        }


        /**
         * Get campaign config by elementId from json cache string.
         *
         * @param elementId
         * @return Campaign config, or null if not found
         */
        private fun getConfigById(aiDealCacheStorage: AiDealCacheStorage, elementId: Int): CampaignConfig? {
            val configString: String = aiDealCacheStorage.getString("aiDealConfig") ?: ""
            if (configString.isEmpty()) {
                Log.d("CampaignData", "No Config Cache")
                return null
            }

            try {
                // The whole config cache is parsed and then looked up by the elementId in text
                // form; an absent key yields null.
                return deserialize(StringReader(configString), Configs::class)
                    .campaignObjectsByElementId[elementId.toString()]
            } catch (e: Exception) {
                Log.d("CampaignData Config", "${e.message}")
            }

            return null
        }

        /**
         * Get campaign creative by elementId from json cache string.
         *
         * @param elementId
         * @return Campaign creative, or null if not found
         */
        private fun getCampaignById(aiDealCacheStorage: AiDealCacheStorage, elementId: Int): CampaignCreative? {
            val campaignString: String = aiDealCacheStorage.getString("aiDealCampaign") ?: ""
            if (campaignString.isEmpty()) {
                Log.d("CampaignData", "No Campaigns Cache")
                return null
            }

            try {
                // The creative cache is a JSON object keyed by elementId, and the matching entry
                // is re-serialized before deserialization. A missing key throws a JSONException,
                // which is caught below.
                val campaignJSONString: String = JSONObject(campaignString).getJSONObject(elementId.toString()).toString()
                return deserialize(StringReader(campaignJSONString), CampaignCreative::class)
            } catch (e: Exception) {
                Log.d("CampaignData", "No Campaigns Cache for $elementId")
            }

            return null
        }
    }
}
