/*
 * Checks that SubscriptionPlan.FeaturesDeserializer reads features given as an array unchanged, as
 * an object by taking its values in document order, and as a plain string as an empty array.
 */
package com.taldelio.app.models;

import static org.junit.Assert.assertArrayEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

public class SubscriptionPlanTest {

    /**
     * Registered for String[].class, so Gson applies it to every String[] field of
     * SubscriptionPlan, features among them.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(String[].class, new SubscriptionPlan.FeaturesDeserializer())
            .create();

    @Test
    public void featuresAreReadFromAnArrayAndFromAnObjectInKeyOrder() {
        SubscriptionPlan fromArray = gson.fromJson(
                "{\"name\":\"Monthly\",\"features\":[\"5 devices\",\"No ads\"]}", SubscriptionPlan.class);
        SubscriptionPlan fromObject = gson.fromJson(
                "{\"name\":\"Monthly\",\"features\":{\"b\":\"5 devices\",\"a\":\"No ads\"}}", SubscriptionPlan.class);
        SubscriptionPlan fromString = gson.fromJson(
                "{\"name\":\"Monthly\",\"features\":\"5 devices\"}", SubscriptionPlan.class);

        assertArrayEquals(new String[]{"5 devices", "No ads"}, fromArray.getFeatures());
        // The keys "b" then "a" are out of alphabetical order, so this result proves values follow
        // the document, not key sorting.
        assertArrayEquals(new String[]{"5 devices", "No ads"}, fromObject.getFeatures());
        assertArrayEquals(new String[0], fromString.getFeatures());
    }
}
