package com.lorvivel.standalonesdk.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An event push is recognised and parsed into a LorvivelEvent. */
@RunWith(RobolectricTestRunner.class)
public class LorvivelGCMCommandFactoryTest {

    @Test
    public void recognisesAndParsesAnEventPush() {
        Intent push = new Intent()
                .putExtra("pushType", "Lorvivel_Event")
                .putExtra("pushData", "{\"identifier\":\"home-arrival\",\"userId\":\"u1\",\"state\":\"on\","
                        + "\"event\":{\"name\":\"arrived_home\",\"timestamp\":1700000000000,\"lorvivelId\":\"L9\","
                        + "\"metadata\":{\"by\":\"walk\",\"from\":{\"location\":{\"lat\":32.1,\"lon\":34.8},\"nodeId\":\"n1\",\"nodeName\":\"Work\"}}}}");

        LorvivelGCMCommandFactory factory = LorvivelGCMCommandFactory.getInstance();
        assertTrue(factory.isLorvivelEvent(push));
        LorvivelEvent event = factory.getEvent(push);

        assertEquals("home-arrival", event.getIdentifier());
        assertEquals("arrived_home", event.getEventName());
        assertEquals(1700000000000L, event.getEventTimestamp());
        assertEquals("walk", event.getMetadata().getBy());
        assertEquals("Work", event.getMetadata().getFrom().getName());
        assertEquals(34.8, event.getMetadata().getFrom().getLongitude(), 0);
    }

    @Test
    public void otherPushesAreNotEvents() {
        LorvivelGCMCommandFactory factory = LorvivelGCMCommandFactory.getInstance();
        assertFalse(factory.isLorvivelEvent(new Intent().putExtra("pushType", "lorvivel_tk")));
        assertFalse(factory.isLorvivelEvent(new Intent()));
        assertNull(factory.getEvent(new Intent().putExtra("pushType", "lorvivel_event")));
    }
}
