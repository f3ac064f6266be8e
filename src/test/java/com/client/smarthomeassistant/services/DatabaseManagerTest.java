/*
 * Checks DatabaseManager's table operations and how Entity fields are read from Home Assistant
 * JSON. Entities are built with CommonUtil.inflate, the same way a response body is read. The
 * store is reached through getInstance and static lookups, so the first test ends with clear to
 * leave no rows behind.
 */
package com.client.smarthomeassistant.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The entity store's rules, and states read as Home Assistant sends them. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * A minimal entity with empty attributes and a fixed last_changed, enough for the store tests.
     */
    private static Entity entity(String id, String state) {
        return CommonUtil.inflate("{\"entity_id\":\"" + id + "\",\"state\":\"" + state
                + "\",\"last_changed\":\"2021-01-20T10:00:00+00:00\",\"attributes\":{}}", Entity.class);
    }

    @Test
    public void updateReplacesClearEmptiesAndOnlyAutomationsAreListed() {
        DatabaseManager db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication());
        db.updateTables(Arrays.asList(entity("automation.b", "on"), entity("light.a", "off"),
                entity("automation.a", "off")));
        // updateEntity takes the id apart from the entity; the lookup below must see the new
        // state.
        db.updateEntity("light.a", entity("light.a", "on"));

        assertEquals("on", DatabaseManager.getEntityById("light.a").state);
        assertNull(DatabaseManager.getEntityById("light.unknown"));
        List<String> automations = new ArrayList<>();
        for (Entity e : db.getAutomations())
            automations.add(e.entityId + "=" + e.state);
        // Automations come back ordered by id, a before b, although b was inserted first, and
        // light.a is left out.
        assertEquals(Arrays.asList("automation.a=off", "automation.b=on"), automations);

        db.clear();
        assertNull(DatabaseManager.getEntityById("light.a"));
        assertEquals(0, db.getAutomations().size());
    }

    @Test
    public void stateAndForecastReadAsHomeAssistantSendsThem() {
        Entity weather = CommonUtil.inflate("{\"entity_id\":\"weather.home\",\"state\":\"rainy\","
                + "\"attributes\":{\"temperature\":14.2,\"humidity\":71,\"rgb_color\":[255,128,0],\"brightness\":180,"
                + "\"forecast\":[{\"condition\":\"sunny\",\"temperature\":17},"
                + "{\"condition\":[\"cloudy\",\"rainy\"],\"templow\":-3}]}}", Entity.class);

        assertEquals("weather", weather.getFriendlyDomainName());
        assertEquals("weather.home", weather.getFriendlyName());
        // Numeric attributes are held as text: 14.2 keeps its digits and 71 becomes "71".
        assertEquals("14.2", weather.attributes.temperature);
        assertEquals("71", weather.attributes.humidity);
        // The rgb_color list [255,128,0] becomes BigDecimals. The 0 equals BigDecimal.ZERO because
        // both have scale 0.
        assertEquals(Arrays.asList(new BigDecimal(255), new BigDecimal(128), BigDecimal.ZERO), weather.attributes.rgbColors);
        assertEquals(new BigDecimal(180), weather.attributes.brightness);
        assertEquals("sunny", weather.attributes.Forecast.get(0).condition);
        assertEquals("17", weather.attributes.Forecast.get(0).temperature);
        // A list condition yields its first entry, and a forecast without a temperature still
        // reads its templow.
        assertEquals("cloudy", weather.attributes.Forecast.get(1).condition);
        assertEquals("-3", weather.attributes.Forecast.get(1).templow);
    }
}
