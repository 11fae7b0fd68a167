/*
 * Receives message-queue payloads as JSON text and turns each into element auto-update tasks. The
 * raw text is checked for the overseas-draft or accrual-draft scene name to choose between two
 * message shapes. Each shape is deserialized, its event and topic are checked by
 * EleAutoUpdateUtil, and each data entry is converted to an EleUpdateBean. Equal beans are
 * collapsed, and each remaining bean is dispatched to ElementThreadTaskService. The message is
 * acknowledged only after every bean is dispatched; any throwable leads to a discard or a deny
 * instead.
 */
package kd.taxc.tctrc.business.mq.consumer;

import java.io.IOException;
import java.util.HashSet;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.taxc.bdtaxr.common.enums.TableTypeMapTemplateTypeEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessage;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessageData;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.oversea.MessageSceneType;
import kd.taxc.bdtaxr.common.mq.oversea.OverSeaDraftMQMessage;
import kd.taxc.bdtaxr.common.mq.oversea.OverSeaDraftMQMessageData;
import kd.taxc.tctrc.common.entity.EleUpdateBean;
import kd.taxc.tctrc.common.task.ElementThreadTaskService;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.common.util.StringUtil;
import kd.taxc.tctrc.common.util.biz.EleAutoUpdateUtil;

/**
 * @Des 要素自动更新取值
 */
public class EleAutoUpdateConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(EleAutoUpdateConsumer.class);



    /**
     * Dates arrive in a form that must go through DateUtils.format before
     * transformStartDate/transformEndDate; the numeric id becomes the bean's string id, and the
     * draft purpose is carried over.
     */
    private static EleUpdateBean applyConvertOverSeaDraftBean(OverSeaDraftMQMessageData overSeaDraftMQMessageData) {
        return new EleUpdateBean(overSeaDraftMQMessageData.getTableType(), overSeaDraftMQMessageData.getOrg(),EleAutoUpdateUtil.transformStartDate(DateUtils.format(overSeaDraftMQMessageData.getSkssqq())), EleAutoUpdateUtil.transformEndDate(DateUtils.format(overSeaDraftMQMessageData.getSkssqz())), String.valueOf(overSeaDraftMQMessageData.getId()),overSeaDraftMQMessageData.getDraftpurpose());
    }
    /**
     * Declare-message dates are passed to the transforms as they are, sbbid serves as the id, and
     * the draft purpose is always null.
     */
    private static EleUpdateBean applyConvertBean(DeclareMQMessageData declareMQMessageData) {
        return new EleUpdateBean(declareMQMessageData.getTableType(), declareMQMessageData.getOrg(), EleAutoUpdateUtil.transformStartDate(declareMQMessageData.getSkssqq()), EleAutoUpdateUtil.transformEndDate(declareMQMessageData.getSkssqz()), declareMQMessageData.getSbbid(),null);
    }

    @Override
    public String getRouteKey() {
        return null;
    }

    @Override
    public void onMessage(Object body, String messageId, boolean redelivered, MessageAcker acker) {
        try {
            logger.info("enter EleAutoUpdateConsumer onMessage");
            // A body that is not a String throws ClassCastException here, which the catch below
            // turns into a deny.
            String msgJson = (String)body;
            logger.info(msgJson);
            // This is a substring test on the whole JSON, so any payload containing either scene
            // name anywhere in its text is parsed as an overseas draft message.
            if (msgJson.contains(MessageSceneType.OVERSEADRAFT.name()) || msgJson.contains(MessageSceneType.ACCRUALDRAFT.name())){
                OverSeaDraftMQMessage message = SerializationUtils.fromJsonString(msgJson, OverSeaDraftMQMessage.class);
                String event = message.getEvent();
                String topic = message.getTopic();
                if(EleAutoUpdateUtil.checkHandleMessageOverSea(event,topic) && EmptyCheckUtils.isNotEmpty(message.getOverSeaDraftMQMessageData())){
                    // distinct() relies on EleUpdateBean equality, so two entries that produce
                    // equal beans start only one task.
                    message.getOverSeaDraftMQMessageData().stream().map(EleAutoUpdateConsumer::applyConvertOverSeaDraftBean)
                            .distinct().forEach(
                                    bean -> acceptEleAutoUpdateBean(bean, topic)
                            );
                }
            } else {
                DeclareMQMessage declareMQMessage = SerializationUtils.fromJsonString(msgJson, DeclareMQMessage.class);
                String event = declareMQMessage.getEvent();
                String topic = declareMQMessage.getTopic();
                if (EleAutoUpdateUtil.checkHandleMessage(event, topic) && EmptyCheckUtils.isNotEmpty(declareMQMessage.getData())) {
                    declareMQMessage.getData().stream().map(EleAutoUpdateConsumer::applyConvertBean).distinct().forEach(
                            bean -> acceptEleAutoUpdateBean(bean, topic)
                    );
                }
            }
            // Reached only if every dispatch finished without throwing; a failure in any bean
            // skips the ack for the whole message.
            acker.ack(messageId);
        } catch (Throwable e) {
            // IOException is discarded and every other throwable is denied, so the two cases reach
            // the broker differently.
            boolean discard = e instanceof IOException;
            if (discard) {
                acker.discard(messageId);
            }else {
                acker.deny(messageId);
            }
        }
    }

    /**
     * The start date is passed as both the second and third argument to executorElement. Only a
     * CCXWS table type with a non-PAY topic is split into merged periods; every other bean runs
     * once for its own period.
     */
    private static void acceptEleAutoUpdateBean(EleUpdateBean bean, String topic) {
        if(EmptyCheckUtils.isNotEmpty(bean)){
            if(StringUtil.equals(bean.getTableType(), TableTypeMapTemplateTypeEnum.CCXWS.getTableType())){
                if(StringUtil.equals(topic, DeclareMQType.PAY.name())){
                    ElementThreadTaskService.executorElement(String.valueOf(bean.getOrg()), bean.getSkssqq(), bean.getSkssqq(), bean.getSkssqz(), bean.getTableType(),bean.getDraftpurpose());
                } else{
                    HashSet<String> periodSet = EleAutoUpdateUtil.mergePeriods(bean);
                    for (String period : periodSet) {
                        // Each merged period is a "start#end" string; a value without '#' makes
                        // split[1] throw, and that throwable ends in a deny.
                        String[] split = period.split("#");
                        ElementThreadTaskService.executorElement(String.valueOf(bean.getOrg()), split[0], split[0], split[1], bean.getTableType(),bean.getDraftpurpose());
                    }
                }
            }else {
                ElementThreadTaskService.executorElement(String.valueOf(bean.getOrg()), bean.getSkssqq(), bean.getSkssqq(), bean.getSkssqz(), bean.getTableType(),bean.getDraftpurpose());
            }
        }
    }
}
