package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormView;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.util.DateUtils;
import kd.taxc.tctrc.formplugin.TestData;

/**
 * Results made by the engine for a run plan of result/result.json, and the result views opened on them.
 */
class Results {

    /** Loads the data as user 1 and calculates the plan for the months start..end; the last result's id. */
    static long calc(long planId, String start, String end) {
        // Each call loads the data file again before calculating.
        TestData.load("result/result.json");
        RequestContext.get().setUserId(1L);
        DynamicObject[] plans = BusinessDataServiceHelper.load("tctrc_risk_run_list", "id,risk,runorg,assignorg,plannumber",
                new QFilter[]{new QFilter("id", "=", planId)});
        List<DynamicObject> results = new ArrayList<>();
        // The engine appends each result it writes to the list. The last one is taken as the
        // latest month's.
        RiskService.cal(null, results, plans, DateUtils.stringToDate(start), DateUtils.stringToDate(end), "test", false);
        // An empty list here throws IndexOutOfBoundsException.
        return results.get(results.size() - 1).getLong("id");
    }

    /**
     * params are key/value pairs. An odd count throws at the last key, a non-String key throws
     * ClassCastException, and a repeated key keeps the later value.
     */
    static FormView open(String formId, Object... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(map);
        // The form opens with no parent view.
        return FormView.open(parameter, null);
    }
}
