/*
 * Guards operations on a risk result by its processing status and by who it has been transferred
 * to, throwing a business exception with a localized message when the action is not allowed.
 * checkRecord covers entering a handling guide (the RISK, NORMAL and GUIDE handler types) and
 * transferring (TRANSMIT). undoCheck covers cancelling a handling. While a result is in the
 * transferring status, only the user whose id matches the transmit reference's id may act on it.
 */
package kd.taxc.tctrc.common.util.biz;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.exception.KDBizException;
import kd.taxc.tctrc.common.enums.DealStatusEnum;
import kd.taxc.tctrc.common.enums.RiskHandlerEnum;

/**
 * 风险处理校验
 */
public class RiskDealUtil {


    /**
     * Any handler type other than the four tested is let through without checks. For the guide
     * types and for transfer, a done status is refused. A transferring status needs the current
     * user to be the transfer target, and every other status passes. The transmit reference must
     * be present whenever the status is transferring.
     */
    public final static void checkRecord(DynamicObject dynamicObject, RiskHandlerEnum riskHandlerEnum) {
        String status = dynamicObject.getString("status");
        if (RiskHandlerEnum.RISK.getCode().equalsIgnoreCase(riskHandlerEnum.getCode())
                || RiskHandlerEnum.NORMAL.getCode().equalsIgnoreCase(riskHandlerEnum.getCode())
                || RiskHandlerEnum.GUIDE.getCode().equalsIgnoreCase(riskHandlerEnum.getCode())) {
            if (DealStatusEnum.DONE.getCode().equalsIgnoreCase(status)) {
                throw new KDBizException(ResManager.loadKDString("“已处理”状态的风险结果不能再录入处理指引。", "RiskDealUtil_0", "taxc-tctrc-common", new Object[0]));
            }
            if (DealStatusEnum.CHANING.getCode().equalsIgnoreCase(status)) {
                DynamicObject transmitobj = (DynamicObject) dynamicObject.get("transmit");
                String transmit = transmitobj.getString("id");
                // User ids are compared as strings, ignoring case.
                if (!RequestContext.get().getUserId().equalsIgnoreCase(transmit)) {
                    throw new KDBizException(ResManager.loadKDString("“转交中”状态的风险结果不能被其他人录入处理指引（只有转交后的处理人可以录指引）。", "RiskDealUtil_1", "taxc-tctrc-common", new Object[0]));
                }
            }
        } else if (RiskHandlerEnum.TRANSMIT.getCode().equalsIgnoreCase(riskHandlerEnum.getCode())) {
            if (DealStatusEnum.DONE.getCode().equalsIgnoreCase(status)) {
                throw new KDBizException(ResManager.loadKDString("“已处理”状态的风险结果不能进行转交。", "RiskDealUtil_2", "taxc-tctrc-common", new Object[0]));
            }
            if (DealStatusEnum.CHANING.getCode().equalsIgnoreCase(status)) {
                DynamicObject transmitobj = (DynamicObject) dynamicObject.get("transmit");
                String transmit = transmitobj.getString("id");
                if (!RequestContext.get().getUserId().equalsIgnoreCase(transmit)) {
                    throw new KDBizException(ResManager.loadKDString("无权操作 '转交中'的风险结果。", "RiskDealUtil_3", "taxc-tctrc-common", new Object[0]));
                }
            }

        }
    }

    /**
     * A to-do status is always refused, and a transferring status is refused unless the current
     * user is the transfer target. All other statuses, including done, pass. The risk reference is
     * read before the status test, so it must be set even for results that would pass.
     */
    public final static void undoCheck(DynamicObject dynamicObject) {
        String errormsg = null;
        String status = dynamicObject.getString("status");
        DynamicObject riskobj = (DynamicObject) dynamicObject.get("risk");
        String riskNumber = riskobj.getString("number");
        if (DealStatusEnum.TO_DO.getCode().equalsIgnoreCase(status)) {
            errormsg = String.format(ResManager.loadKDString("风险编号“%s”状态是待处理，不能进行取消处理操作。", "RiskDealUtil_4", "taxc-tctrc-common", new Object[0]), riskNumber);
        } else if (DealStatusEnum.CHANING.getCode().equalsIgnoreCase(status)) {
            DynamicObject transmitobj = (DynamicObject) dynamicObject.get("transmit");
            String transmit = transmitobj.getString("id");
            if (!RequestContext.get().getUserId().equalsIgnoreCase(transmit)) {
                errormsg = String.format(ResManager.loadKDString("风险编号“%1$s”状态是 “%2$s”，必须是转交人才能进行处理。", "RiskDealUtil_5", "taxc-tctrc-common", new Object[0]), riskNumber, DealStatusEnum.CHANING.getName());
            }
        }
        // The message is built in the branches above and thrown once here, so a null message means
        // the check passed.
        if (StringUtil.isNotEmpty(errormsg)) {
            throw new KDBizException(errormsg);
        }
    }
}
