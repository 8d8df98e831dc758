// Stand-in for the vendor framework's report form plug-in base: the host's form plug-in with the
// report's query check and its grid columns' sort and filter settings.
package rm.fsdk.biz.report;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class RMAbstractReportFormPlugin extends AbstractFormPlugin {

    /** Whether the report may be queried with this filter; false stops the query. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }
}
