// Stand-in for the base tax module's overseas draft message (JSON body): event, topic and rows.
package kd.taxc.bdtaxr.common.mq.oversea;

import java.util.List;

public class OverSeaDraftMQMessage {
    private String event;
    private String topic;
    private List<OverSeaDraftMQMessageData> overSeaDraftMQMessageData;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public List<OverSeaDraftMQMessageData> getOverSeaDraftMQMessageData() {
        return overSeaDraftMQMessageData;
    }

    public void setOverSeaDraftMQMessageData(List<OverSeaDraftMQMessageData> overSeaDraftMQMessageData) {
        this.overSeaDraftMQMessageData = overSeaDraftMQMessageData;
    }
}
