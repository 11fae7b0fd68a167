// Stand-in for the base tax module's declaration message topics.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQType {
    DECLARE,
    PAY
}
