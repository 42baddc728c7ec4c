/*
 * Checks the JSON mapping both ways under Robolectric, which supplies working org.json classes.
 * serialize turns model objects into text, which org.json parses back for inspection. deserialize
 * reads a Reader into the given class, filling absent keys with defaults and failing on bad input
 * with MalformedJSONException.
 */
package com.minevel.common.json

import com.minevel.aideal.BadgePositionOverride
import com.minevel.aideal.PageType
import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.CampaignConfig
import com.minevel.aideal.model.Configs
import com.minevel.aideal.model.InitData
import com.minevel.aideal.model.TemplateType
import com.minevel.common.MalformedJSONException
import com.minevel.common.json.deserialization.deserialize
import com.minevel.common.json.serialization.serialize
import java.io.StringReader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonTest {

    @Test
    fun writesSnakeCaseKeysAndPageTypesAsStrings() {
        val json = JSONObject(serialize(InitData(
            uuid = "u1", usid = null, pageTypes = arrayListOf(PageType.CART, PageType.CUSTOM("sale")),
            loggedIn = true, itemPrice = 1.5f, cartPrice = Float.NaN
        )))

        assertEquals("u1", json.getString("uuid"))
        // CUSTOM("sale") is written as its own text, so the array holds "cart" then "sale" in list
        // order.
        assertEquals("[\"cart\",\"sale\"]", json.getJSONArray("page_types").toString())
        assertEquals(true, json.getBoolean("logged_in"))
        assertEquals(1.5, json.getDouble("item_price"), 0.0)
        // InitData was not given this value, so it comes from a default or the serializer, and
        // this check has to follow it.
        assertEquals("7.8.0", json.getString("sdk_version"))
        // null and a number with no JSON form are both written as null
        assertFalse(json.has("usid") && !json.isNull("usid"))
        // get returns the JSONObject.NULL sentinel, not Kotlin null, for a key written as null.
        assertEquals(JSONObject.NULL, json.get("cart_price"))
    }

    @Test
    fun readsNestedModelsWithDefaultsAndSerializers() {
        val configs = deserialize(StringReader("""
            {"apikey": "k", "campaign_objects_by_element_id": {"7": {"campaign_id": 3, "element_id": 7,
              "template_type": "bannar_and_link_app",
              "variables": {"badge_position": "right_top", "limit": 30, "ignore_pagetypes": "cart"}}}}
        """), Configs::class)

        // Map keys stay strings even when they look numeric, and getValue throws if "7" is absent.
        val config = configs.campaignObjectsByElementId.getValue("7")
        assertEquals(3, config.campaignId)
        // campaign_control_percent and custom_css are absent from the input, so these are their
        // defaults.
        assertEquals(0, config.campaignControlPercent)
        assertNull(config.customCss)
        // The wire string "bannar_and_link_app" maps to ONE_STEP, so enums are matched by a
        // serialized name and not by constant name.
        assertEquals(TemplateType.ONE_STEP, config.templateType)
        assertEquals(BadgePositionOverride.TopRight, config.variables.badgePosition)
        // The JSON number 30 is read into a String field as "30".
        assertEquals("30", config.variables.limit)
        assertEquals("cart", config.variables.ignorePagetypes)
        assertEquals("#ff4646", config.variables.baseColor)
        assertEquals(true, config.variables.enablesTimer)
    }

    @Test
    fun roundTripsCampaignAttributes() {
        val attributes = CampaignAttributes(elementId = 7, campaignId = 3, couponCode = "SAVE", isControl = false)

        // Equality after the round trip requires every field to survive serialize and then
        // deserialize.
        assertEquals(attributes, deserialize(StringReader(serialize(attributes)), CampaignAttributes::class))
        assertEquals(7, JSONObject(serialize(attributes)).getInt("element_id"))
    }

    @Test(expected = MalformedJSONException::class)
    fun rejectsTextThatIsNotJson() {
        // Input that ends after a comma cannot be parsed.
        deserialize(StringReader("{\"element_id\": 7,"), CampaignAttributes::class)
    }

    @Test(expected = MalformedJSONException::class)
    fun rejectsAMissingRequiredKey() {
        // This object lacks keys that the earlier CampaignConfig input supplied and that have no
        // default.
        deserialize(StringReader("{\"element_id\": 7}"), CampaignConfig::class)
    }

    @Test(expected = MalformedJSONException::class)
    fun rejectsAValueOfTheWrongType() {
        // A string where an Int is expected is rejected rather than converted, unlike limit above,
        // which accepts a number as text.
        deserialize(StringReader("{\"element_id\": \"seven\", \"campaign_id\": 3}"), CampaignAttributes::class)
    }
}
