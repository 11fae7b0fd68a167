// Stand-in for the host platform's message queue consumer: the runner's "mq CLASS FILE" command calls onMessage.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object body, String messageId, boolean redelivered, MessageAcker acker);

    default String getRouteKey() {
        return null;
    }
}
