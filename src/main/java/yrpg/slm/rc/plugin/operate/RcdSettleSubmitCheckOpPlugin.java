/*
 * Recalculates a settlement bill's two summary tables from its detail rows after the operation has
 * executed, and adds summary rows for details not yet covered. Product rows in
 * rm_rcd_settle_ask_goods are keyed by material primary key. Customer rows in
 * yrpg_rm_cust_merge_co are keyed by the dealer and customer pair, with an empty side written as
 * "null". Existing rows are refreshed first, then each detail is checked for a matching row, and
 * the unmatched details are grouped into new rows with their amounts summed. The changed bills are
 * written back in one update at the end.
 */
package yrpg.slm.rc.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 按明细汇总产品行和客户行，客户汇总维度：yrpg_dealer_base（经销商），yrpg_result_base（客户）
 */
public class RcdSettleSubmitCheckOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private  static Log logger=LogFactory.getLog(RcdSettleSubmitCheckOpPlugin.class);
	/**
	 * Loads the detail, product summary and customer summary fields that the recalculation reads
	 * and writes; without them the entries would not carry these values.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("entryentity.rm_materialid");//物料
		e.getFieldKeys().add("entryentity.rm_the_apply_rc");//本次申请返利
		e.getFieldKeys().add("entryentity.rm_cite_rc");//引用返利
		e.getFieldKeys().add("entryentity.rm_after_pay_rc");//实付返利
		e.getFieldKeys().add("entryentity.rm_dealer");//经销商
		e.getFieldKeys().add("entryentity.rm_customerid");//客户
		e.getFieldKeys().add("entryentity.rm_materialid");//产品编码
		e.getFieldKeys().add("entryentity.rm_qty");//本次请求数量
		e.getFieldKeys().add("entryentity.rm_settlecurrency");//币种
		
		e.getFieldKeys().add("yrpg_rm_cust_merge_co.yrpg_dealer_base");//经销商
		e.getFieldKeys().add("yrpg_rm_cust_merge_co.yrpg_result_base");//客户
		e.getFieldKeys().add("yrpg_rm_cust_merge_co.yrpg_apply_mer");//本次申请返利
		e.getFieldKeys().add("yrpg_rm_cust_merge_co.yrpg_result");//引用返利
		e.getFieldKeys().add("yrpg_rm_cust_merge_co.yrpg_pay_merge");//实付返利
		e.getFieldKeys().add("yrpg_rm_cust_merge_co.yrpg_dealer_base");//经销商
		e.getFieldKeys().add("yrpg_rm_cust_merge_co.yrpg_result_base");//客户
		e.getFieldKeys().add("yrpg_rm_cust_merge_co.yrpg_currency_cust");//币种
		
		e.getFieldKeys().add("rm_rcd_settle_ask_goods.rm_the_apply_rc_a");//本次申请返利
		e.getFieldKeys().add("rm_rcd_settle_ask_goods.rm_cite_rc_a");//引用返利
		e.getFieldKeys().add("rm_rcd_settle_ask_goods.rm_after_pay_rc_a");//实付返利
		e.getFieldKeys().add("rm_rcd_settle_ask_goods.rm_materialid_a");//物料
		e.getFieldKeys().add("rm_rcd_settle_ask_goods.rm_qty_a");//数量
		
	}
	
	/**
	 * Changes every bill of the operation in memory; nothing is persisted until the update after
	 * the loop.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		
		DynamicObject[] bills=e.getDataEntities();
		for(DynamicObject bill:bills) {
		logger.info( bill.getString("billno")+"开始汇总");
			DynamicObjectCollection entryentity=bill.getDynamicObjectCollection("entryentity");//明细
			DynamicObjectCollection goods = bill.getDynamicObjectCollection("rm_rcd_settle_ask_goods");//产品
			// All three collections belong to the same bill object, so rows added to goods and
			// custs below become part of the bill that is updated at the end.
			DynamicObjectCollection custs = bill.getDynamicObjectCollection("yrpg_rm_cust_merge_co");//客户
			
			//重算已有的汇总行
			for(DynamicObject good:goods) {
				// Each existing product row starts from zero, so its totals are rebuilt from the
				// details rather than added to. For example, two details of material M with apply
				// amounts 100 and 50 give the row 150.
				BigDecimal goodApplyAmount=new BigDecimal(0);
				BigDecimal goodCiteAmount=new BigDecimal(0);
				BigDecimal goodPaidAmount=new BigDecimal(0);
			
				//遍历一下明细把同一种产品的返利加起来
				for(DynamicObject detail:entryentity) {
					// A detail without a material is skipped; a summary row without one throws.
					// Materials are compared by primary key.
					if(detail.getDynamicObject("rm_materialid")!=null && good.getDynamicObject("rm_materialid_a").getPkValue().equals(detail.getDynamicObject("rm_materialid").getPkValue())){
					goodApplyAmount=goodApplyAmount.add(detail.getBigDecimal("rm_the_apply_rc"));
					goodCiteAmount=goodCiteAmount.add(detail.getBigDecimal("rm_cite_rc"));
					goodPaidAmount=goodPaidAmount.add(detail.getBigDecimal("rm_after_pay_rc"));
					  }
				   }
				// Only the three amounts are rewritten for existing product rows; rm_qty_a keeps
				// its stored value.
				good.set("rm_the_apply_rc_a", goodApplyAmount);
				good.set("rm_cite_rc_a", goodCiteAmount);
				good.set("rm_after_pay_rc_a", goodPaidAmount);
			logger.info( bill.getString("billno")+"产品汇总");
			}
			
			// Customer rows are rebuilt the same way, matching on both keys; a row with no dealer
			// and no customer matches details where both are empty, since both keys are then
			// "null".
			for(DynamicObject cust:custs) {
				BigDecimal custApplyAmount=new BigDecimal(0);
				BigDecimal custCiteAmount=new BigDecimal(0);
				BigDecimal custPaidAmount=new BigDecimal(0);
				
				//空值按"null"参与比较
				String custDealerKey=cust.getDynamicObject("yrpg_dealer_base")==null?"null":cust.getDynamicObject("yrpg_dealer_base").getPkValue().toString();
				String custCustomerKey=cust.getDynamicObject("yrpg_result_base")==null?"null":cust.getDynamicObject("yrpg_result_base").getPkValue().toString();
			
				//遍历一下明细把同一个客户的返利加起来
				for(DynamicObject detail:entryentity) {
					String detailDealerKey=detail.getDynamicObject("rm_dealer")==null?"null":detail.getDynamicObject("rm_dealer").getPkValue().toString();
					String detailCustomerKey=detail.getDynamicObject("rm_customerid")==null?"null":detail.getDynamicObject("rm_customerid").getPkValue().toString();
					
					// Both parts must match: a detail with dealer 1001 and customer 2002 adds
					// nothing to a row with dealer 1001 and no customer.
					if( (custDealerKey.equals(detailDealerKey) && custCustomerKey.equals(detailCustomerKey)) ){
						custApplyAmount=custApplyAmount.add(detail.getBigDecimal("rm_the_apply_rc"));
						custCiteAmount=custCiteAmount.add(detail.getBigDecimal("rm_cite_rc"));
						custPaidAmount=custPaidAmount.add(detail.getBigDecimal("rm_after_pay_rc"));
				}
			}
				// The currency yrpg_currency_cust is left unchanged on existing rows.
				cust.set("yrpg_apply_mer", custApplyAmount);
				cust.set("yrpg_result", custCiteAmount);
				cust.set("yrpg_pay_merge", custPaidAmount);
			logger.info( bill.getString("billno")+"客户汇总");
			}
			//先遍历明细，然后查看汇总中是否包含本产品，如果没有，那么新增该产品行，然后执行汇总
			//准备新增待汇总明细链表
			List<DynamicObject> goodNewList=new ArrayList<>();
			List<DynamicObject> custNewList=new ArrayList<>();
			// count is the 1-based position of the detail, used only in log messages.
			int count=0;
			// Each detail is checked against the summary rows as they stood before this pass; rows
			// added later are built from the two lists filled here.
			for(DynamicObject detail:entryentity) {
				count++;
				boolean isGoodNew=true;
				for(DynamicObject good:goods) {
					// The loop does not break on a match, so it keeps checking every summary row.
					// A detail without a material stays new here and is skipped by the add step below.
					if(detail.getDynamicObject("rm_materialid")!=null && good.getDynamicObject("rm_materialid_a").getPkValue().equals(detail.getDynamicObject("rm_materialid").getPkValue())){
						isGoodNew=false;						
					}
				}
				// Several details with the same new material all land in the list; they are merged
				// into one row below.
				if(isGoodNew) {
					goodNewList.add(detail);
				logger.info( bill.getString("billno")+"-明细第"+count+"行需要产品汇总" );
				}
				
				//遍历明细的客户是否客户汇总表里面有，没有的话，添加进去汇总
				logger.info( bill.getString("billno")+"-明细第"+count+"行" );
				//空值按"null"参与比较
				String detailDealerKey=detail.getDynamicObject("rm_dealer")==null?"null":detail.getDynamicObject("rm_dealer").getPkValue().toString();
				String detailCustomerKey=detail.getDynamicObject("rm_customerid")==null?"null":detail.getDynamicObject("rm_customerid").getPkValue().toString();
				boolean isCustNew=true;
				for(DynamicObject cust:custs) {
					String custDealerKey=cust.getDynamicObject("yrpg_dealer_base")==null?"null":cust.getDynamicObject("yrpg_dealer_base").getPkValue().toString();
					String custCustomerKey=cust.getDynamicObject("yrpg_result_base")==null?"null":cust.getDynamicObject("yrpg_result_base").getPkValue().toString();
										
					if( custDealerKey.equals(detailDealerKey) && custCustomerKey.equals(detailCustomerKey) ) {
						isCustNew=false;						
					}
				}
				// As with products, every detail of a pair with no summary row is listed, even
				// when several share that pair.
				if(isCustNew) {
					custNewList.add(detail);
					logger.info( bill.getString("billno")+"-明细第"+count+"行需要客户汇总" );
				}
			}
			logger.info( bill.getString("billno")+"-新增产品待汇总行:"+goodNewList.size());
			logger.info( bill.getString("billno")+"-新增客户待汇总行:"+custNewList.size());
			//将产品待汇总链表执行汇总
			Map addedKeys=new HashMap<>();
			// addedKeys stops a second row for a material already created in this pass. It also
			// holds the customer keys added below, and only whether a key is present is checked.
			for(DynamicObject goodNew:goodNewList) {
				if(goodNew.getDynamicObject("rm_materialid")!=null && addedKeys.get(goodNew.getDynamicObject("rm_materialid").getPkValue())==null) {
					// The new row takes the material, and its quantity and three amounts are
					// summed from every listed detail with that material, e.g. quantities 2 and 3
					// give 5.
					DynamicObject newGood = goods.addNew();
					newGood.set("rm_materialid_a", goodNew.getDynamicObject("rm_materialid"));
					BigDecimal goodApplyAmount=new BigDecimal(0);
					BigDecimal goodCiteAmount=new BigDecimal(0);
					BigDecimal goodPaidAmount=new BigDecimal(0);
					for(DynamicObject goodNew2:goodNewList) {
						if(goodNew2.getDynamicObject("rm_materialid")!=null && goodNew.getDynamicObject("rm_materialid").getPkValue().equals(goodNew2.getDynamicObject("rm_materialid").getPkValue())){
							// getInt drops any decimal part of the quantity.
							newGood.set("rm_qty_a", newGood.getInt("rm_qty_a")+goodNew2.getInt("rm_qty"));
							goodApplyAmount=goodApplyAmount.add(goodNew2.getBigDecimal("rm_the_apply_rc"));
							goodCiteAmount=goodCiteAmount.add(goodNew2.getBigDecimal("rm_cite_rc"));
							goodPaidAmount=goodPaidAmount.add(goodNew2.getBigDecimal("rm_after_pay_rc"));
						  }
					   }
					newGood.set("rm_the_apply_rc_a", goodApplyAmount);
					newGood.set("rm_cite_rc_a", goodCiteAmount);
					newGood.set("rm_after_pay_rc_a", goodPaidAmount);
					addedKeys.put(goodNew.getDynamicObject("rm_materialid").getPkValue(), "1");
					logger.info( bill.getString("billno")+"-汇总产品："+goodNew.getDynamicObject("rm_materialid").getString("name") );
				}
			}
			
			//将客户待汇总链表执行汇总
			for(DynamicObject custNew:custNewList) {
				// A detail with neither dealer nor customer gets no new customer row.
				if(custNew.getDynamicObject("rm_dealer")==null&&custNew.getDynamicObject("rm_customerid")==null) {
					continue;
				}
				//空值按"null"参与比较
				String dealerKey=custNew.getDynamicObject("rm_dealer")==null?"null":custNew.getDynamicObject("rm_dealer").getPkValue().toString();
				String customerKey=custNew.getDynamicObject("rm_customerid")==null?"null":custNew.getDynamicObject("rm_customerid").getPkValue().toString();
				
				// The key joins the two parts as text, e.g. dealer 1001 with no customer gives
				// "1001null".
				if(addedKeys.get(dealerKey+customerKey)==null) {
					DynamicObject newCust = custs.addNew();
					newCust.set("yrpg_dealer_base", custNew.getDynamicObject("rm_dealer"));
					newCust.set("yrpg_result_base", custNew.getDynamicObject("rm_customerid"));
					// The new row's currency comes from the first listed detail of that pair;
					// later details of the pair only add to the amounts.
					newCust.set("yrpg_currency_cust", custNew.getDynamicObject("rm_settlecurrency"));
					BigDecimal custApplyAmount=new BigDecimal(0);
					BigDecimal custCiteAmount=new BigDecimal(0);
					BigDecimal custPaidAmount=new BigDecimal(0);
					
					//遍历一下明细把同一个客户的返利加起来
					for(DynamicObject custNew2:custNewList) {
						String otherDealerKey=custNew2.getDynamicObject("rm_dealer")==null?"null":custNew2.getDynamicObject("rm_dealer").getPkValue().toString();
						String otherCustomerKey=custNew2.getDynamicObject("rm_customerid")==null?"null":custNew2.getDynamicObject("rm_customerid").getPkValue().toString();
							if( (dealerKey.equals(otherDealerKey) && customerKey.equals(otherCustomerKey)) ){
							custApplyAmount=custApplyAmount.add(custNew2.getBigDecimal("rm_the_apply_rc"));
							custCiteAmount=custCiteAmount.add(custNew2.getBigDecimal("rm_cite_rc"));
							custPaidAmount=custPaidAmount.add(custNew2.getBigDecimal("rm_after_pay_rc"));
							}
						}
					newCust.set("yrpg_apply_mer", custApplyAmount);
					newCust.set("yrpg_result", custCiteAmount);
					newCust.set("yrpg_pay_merge", custPaidAmount);
					// Recording the pair makes later details of the same pair skip this block,
					// since their amounts are already included in this row.
					addedKeys.put(dealerKey+customerKey, "1");
					logger.info( bill.getString("billno")+"-汇总客户："+(custNew.getDynamicObject("rm_customerid")==null?"null":custNew.getDynamicObject("rm_customerid").getString("name")) );
				}
			}
			
		}
		// Saves all bills in one call after the loop, including the new summary rows and the
		// recalculated amounts.
		SaveServiceHelper.update(bills);
 	}
}
