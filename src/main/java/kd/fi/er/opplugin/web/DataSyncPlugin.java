/*
 * Operation plugin for reimbursement bills: it loads the fields it needs, adjusts the bills inside
 * the operation transaction, and hands off to a sync routine afterwards. onPreparePropertys adds
 * the keys that are read later, so the entities passed to beginOperationTransaction carry them.
 * Within the transaction, every bill gets a fresh modifytime when its type has one. On submit of
 * the trip card-grid, daily or public reimbursement types, each share detail row also takes the
 * profit center of the expense row it links to. After the transaction,
 * SyncReimburseExpense.syncAfterOperation receives the operation type, the entity name and the
 * bills.
 */
package kd.fi.er.opplugin.web;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.task.report.SyncReimburseExpense;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

public class DataSyncPlugin extends AbstractOperationServicePlugIn {
	private static Log logger = LogFactory.getLog(DataSyncPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Field keys added here are loaded with the bills, and beginOperationTransaction reads
		// them, so any new field it touches must be added to this list too.
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("imageno");
		fieldKeys.add("expensesassumeshowtypes");
		fieldKeys.add("isbeforeshare");
		fieldKeys.add("costcompany");
		fieldKeys.add("sharedetailentry");
		fieldKeys.add("expenseentryentity");
		fieldKeys.add("expenseentryentity.expprofitcenter");
		fieldKeys.add("sharedetailentry.lkwaitentryid");
		fieldKeys.add("sharedetailentry.sdprofitcenter");
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Only the first entity's type is checked for a modifytime property, and the result then
		// decides the timestamp for every bill in the batch.
		if(e.getDataEntities().length>0&&e.getDataEntities()[0].getDynamicObjectType().getProperties().containsKey("modifytime")) {
			Arrays.stream(e.getDataEntities()).forEach(m->m.set("modifytime", new Date()));
		}
		// 提交差旅、日常、对公报销单时，将费用明细的利润中心同步到分摊明细
		DynamicObject[] dataEntities = e.getDataEntities();
		// The entity name of the first bill drives the type check for the whole batch; with no
		// bills it is empty and matches none of the types.
		String entityName = dataEntities.length > 0 ? dataEntities[0].getDataEntityType().getName() : "";
		if ("submit".equals(e.getOperationKey()) && ("er_tripreimburse_cardgrid".equals(entityName) || ErEntityTypeUtils.isDailyReimburseBill(entityName) || ErEntityTypeUtils.isPublicReimburseBill(entityName))) {
							for(DynamicObject bill :dataEntities) {
								 DynamicObject company = (DynamicObject)bill.get("company");
								 Object showTypesParam = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "expensesassumeshowtypes");
								 String expensesAssumeShowTypes = showTypesParam == null ? null : showTypesParam.toString();
								 Boolean isbeforeshare = (Boolean) bill.get("isbeforeshare");
								 // A bill is skipped when the company's expensesassumeshowtypes
								 // parameter is missing or equals "1", or when its isbeforeshare
								 // flag is false.
								 if(expensesAssumeShowTypes==null||expensesAssumeShowTypes.equals("1")||!isbeforeshare)continue;
								 //承担公司有配置且启用利润中心时才同步
								 DynamicObject costcompany =(DynamicObject) bill.get("costcompany");
		    					 // The cost company must have a world config, otherwise this bill
		    					 // is skipped.
		    					 if(!ErWorldConfig.hasConfig((Long) costcompany.getPkValue()))continue;
		    					 WorldConfigBo configBO = ErWorldConfig.getConfigBO((Long) costcompany.getPkValue());
		    					 if(!configBO.enableisprofitcenter())continue;
		    					 DynamicObjectCollection sharedetailentrycoll = bill.getDynamicObjectCollection("sharedetailentry");
		    					 DynamicObjectCollection expenseentryentitycoll = bill.getDynamicObjectCollection("expenseentryentity");
		    					  // Maps each expense entry id to its profit center and leaves out
		    					  // entries without one; toMap would throw IllegalStateException
		    					  // on a repeated id.
		    					  Map<Long, DynamicObject>  expenseMap=expenseentryentitycoll.stream().filter(item->item.get("expprofitcenter")!=null)
		    								.collect(Collectors.toMap(item->item.getLong("id"), item->(DynamicObject)item.get("expprofitcenter")));
		    					  for(int i =0;i<sharedetailentrycoll.size();i++) {
		    						  DynamicObject sharedetailentry = sharedetailentrycoll.get(i);
		    						 // lkwaitentryid holds the linked expense entry id as text and
		    						 // must parse as a long, otherwise parseLong throws
		    						 // NumberFormatException.
		    						 long  lkwaitentryid = Long.parseLong(sharedetailentry.getString("lkwaitentryid"));
		    						 // A share row whose linked entry is absent from the map gets
		    						 // sdprofitcenter set to null; for example, a row linked to id
		    						 // 42 is cleared when entry 42 has no profit center.
		    						 sharedetailentry.set("sdprofitcenter", expenseMap.get(lkwaitentryid)!=null?expenseMap.get(lkwaitentryid).getPkValue():null);
		    					  }
								
							}
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// billEntityType and operateMeta are inherited fields of the base plugin, read here for
		// the current operation.
		String entityName = billEntityType.getName();
		String type = (String)operateMeta.get("type");
		SyncReimburseExpense.syncAfterOperation(type, entityName, e.getDataEntities());
	}
	
	
}
