/*
 * Checks that the scheduled risk calculation task skips a run plan made due today and writes no
 * run result. load() rebuilds the shared test store and host from the engine.json resource. The
 * test then edits one plan, captures the task's log output, and checks for the skip message and an
 * empty result table.
 */
package kd.taxc.tctrc.business;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

public class RiskCalTaskTest {

    /** A fresh store with the engine's test data (elements, data source, declarations, risks, run plans). */
    public static void load() {
        // Clearing the store and resetting the host first means each test starts from the same
        // data, whatever earlier tests saved.
        Store.get().clear();
        Host.reset();
        // The \\A delimiter matches only at the start of input, so next() returns the whole
        // resource as one string for JSON parsing.
        try (Scanner in = new Scanner(RiskCalTaskTest.class.getResourceAsStream("/engine/engine.json"), "UTF-8")) {
            Store.get().load(JSON.parseObject(in.useDelimiter("\\A").next()));
        }
    }

    @Test
    public void plansDueTodayAreSkippedWithoutALicence() {
        load();
        DynamicObject plan = Store.get().find("tctrc_risk_run_list", 7001L);
        // Setting day to today's day of the month makes the plan's run day match the current date;
        // saving puts the edit in the store the task reads.
        plan.set("day", String.valueOf(Calendar.getInstance().get(Calendar.DATE)));
        SaveServiceHelper.save(new DynamicObject[]{plan});
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Info logging is switched on and System.err redirected so the skip message can be
        // asserted; the finally block restores both even if execute throws, so later tests see
        // normal output.
        System.setProperty("kd.log.info", "true");
        System.setErr(new PrintStream(log, true));
        try {
            new RiskCalTask().execute(RequestContext.get(), new HashMap<>());
        } finally {
            System.setErr(err);
            System.clearProperty("kd.log.info");
        }
        assertTrue(log.toString().contains("跳过记录 fid [7001]"));
        assertTrue(Store.get().rows("tctrc_risk_run_result").isEmpty());
    }
}
