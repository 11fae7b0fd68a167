/*
 * Feeds the element auto-update consumer one audited declaration message and one unparsable
 * message, then checks how each message is settled and what element results end up in the store.
 */
package kd.taxc.tctrc.business.mq.consumer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.mq.MessageAcker;
import kd.bos.stub.Store;
import kd.taxc.tctrc.business.RiskCalTaskTest;

public class EleAutoUpdateConsumerTest {

    /**
     * Records every settle call in order, so the assertion also proves each message is settled
     * exactly once and with the expected outcome.
     */
    private final List<String> settled = new ArrayList<>();

    private final MessageAcker acker = new MessageAcker() {
        public void ack(String messageId) {
            settled.add("ack " + messageId);
        }

        public void deny(String messageId) {
            settled.add("deny " + messageId);
        }

        public void discard(String messageId) {
            settled.add("discard " + messageId);
        }
    };

    @Test
    public void aDeclarationRecalculatesItsElements() {
        RiskCalTaskTest.load();
        // Both messages go to fresh consumers with the same acker; the first carries one
        // declaration row for organisation 100001 covering January 2024.
        new EleAutoUpdateConsumer().onMessage("{\"event\":\"AUDIT\",\"topic\":\"DECLARE\",\"data\":[{\"tableType\":\"zzsybnsr\","
                + "\"org\":100001,\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-01-31\",\"sbbid\":\"1\"}]}", "m1", false, acker);
        new EleAutoUpdateConsumer().onMessage("not json", "m2", false, acker);
        assertEquals("[ack m1, deny m2]", settled.toString());
        // The element result with id 6001 must hold the recalculated figure at four decimals, and
        // the table must end with exactly three rows.
        assertEquals("200000.0000", Store.get().find("tdm_element_result", 6001L).getString("value"));
        assertEquals(3, Store.get().rows("tdm_element_result").size());
    }
}
