// Part of the host platform stand-in: an open report form ("view": "kd.bos.stub.ReportView"). Its
// header fields are the filter panel; "query" runs the search in the host's order (verifyQuery,
// beforeQuery, the query plug-in named by the metadata's "query", its columns, afterCreateColumn,
// its data set into the report list); a refresh searches again.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {
    private final ReportQueryParam queryParam = new ReportQueryParam();

    public ReportView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    @Override
    protected void start() {
        super.start();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).initDefaultQueryParam(queryParam);
            }
        }
    }

    /** The report list of the form: the first control the metadata declares as a ReportList. */
    public ReportList getReportList() {
        JSONObject types = decl.getJSONObject("controls");
        for (String key : types.keySet()) {
            if ("ReportList".equals(types.getString(key))) {
                return getControl(key);
            }
        }
        throw new IllegalStateException(parameter.getFormId() + " declares no ReportList");
    }

    /** The user's search. The filters that plug-ins added to the query parameter stay for the next search. */
    public void query() {
        FilterInfo filter = queryParam.getFilter();
        filter.getFilterItems().clear();
        DynamicObject data = model.getDataEntity();
        for (String field : data.getDynamicObjectType().getFields().keySet()) {
            filter.getFilterItems().add(new FilterItemInfo(field, data.get(field)));
        }
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(queryParam)) {
                return;
            }
        }
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(queryParam);
            }
        }
        ReportList list = getReportList();
        try {
            AbstractReportListDataPlugin query = (AbstractReportListDataPlugin) Class.forName(decl.getString("query")).newInstance();
            query.setQueryParam(queryParam);
            List<AbstractReportColumn> columns = query.getColumns(list.createColumns());
            CreateColumnEvent evt = new CreateColumnEvent(list, columns);
            for (AbstractFormPlugin p : plugins) {
                if (p instanceof AbstractReportFormPlugin) {
                    ((AbstractReportFormPlugin) p).afterCreateColumn(evt);
                }
            }
            list.setData(columns, query.query(queryParam, null));
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        Host.log(parameter.getFormId() + " queried " + list.getRowCount() + " rows");
    }

    /**
     * A refresh of a report runs its search again; the client then selects the selected card of a
     * card entry again, which the form hears as a click on that card.
     */
    @Override
    public void refresh() {
        query();
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof CardEntry && ((CardEntry) c).getSelectRows().length > 0) {
                ((CardEntry) c).rowClick(((CardEntry) c).getSelectRows()[0]);
            }
        }
    }

    @Override
    public void command(String cmd, List<String> args) {
        if ("query".equals(cmd)) {
            query();
        } else {
            super.command(cmd, args);
        }
    }
}
