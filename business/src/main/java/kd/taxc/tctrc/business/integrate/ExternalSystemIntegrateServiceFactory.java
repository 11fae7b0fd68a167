/*
 * Chooses the integration service for an external system configuration. The configuration's
 * "number" is matched against the system codes held in ExternalSystemEnum, and the matching
 * constant's function builds the service from that same configuration. A code with no match, null
 * included, yields null, so callers must check the result before use.
 */
package kd.taxc.tctrc.business.integrate;

import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tctrc.business.integrate.xinke.XinkeIntegrateServiceImpl;

public class ExternalSystemIntegrateServiceFactory {

    /**
     * Each constant pairs a system code with a constructor for its service; supporting another
     * system means adding a constant here.
     */
    enum ExternalSystemEnum{

        XIN_KE("xinke", (config) -> {return new XinkeIntegrateServiceImpl(config);});

        private String systemCode;
        private Function<DynamicObject, ExternalSystemIntegrateService> serviceFunc;

        ExternalSystemEnum(String systemCode, Function<DynamicObject, ExternalSystemIntegrateService> serviceFunc) {
            this.systemCode = systemCode;
            this.serviceFunc = serviceFunc;
        }

        public String getSystemCode() {
            return systemCode;
        }

        public Function<DynamicObject, ExternalSystemIntegrateService> getServiceFunc() {
            return serviceFunc;
        }

        /**
         * Linear scan over the constants; returns null when no code equals the argument.
         */
        public static ExternalSystemEnum getEnumBySystemCode(String systemCode){
            for (ExternalSystemEnum value : values()) {
                if(value.getSystemCode().equals(systemCode)){
                    return value;
                }
            }
            return null;
        }
    }


    public static ExternalSystemIntegrateService
                 getExternalSystemIntegrateServiceByConfig(DynamicObject externalSysConfig){
        String systemCode = externalSysConfig.getString("number");
        ExternalSystemEnum externalSystemEnum = ExternalSystemEnum.getEnumBySystemCode(systemCode);
        if(externalSystemEnum == null){
            return null;
        }
        // The whole configuration object is passed to the service, which reads its own settings
        // from it.
        return externalSystemEnum.getServiceFunc().apply(externalSysConfig);
    }
}
