/*
 * Dialog that lists the scores defined for one risk level and returns the chosen score to its
 * parent. The level id comes in as the custom parameter levelId and is used to fill the entry when
 * new data is created. On the OK button, the first selected row's score is returned under the key
 * score, then the dialog closes.
 */
package kd.taxc.tctrc.formplugin.definition;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tctrc.formplugin.service.RiskScoreService;

public class RiskScoreDialogPlugin extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";
    private static final String LEVEL_ID = "levelId";
    private static final String ENTRY_ENTITY = "entryentity";

    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null && customParams.containsKey(LEVEL_ID)) {
            String levelId = (String) customParams.get(LEVEL_ID);
            // levelId arrives as a string and is parsed to a long for the lookup. If the list is
            // null or empty, the entry is left as it is.
            List<String> scorelist = RiskScoreService.getScoresByLevelId(Long.parseLong(levelId));
            if (scorelist != null && scorelist.size() > 0) {
                this.setScoreEntry(scorelist);
            }
        }
    }

    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button && "btnok".equals(((Button) source).getKey())) {
            EntryGrid entryList = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryList.getSelectRows();
            // With no row selected, a tip is shown and the dialog stays open.
            if (selectRows.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“得分”。", "RiskScoreDialogPlugin_0", "taxc-tctrc-formplugin", new Object[0]));
                return;
            }
            Map<String, String> result = new HashMap();
            // Only the first selected row is returned. String.valueOf turns an empty score into
            // the text null.
            result.put("score", String.valueOf(this.getModel().getValue("score", selectRows[0])));
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    private void setScoreEntry(List<String> scores) {
        if (scores == null) {
            return;
        }

        IDataModel model = this.getModel();
        // Existing rows are cleared first, so row i always holds scores[i]. For example, a list of
        // 5 and 10 gives two rows, 0 and 1.
        model.deleteEntryData(ENTRY_ENTITY);
        model.batchCreateNewEntryRow(ENTRY_ENTITY, scores.size());
        int row = 0;
        for (String score : scores) {
            this.getModel().setValue("score", score, row);
            row++;
        }
    }
}
