/*
 * Static helpers that turn platform dynamic objects into lists, build a row schema from column
 * descriptors, and decide whether a risk run result may be recalculated. The recalculation check
 * writes each refused case into a map the caller owns, so one map can collect refusals across a
 * whole batch. The only shared state is a constant field name.
 */
package kd.taxc.tctrc.common.util.biz;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.tctrc.common.entity.risk.RowMetaMsgInfo;
import kd.taxc.tctrc.common.enums.DealStatusEnum;

/**
 * @desc 通用工具
 */
public class BizCommomUtil {

    private static final String FIELD_STATUS = "status";


    /**
     * Applies the function to each element in iteration order, so the output list lines up with
     * the input. An empty collection gives an empty list.
     */
    public static <T> List<T> getListValByDynamicObjectCollection(DynamicObjectCollection dynamicObjects, Function<DynamicObject, T> function) {
        List<T> list = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            list.add(function.apply(dynamicObject));
        }
        return list;
    }

    /**
     * Returns a mutable one-element list, so callers can treat a single object the same way as a
     * collection. The object goes to the function as is.
     */
    public static <T> List<T> getListValByDynamicObject(DynamicObject dynamicObject, Function<DynamicObject, T> function) {
        List<T> list = new ArrayList<>();
        list.add(function.apply(dynamicObject));
        return list;
    }

    /**
     * Fills two parallel arrays so that index i holds the display field and data type of the i-th
     * descriptor, which keeps the schema in list order. An empty list is refused with a business
     * exception before any array is sized.
     */
    public static RowMeta createRowMeta(List<RowMetaMsgInfo> rowMetaMsgInfos) {
        if (CollectionUtils.isEmpty(rowMetaMsgInfos)) {
            throw new KDBizException(ResManager.loadKDString("列信息不能为空", "BizCommomUtil_0", "taxc-tctrc-common", new Object[0]));
        }
        String[] fields = new String[rowMetaMsgInfos.size()];
        DataType[] dataTypes = new DataType[rowMetaMsgInfos.size()];
        int i = 0;
        for (RowMetaMsgInfo rowMetaMsgInfo : rowMetaMsgInfos) {
            fields[i] = rowMetaMsgInfo.getDisplayField();
            dataTypes[i] = rowMetaMsgInfo.getDataType();
            i++;
        }
        return RowMetaFactory.createRowMeta(fields, dataTypes);
    }

    /**
     * Returns true when there is no result to block, or when its status is not the done code
     * (compared ignoring case). A done result is refused: its datestring is added under a key
     * built from the risk number and run org name, and false is returned. For example, two done
     * results for the same risk and org with months A and B leave one key mapped to [A, B].
     */
    public static boolean isCanCal(DynamicObject resultObj, Map<String, List<String>> errorMap) {
        if (ObjectUtils.isEmpty(resultObj)) {
            return true;
        }
        //已处理状态不能重新计算
        if (DealStatusEnum.DONE.getCode().equalsIgnoreCase(resultObj.getString(FIELD_STATUS))) {
            String key = String.format(ResManager.loadKDString("风险名称“%1$s”，运行组织“%2$s”，", "BizCommomUtil_1", "taxc-tctrc-common",
                    new Object[0]), resultObj.getDynamicObject("risk").getString("number"),
                    resultObj.getDynamicObject("runorg").getString("name"));
            List<String> months = errorMap.get(key);
            // The list is created when the key is new, and the put below is what stores that new
            // list in the map.
            if (CollectionUtils.isEmpty(months)) {
                months = new ArrayList<>();
            }
            months.add(resultObj.getString("datestring"));
            errorMap.put(key, months);
            return false;
        }
        return true;
    }
}
