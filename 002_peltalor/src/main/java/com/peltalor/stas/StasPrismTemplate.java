/*
 * Message carrying a named, grouped prism template together with its legs.
 */
package com.peltalor.stas;

import java.util.List;

/**
 * A prism (synthetic spread) strategy template that the host keeps for its users: name, group and
 * legs, principal legs first.
 */
public class StasPrismTemplate extends StasMessage {

    public static final StasMessageHandler<StasPrismTemplate> MESSAGE_HANDLER = new StasMessageHandler<StasPrismTemplate>(StasPrismTemplate.class);

    private String name;
    private String group;
    private List<StasPrismLeg> legs;

    private StasPrismTemplate() {
    }

    public StasPrismTemplate(String name, String group, List<StasPrismLeg> legs) {
        this.name = name;
        this.group = group;
        // The list is stored as passed, not copied, so legs the caller adds later appear in the
        // template. getLegs hands out that same list, and nothing here sorts or checks it.
        this.legs = legs;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public List<StasPrismLeg> getLegs() {
        return legs;
    }
}
