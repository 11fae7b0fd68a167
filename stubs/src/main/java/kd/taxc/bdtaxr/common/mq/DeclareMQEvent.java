// Stand-in for the base tax module's declaration message events.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQEvent {
    AUDIT,
    DELETE,
    IMPORT
}
