/*
 * Wraps the platform permission check and reduces its result to a plain Boolean.
 */
package kd.taxc.tctrc.business.org;

import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * @description:  TCTRC 组织相关统一层
 */
public class TctrcTaxorgCommonBusiness {

	/**
	 * Returns false when the helper gives no result or a code other than the success code. Only a
	 * successful result returns its data flag, so any failed check reads as no permission.
	 */
	public static Boolean checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
		TaxResult<Boolean> taxResult = PermDataServiceHelper.checkPermission(userId, orgId, appId, entityNum, permItemId);
		boolean hasSpecificPerm = false;
		if (EmptyCheckUtils.isNotEmpty(taxResult) && StringUtils.equals(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), taxResult.getCode())) {
			hasSpecificPerm = taxResult.getData();
		}
		return hasSpecificPerm;
	}

}
