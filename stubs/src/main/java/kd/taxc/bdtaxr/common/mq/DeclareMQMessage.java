// Stand-in for the base tax module's declaration message (JSON body): event, topic and rows.
package kd.taxc.bdtaxr.common.mq;

import java.util.List;

public class DeclareMQMessage {
    private String event;
    private String topic;
    private List<DeclareMQMessageData> data;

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

    public List<DeclareMQMessageData> getData() {
        return data;
    }

    public void setData(List<DeclareMQMessageData> data) {
        this.data = data;
    }
}
