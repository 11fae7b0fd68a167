/*
 * Opens the sampling result view on the result that Results.calc makes from plan 7002 for February
 * and checks its panel and embedded list. The panel key carries the first stored result record's
 * primary key, and its text begins with the rule sentence and the item title. The child list runs
 * over tdm_declare_zzs and shows one row. That row's id is the index stored on the record's first
 * entry row, and its columns are id, sales and tax.
 */
package kd.taxc.tctrc.formplugin.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;

public class SamplingResultPluginTest {

    /** One panel per result record; the embedded list shows the record's rows, a column per configured field. */
    @Test
    public void listsTheSampledRows() {
        FormView view = Results.open("tctrc_resultview_sampling", "resultid", Results.calc(7002, "2024-02-01", "2024-02-29"));
        DynamicObject record = Store.get().rows("tctrc_result_records").get(0);
        assertTrue(FormView.text(view.getCustomControlMetas().get(0))
                .startsWith("[FlexPanelApEntityRow_" + record.getPkValue() + "] 存在以下情况时判定为风险。 | 销售额超过10万元"));

        ListView list = (ListView) view.getChildren().get(0);
        assertEquals("tdm_declare_zzs", list.getListEntity());
        assertEquals(1, list.getBillList().getRows().size());
        assertEquals(record.getDynamicObjectCollection("entryentity").get(0).getLong("index"),
                list.getBillList().getRows().get(0).getLong("id"));
        assertTrue(list.describe(null).matches("(?s).*\\[0] \\{id=\\d+, sales=\\d+, tax=\\d+}.*"));
    }
}
