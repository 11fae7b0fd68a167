// Stand-in for the host platform's code rule service: numbers from a counter per entity.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    /** Takes the next number of the entity's counter and writes it to the object's billno. */
    String getNumber(String entity, DynamicObject data, String orgId);

    /** The number last given to the object, or null. */
    String readNumber(String entity, DynamicObject data, String orgId);
}
