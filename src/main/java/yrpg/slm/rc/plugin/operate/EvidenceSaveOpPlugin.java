/*
 * Before saving, each audit line uploaded today is marked overdue or not overdue. The limit is a
 * day count found for the bill's sales team in yrpg_saleteam_invoicedate. Days are counted between
 * midnight of the invoice date and midnight of the upload date, and the overdue flag and excess
 * days are written back onto the line.
 */
package yrpg.slm.rc.plugin.operate;

import cn.romens.cloud.xdepot.algo.RMAlgoQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;

/**
 * 业务凭证录入保存操作
 */
public class EvidenceSaveOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			Date jdeinvoiceDate = bill.getDate("yrpg_jdeinvoice_date");
			// A bill without an invoice date has no day to count from and is left untouched.
			if (jdeinvoiceDate == null) {
				continue;
			}
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(jdeinvoiceDate);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			Date dateWithoutTime = calendar.getTime(); // 获取不带时分秒的日期

			// 获取今天的日期（不带时间部分）
			Calendar todayCalendar = Calendar.getInstance();
			todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
			todayCalendar.set(Calendar.MINUTE, 0);
			todayCalendar.set(Calendar.SECOND, 0);
			todayCalendar.set(Calendar.MILLISECOND, 0);
			Date todayStart = todayCalendar.getTime();
			// A result of -1 means the team has no active overdue rule, and then the whole bill is
			// left untouched.
			int daysOverdue = getDayOverdue((Long)bill.getDynamicObject("yrpg_sales_team").getPkValue());
			if (daysOverdue >= 0) {
				DynamicObjectCollection auditLines = bill.getDynamicObjectCollection("yrpg_modify_entity");
				//循环回写是否逾期
				for (DynamicObject auditLine : auditLines) {
					Date uploadDate = auditLine.getDate("yrpg_upload_date");
					Calendar calendarUploadDate = Calendar.getInstance();
					calendarUploadDate.setTime(uploadDate);
					calendarUploadDate.set(Calendar.HOUR_OF_DAY, 0);
					calendarUploadDate.set(Calendar.MINUTE, 0);
					calendarUploadDate.set(Calendar.SECOND, 0);
					calendarUploadDate.set(Calendar.MILLISECOND, 0);
					Date newUploadDate = calendarUploadDate.getTime(); // 获取不带时分秒的日期

					// 计算两个日期之间的差值（毫秒）
					long diffInMillies = Math.abs(newUploadDate.getTime() - dateWithoutTime.getTime());
					// 将差值转换为天数
					int diffInDays = (int) TimeUnit.MILLISECONDS.toDays(diffInMillies);
					// Only lines uploaded today are rewritten. Older lines keep the flags set when
					// they were saved.
					if (newUploadDate.equals(todayStart)) {
						// With a limit of 10, a 12-day gap gives overdue with 2 days, a 10-day gap
						// gives overdue with 0 days, and a 9-day gap gives not overdue.
						if (diffInDays >= daysOverdue) {
							auditLine.set("yrpg_outdate", true);
							auditLine.set("yrpg_outday", diffInDays - daysOverdue);
						} else {
							auditLine.set("yrpg_outdate", false);
							auditLine.set("yrpg_outday", 0);
						}
					}


				}
			}
		}
	}

	/**
	 * The query looks up the limit for a sales team, counting only rules with yrpg_overdue_upload
	 * set. With no ordering given, it takes whichever row comes first and returns -1 when none
	 * match.
	 */
	public int getDayOverdue(Long saleteam) {
		int daysOverdue = -1;
		QFilter qFilter = new QFilter("yrpg_saleteam", "=", saleteam);
		qFilter.and("yrpg_overdue_upload", "=", true);
		DataSet dataSet = RMAlgoQuery.queryDataSet("yrpg_saleteam_invoicedate",
				"yrpg_days_overdue", qFilter.toArray(), null);
		if (!dataSet.isEmpty()) {
			Row row = dataSet.next();
			daysOverdue =  row.getInteger("yrpg_days_overdue");
		}
		dataSet.close();
		return  daysOverdue;
	}
}
