// Stand-in for the vendor framework's report query plug-in base: the report's data set, its query
// parameter, and the grid's column header filters as one filter per column.
package rm.fsdk.biz.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

public abstract class RMAbstractReportQueryPlugin {

    protected Map<String, QFilter> headFilterMap = new HashMap<>();
    private ReportQueryParam queryParam;

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** Hands the plug-in the parameter the report is queried with. */
    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** Fills headFilterMap: the header filters of each column joined by and, keyed by the column. */
    protected void initHeadFilterMap(FilterInfo filter) {
        headFilterMap.clear();
        for (QFilter f : filter.getHeadFilters()) {
            QFilter column = headFilterMap.get(f.getProperty());
            if (column == null) {
                headFilterMap.put(f.getProperty(), f);
            } else {
                column.and(f);
            }
        }
    }
}
