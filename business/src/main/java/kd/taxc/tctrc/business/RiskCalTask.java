/*
 * Scheduled job that runs risk calculations for each run-list record whose configured day equals
 * today's day of the month. execute collects those ids with getRunIdList and passes them to task.
 * task loads each record, checks its run organization's license, and then calls RiskService.cal
 * over the current month, quarter, half year or year. The choice depends on the risk's period type
 * and the record's month field. All records are processed inside one required transaction, so an
 * exception on any record marks the whole run for rollback.
 */
package kd.taxc.tctrc.business;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.element.TimeDeviatedEnum;
import kd.taxc.tctrc.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tctrc.common.task.RiskService;
import kd.taxc.tctrc.common.util.DateUtils;

public class RiskCalTask extends AbstractTask {

    private Log logger = LogFactory.getLog(RiskCalTask.class);

    /**
     * Entity name used both to read the metadata for loading full records and to query the ids of
     * today's records.
     */
    public static final String RISK_RUN_LIST = "tctrc_risk_run_list";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        this.task(getRunIdList());
    }

    private void task(List<Long> list) {
        // One transaction covers every record; the catch marks it for rollback and rethrows, and
        // the finally block closes the handle on either path.
        TXHandle txHandle = TX.required();
        try{
            logger.info("开始执行定时任务。");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(RISK_RUN_LIST);
            //获取当前月 1月从0开始
            int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
            // Per-run caches of license results keyed by organization id. Each organization is
            // checked at most once even when many records share it, and a failed organization's
            // later records are skipped without another check.
            List<Long> hasRightOrgIds = new ArrayList<>(10);
            List<Long> noRightOrgIds = new ArrayList<>(10);
            // Counts every record that passed the license check, including those whose period did
            // not match and were not calculated, so the logged skipped figure covers license skips
            // only.
            Long count = 0L;
            for (Long id : list) {
                //先加载该数据 需要跳出的还是跳出
                DynamicObject objArray = BusinessDataServiceHelper.loadSingle(id, (DynamicObjectType)dataEntityType);
                Long orgid = objArray.getLong("runorg.id");
                if (noRightOrgIds.contains(orgid)) {
                    logger.info("跳过记录 fid [" + id + "] ,记录的运行组织未授权，请联系管理员授权");
                    continue;
                }
                if (!hasRightOrgIds.contains(orgid)) {
                    if (this.licenseCheck(objArray)) {
                        logger.info("跳过记录 fid [" + id + "] ,记录的运行组织未授权，请联系管理员授权");
                        noRightOrgIds.add(orgid);
                        continue;
                    } else {
                        hasRightOrgIds.add(orgid);
                    }
                }
                List<DynamicObject> resultList = new ArrayList<>(10);
                //根据执行时间做执行操作
                DynamicObject risk = objArray.getDynamicObject("risk");
                //获取risk的类型 分为 月 季 半年 年 只有月是按照当前时间运行的
                String caltype = risk.getString("caltype");
                //获取配置的运行月份
                String runmonth = objArray.getString("month");
                String desc = ResManager.loadKDString("定时计算运行", "RiskCalTask_0", "taxc-tctrc-business", new Object[0]);
                // Monthly risks ignore the month field and calculate over the current calendar
                // month on every run; the other types also need the month field to match.
                if (caltype.equals(TimeDeviatedEnum.TIME_DEVIATION_MONTH.getDeviatedType())) {
                    RiskService.cal( null, resultList, new DynamicObject[]{objArray}, DateUtils.getFirstDateOfMonth(new Date()), DateUtils.getLastDateOfMonth(new Date()), desc, Boolean.TRUE);
                } else if (caltype.equals(TimeDeviatedEnum.TIME_DEVIATION_SEASON.getDeviatedType())) {
                    //季度
                    if (runmonth.equals(month % 3 + "") || (runmonth.equals("3") && month % 3 == 0)) {
                        //当前月为季度内的指定月份时开始计算
                        //获取季度的开始时间和结束时间
                        Date startdate = DateUtils.getFirstDateOfSeason(new Date());
                        // Reached only when runmonth gives the current month's place in its
                        // quarter: month % 3 is 1 or 2 for the first two months and 0 for the
                        // third, which pairs with "3". In May, 5 % 3 = 2 runs a record set to "2";
                        // in June, 0 matches "3".
                        Date endDate = DateUtils.getLastDateOfSeason(new Date());
                        RiskService.cal(null, resultList, new DynamicObject[]{objArray}, startdate, endDate, desc, Boolean.TRUE);
                    }
                } else if (caltype.equals(TimeDeviatedEnum.TIME_DEVIATION_YEAR.getDeviatedType())) {
                    //年
                    if (runmonth.equals(month + "")) {
                        //当前为指定月份
                        //获取年度的开始时间和结束时间
                        Date startdate = DateUtils.getFirstDateOfYear(new Date());
                        // Yearly risks run only when the month field equals the current month
                        // number itself, for example "12" in December.
                        Date endDate = DateUtils.getLastDateOfYear(new Date());
                        RiskService.cal( null, resultList, new DynamicObject[]{objArray}, startdate, endDate, desc, Boolean.TRUE);
                    }
                } else if (caltype.equals(TimeDeviatedEnum.TIME_DEVIATION_HALF_YEAR.getDeviatedType())) {
                    // Same scheme over six-month halves: month % 6 gives positions 1 to 5, and 0
                    // for the sixth month pairs with "6". In August, 8 % 6 = 2; in December the
                    // result is 0, which matches "6". Because && binds tighter than ||, either
                    // match is enough.
                    if (runmonth.equals(month % 6 + "") || runmonth.equals("6") && month % 6 == 0) {
                        //半年
                        //获取半年度的开始时间和结束时间
                        Date startdate = DateUtils.getFirstDateOfHalfYear(new Date());
                        Date endDate = DateUtils.getLastDateOfHalfYear(new Date());
                        RiskService.cal(null, resultList, new DynamicObject[]{objArray}, startdate, endDate, ResManager.loadKDString("定时计算运行", "RiskCalTask_0", "taxc-tctrc-business", new Object[0]), Boolean.TRUE);
                    }
                }
                count++;
            }
            logger.info("定时任务执行成功 : 一共执行【" + count + "】条,跳过【" + (list.size() - count) + "】条。共计【" + list.size() + "】条");
            logger.info("结束");
        }catch (Exception e){
            logger.error("定时任务失败，失败原因：" + e, e);
            txHandle.markRollback();
            // Rethrown so that the scheduler records the run as failed.
            throw e;
        }finally {
            txHandle.close();
        }

    }

    //返回true表示运行组织未通过授权校验
    private boolean licenseCheck(DynamicObject object) {
        if (LicenseCheckServiceHelper.check(object.getString("runorg.id"), null, "tctrc")) {
            return true;
        }
        this.logger.info("license校验通过 orgid" + object.getString("runorg.id"));
        return false;
    }

    private List<Long> getRunIdList() {
        //获取当前日期
        Calendar cale = Calendar.getInstance();
        //获取当月的第几天
        int day = cale.get(Calendar.DATE);
        List<Long> idsList = new ArrayList<>();
        // The day field is compared with the unpadded text of today's day of the month, e.g. "5"
        // on the fifth, not "05". Only ids are selected here, and task loads the full records one
        // by one.
        QFilter dayFilter = new QFilter("day", "=", day+"");
        DynamicObjectCollection list = QueryServiceHelper.query(RISK_RUN_LIST, " id ", new QFilter[]{dayFilter});
        for (DynamicObject doc : list) {
            idsList.add(doc.getLong("id"));
        }
        return idsList;
    }
}
