// Stand-in for the base tax module's scenes of overseas draft messages.
package kd.taxc.bdtaxr.common.mq.oversea;

public enum MessageSceneType {
    OVERSEADRAFT,
    ACCRUALDRAFT,
    PROVISTONCOMPARE
}
