/*
 * Derives everything from two inputs: the entity id, whose part before the first dot is the
 * domain, and the attributes object. The domain checks all go through isDomain, which compares
 * exactly against fixed names, so one entity can answer true to several checks, such as isLight
 * and isToggleable.
 */
package com.client.smarthomeassistant.services;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one Home Assistant state, as /api/states and state_changed events carry it.
 */
public class Entity {
    @SerializedName("entity_id")
    public String entityId;
    @SerializedName("state")
    public String state;
    @SerializedName("last_changed")
    public String lastChanged;
    @SerializedName("last_updated")
    public String lastUpdated;
    @SerializedName("attributes")
    public Attribute attributes;

    /**
     * The friendly_name attribute, else the entity id.
     */
    public String getFriendlyName() {
        // An empty name counts as missing, as do null attributes, so the id is shown instead.
        if (attributes != null && attributes.friendlyName != null && attributes.friendlyName.length() > 0)
            return attributes.friendlyName;
        return entityId;
    }

    /**
     * The domain before the dot, e.g. "light" for "light.kitchen"; sent as the service domain.
     */
    public String getFriendlyDomainName() {
        // Only the first dot counts: "sensor.a.b" gives "sensor". An id without a dot is returned
        // whole, and a null id throws NullPointerException.
        int dot = entityId.indexOf('.');
        return dot < 0 ? entityId : entityId.substring(0, dot);
    }

    /**
     * The MDI glyph of the icon attribute, or null when the entity has no icon.
     */
    public String getMdiIcon() {
        if (attributes == null || attributes.icon == null)
            return null;
        return MDIFont.getIcon(attributes.icon);
    }

    /**
     * Case-sensitive match against each name given; with no names it returns false.
     */
    private boolean isDomain(String... domains) {
        String domain = getFriendlyDomainName();
        for (String d : domains) {
            if (d.equals(domain))
                return true;
        }
        return false;
    }

    public boolean isLight() { return isDomain("light"); }

    public boolean isSwitch() { return isDomain("switch"); }

    public boolean isBinarySensor() { return isDomain("binary_sensor"); }

    public boolean isWeather() { return isDomain("weather"); }

    public boolean isVacuum() { return isDomain("vacuum"); }

    public boolean isCamera() { return isDomain("camera"); }

    public boolean isAutomation() { return isDomain("automation"); }

    public boolean isSun() { return isDomain("sun"); }

    public boolean isPerson() { return isDomain("person"); }

    /**
     * Entities run by a call rather than switched: scripts and scenes.
     */
    public boolean isAction() { return isDomain("script", "scene"); }

    /**
     * Entities turned on and off.
     */
    public boolean isToggleable() {
        // An automation or vacuum answers true both here and to its own check; scripts and scenes
        // are never toggleable, only isAction.
        return isDomain("light", "switch", "fan", "input_boolean", "automation", "vacuum");
    }

    /**
     * Entities shown with an on/off switch.
     */
    public boolean hasIndicator() { return isToggleable(); }
}
