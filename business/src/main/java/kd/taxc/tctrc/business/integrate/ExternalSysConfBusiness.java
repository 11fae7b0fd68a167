/*
 * Loads the external system configuration bill whose "number" field matches the given code; the
 * factory reads that number and the Xinke service reads its JSON config.
 */
package kd.taxc.tctrc.business.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExternalSysConfBusiness {

    /**
     * 外部系统配置单
     */
    private static final String EXTERNAL_SYS_CONF = "tctrc_external_sys_conf";

    /**
     * 根据编号获取外部系统配置单
     * @param number
     * @return
     */
    public static DynamicObject getExternalSysConfByNumber(String number){
        return BusinessDataServiceHelper.loadSingle(EXTERNAL_SYS_CONF, new QFilter[]{
                new QFilter("number", "=", number)
        });
    }
}
