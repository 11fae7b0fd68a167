/*
 * Loads the riskrun.json fixture into the test store and checks how many run plans, run results
 * and handling records RiskRunService returns for a one-month period, with and without a status
 * filter.
 */
package kd.taxc.tctrc.business.service.riskrun;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.Store;
import kd.taxc.tctrc.common.util.DateUtils;

public class RiskRunServiceTest {

    @Test
    public void countsPlansResultsAndHandlingsOfThePeriod() {
        // The store is cleared first so rows left by other tests cannot change the counts.
        Store.get().clear();
        InputStream in = getClass().getClassLoader().getResourceAsStream("common/riskrun.json");
        Store.get().load(JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next()));
        Date begin = DateUtils.stringToDate("2023-05-01");
        Date end = DateUtils.stringToDate("2023-06-01");

        // 计划按上次运行时间（含两端）；许可状态：无组织获得许可（B），未许可（A）为组织表中的组织
        assertEquals(3, RiskRunService.getRiskRunList(begin, end, null).size());
        assertEquals(0, RiskRunService.getRiskRunList(begin, end, "B").size());
        assertEquals(2, RiskRunService.getRiskRunList(begin, end, "A").size());
        // 结果按运行时间（不含截止），排除等级4、5
        assertEquals(2, RiskRunService.getRiskRunResult(begin, end).size());
        // Handling records are filtered by status only, not by the period; two records have status
        // 0 or 2.
        assertEquals(2, RiskRunService.getHandleListByStatus(Arrays.asList("0", "2")).size());
    }
}
