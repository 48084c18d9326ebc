/*
 * Sends invoice status updates to the invoice cloud while a bill operation runs; subclasses supply
 * the target status, the rollback status and the operation description. Before the transaction it
 * loads the stored invoice rows of bills that already exist, then decides per bill whether the
 * cloud must be called and keeps that decision in a map keyed by primary key. A batch is sent at
 * transaction start and failed bills are dropped from the entity array, while a single bill is
 * sent at transaction end so its failure aborts the operation. A rollback resends the stored
 * invoice rows with the rollback status, and after commit, attachments reported by the cloud are
 * appended to the bills.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.InvoiceData;
import kd.fi.er.business.invoicecloud.model.RepeatScope;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceSwitchService;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.bo.ReasonForTransferOut;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票云单据操作插件，数据同步
 */
public abstract class BillOpPlugin extends AbstractOperationServicePlugIn {

  private static Log logger = LogFactory.getLog(BillOpPlugin.class);
  /**
   * Per-bill decision written by analyzeInvokeInvoiceCloud and keyed by primary key;
   * invoiceOperation skips a bill whose entry is missing or false, so the analysis must run before
   * any cloud call in the same instance.
   */
  private Map<Object, Boolean> invokeInvoiceCloudCache = new HashMap<>();
  // 操作id
  protected Object operationId = null;
  // 是否异步
  protected boolean isAsyncOperation = false;
  // 服务商id
  protected Object icpId;
  // 单据类型
  protected String billEntityName;

  // 是否由工作流触发
  private boolean isWorkflow = false;

  // 是否已在事务开始时批量调用发票云
  private boolean isBatchSent = false;

  /** 从数据库加载的变更前单据 */
  protected Map<Object, DynamicObject> oldBillMap = Maps.newHashMapWithExpectedSize(0);

  /** 需要回写发票云附件信息的单据 */
  private Map<Object, DynamicObject> pendingAttachWriteBack = Maps.newHashMapWithExpectedSize(0);

  /**
   * Runs before the transaction starts and records two things the later phases need: whether the
   * operation came from a workflow, and the invoice rows of each bill as they are stored in the
   * database.
   */
  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    isWorkflow = isWorkflowInvoke();
    // Only entities loaded from the database have a stored version to restore; new bills are left
    // out, so a rollback of a new bill sends an empty invoice list. Collectors.toMap throws
    // IllegalStateException if two entities share a primary key.
    Map<Object, DynamicObject> oldEntitiesMap =
        Stream.of(e.getDataEntities())
            .filter(entity -> entity.getDataEntityState().getFromDatabase())
            .collect(Collectors.toMap(DataEntityBase::getPkValue, entity -> entity));
    Set<Object> pkSet = oldEntitiesMap.keySet();
    // With no existing bills the map keeps its empty initial value, and updateInvoiceStatus finds
    // no old bill on rollback.
    if (!pkSet.isEmpty()) {
      // 查询原单的发票信息，回滚时使用
      StringBuilder selectFields =
          new StringBuilder("id,invoiceentry.serialno,invoiceentry.offset_invoice,invoiceentry.offsetamount,invoiceentry.nodeductionreason,invoiceentry.inoutamount,invoiceentry.reasonfortransferout");

      // The optional entry fields are added only when the bill's invoice entry declares them,
      // because asking the load for a field the entity lacks would fail on bill types without pool
      // support or an invoice source.
      EntityType invoiceEntryType = billEntityType.getAllEntities().get("invoiceentry");
      if (invoiceEntryType != null) {
        DataEntityPropertyCollection entryProps = invoiceEntryType.getProperties();
        if (entryProps.get("ispool") != null) {
          selectFields.append(",invoiceentry.ispool");
        }
        if (entryProps.get("billingpoolid") != null) {
          selectFields.append(",invoiceentry.billingpoolid");
        }
        if (entryProps.get("invoicefrom") != null) {
          selectFields.append(",invoiceentry.invoicefrom");
        }
      }
      // The invoice org field is loaded as well, using the same name that getInvoiceOrgDO reads.
      selectFields.append(",").append(getInvoiceOrgName());
      DynamicObject[] oldBills =
          BusinessDataServiceHelper.load(
              billEntityType.getName(),
              selectFields.toString(),
              new QFilter[] {new QFilter("id", "in", pkSet)});
      // Replaces the map rather than merging into it, so only the bills of the current operation
      // are kept; rollback looks entries up with dataEntity.getLong("id").
      oldBillMap =
          Arrays.stream(oldBills)
              .collect(Collectors.toMap(DataEntityBase::getPkValue, bill -> bill));
    }
  }

  /**
   * Adds field keys so the operation loads them onto the data entities; every field that later
   * methods read, such as billno, the invoice org, invoice entry amounts, invokeinvoicecloud and
   * the attachment entry, has to be listed here or the read fails or comes back empty.
   */
  @Override
  @SdkDeprecated
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    List<String> list = e.getFieldKeys();
    list.add("billno");
    list.add("serialno");
    list.add(getInvoiceOrgName());
    list.add("invoicemerge.serialno_merge");
    list.add("company");
    list.add("invoiceentry.offset_invoice");
    list.add("invoiceentry.offsetamount");
    list.add("invoiceentry.taxamount_invoice");
    list.add("invoiceentry.reasonfortransferout");
    list.add("invoiceentry.inoutamount");
    // 发票来源
    list.add("invoiceentry.invoicefrom");
    // 发票类型
    list.add("invoiceentry.invoicetype");
    // 无需抵扣原因
    list.add("invoiceentry.nodeductionreason");

    // 单据状态
    list.add("billstatus");
    // 创建人
    list.add("creator");
    // 申请人
    list.add("applier");
    // 是否调用发票云
    list.add("invokeinvoicecloud");

    // 发票附件信息
    list.add("invoiceattachinfo");
    // 附件编号
    list.add("invoiceattachinfo.attachno");
  }

  /**
   * True only when the option variable WF equals TRUE, ignoring case; a missing variable falls
   * back to FALSE, so a non-workflow call gives false.
   */
  private boolean isWorkflowInvoke() {
    String wfVariableValue = getOption().getVariableValue("WF", "FALSE");
    if (wfVariableValue != null && wfVariableValue.equalsIgnoreCase("TRUE")) {
      return true;
    }
    return false;
  }

  /**
   * Order matters: the invoke decision must be cached and the snapshot logged before
   * batchInvoiceOperation, because invoiceOperation reads the cache and the snapshot must show the
   * state before the cloud call.
   */
  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);

    DynamicObject[] dataEntities = e.getDataEntities();
    // 判断是否需要调用发票云
    this.analyzeInvokeInvoiceCloud(dataEntities);

    // 记录操作前的单据费用明细和发票快照日志
    logExpenseAndInvoiceSnapshot(dataEntities);

    // Batches are sent here rather than at transaction end, so bills the cloud rejects can be
    // removed from the array before they are saved.
    isBatchSent = dataEntities.length > 1;
    if (isBatchSent) {
      List<DynamicObject> successList = batchInvoiceOperation(dataEntities, false);
      // When every bill fails the array becomes empty, so no failed bill is saved; the errors go
      // to the operation result.
      e.setDataEntities(successList.toArray(new DynamicObject[0]));
    }
  }

  /**
   * A single bill is sent only here, after its data has been written in the transaction; a failure
   * throws KDBizException from batchInvoiceOperation and aborts the operation. A bill left alone by
   * a batch was already sent at transaction start.
   */
  @Override
  public void endOperationTransaction(EndOperationTransactionArgs e) {
    super.endOperationTransaction(e);
    if (e.getDataEntities().length == 1 && !isBatchSent) {
      this.batchInvoiceOperation(e.getDataEntities(), false);
    }
  }

  /**
   * Sends the rollback status for every bill in the failed operation; batchInvoiceOperation never
   * throws in rollback mode, so one failing bill does not stop the others from being restored.
   */
  @Override
  public void rollbackOperation(RollbackOperationArgs e) {
    super.rollbackOperation(e);
    DynamicObject[] dataEntities = e.getDataEntitys();
    batchInvoiceOperation(dataEntities, true);
  }

  /**
   * 事务提交后回写发票云附件信息到业务单，异常只记录日志
   */
  @Override
  public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    super.afterExecuteOperationTransaction(e);
    // The map is filled only by successful non-rollback calls while sync of unbound attachments is
    // on, so in every other case this returns at once.
    if (pendingAttachWriteBack.isEmpty()) {
      return;
    }
    try {
      syncAttachFromInvoiceCloud();
    } catch (Exception ex) {
      logger.warn("回写发票云附件信息异常", ex);
    } finally {
      // Cleared in finally so a later run on the same instance never writes back the same bills
      // again.
      pendingAttachWriteBack.clear();
    }
  }

  /**
   * 从发票云查询附件信息，将单据上尚未记录的附件追加到发票附件信息分录并保存
   */
  private void syncAttachFromInvoiceCloud() {
    // For each queued bill, asks the invoice cloud for its attachments and appends those whose
    // attachment number the bill does not yet hold; all changed bills are then saved in one call.
    List<DynamicObject> saveList = new ArrayList<>(pendingAttachWriteBack.size());

    for (DynamicObject dataEntity : pendingAttachWriteBack.values()) {
      // Bill types without the invoice attachment entry cannot store the result, so no cloud query
      // is made for them.
      if (dataEntity.getDynamicObjectType().getProperty("invoiceattachinfo") == null) {
        continue;
      }
      String entityName = dataEntity.getDataEntityType().getName();
      Long billId = (Long) dataEntity.getPkValue();

      // The cloud query is scoped by the invoice org, so a bill without one is skipped.
      DynamicObject invoiceOrgDO = getInvoiceOrgDO(dataEntity);
      if (invoiceOrgDO == null) {
        continue;
      }
      Long invoiceOrgId = ErCommonUtils.getPk(invoiceOrgDO);
      // The parameters are bill id, entity name and invoice org id, matching the identity under
      // which invoiceOperation reported the bill.
      Map<String, Object> queryParam = new HashMap<>(4);
      queryParam.put("billId", billId);
      queryParam.put("entityName", entityName);
      queryParam.put("invoiceOrgId", invoiceOrgId);

      List<AttachVo> attachVos =
          InvoiceSwitchService.getInstanceService().queryAttachments(dataEntity, queryParam);

      // A null or empty answer means nothing to add, so no reload and no save happen for that
      // bill.
      if (attachVos == null || attachVos.isEmpty()) {
        continue;
      }

      // Reloads the bill from the database after commit, so new rows are added to its stored state
      // rather than to the copy the operation worked on; a bill deleted in the meantime is
      // skipped.
      DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityName);
      if (bill == null || bill.getDynamicObjectType().getProperty("invoiceattachinfo") == null) {
        continue;
      }

      DynamicObjectCollection attachEntries = bill.getDynamicObjectCollection("invoiceattachinfo");
      // Attachment numbers already on the bill are the dedupe key; blank numbers are not
      // collected, so they never block a new row.
      Set<String> existingAttachNos = new HashSet<>(attachEntries.size());
      for (DynamicObject entry : attachEntries) {
        String attachNo = entry.getString("attachno");
        if (StringUtils.isNotBlank(attachNo)) {
          existingAttachNos.add(attachNo);
        }
      }

      boolean hasNew = false;
      for (AttachVo attachVo : attachVos) {
        String attachNo = attachVo.getAttachNo();
        // Cloud attachments with a blank number are ignored, and one already present is not added
        // twice, so repeated syncs stay idempotent.
        if (!StringUtils.isBlank(attachNo) && !existingAttachNos.contains(attachNo)) {
          DynamicObject newEntry = attachEntries.addNew();
          newEntry.set("attachno", attachNo);
          newEntry.set("attachname", attachVo.getAttachName());
          newEntry.set("originalname", attachVo.getOriginalName());
          newEntry.set("attachtype", attachVo.getAttachType());
          newEntry.set("attachurl", attachVo.getAttachUrl());
          newEntry.set("attsource", "1");
          hasNew = true;
        }
      }

      // Only bills that gained at least one row are saved, so an unchanged bill causes no write.
      if (hasNew) {
        saveList.add(bill);
      }
    }

    if (!saveList.isEmpty()) {
      // A failure in this save reaches afterExecuteOperationTransaction, which only logs it; the
      // committed operation is not affected.
      SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
      logger.info("回写发票云附件信息完成，共 {} 张单据", saveList.size());
    }
  }

  /**
   * Works out per bill whether the invoice cloud must be told about this operation, stores that
   * decision in the cache and writes the new flag back to the bill.
   */
  private void analyzeInvokeInvoiceCloud(DynamicObject[] dataEntities) {
    for (DynamicObject dataEntity : dataEntities) {
      // 无承担公司或发票云未启用
      DynamicObject invoiceOrgDO = getInvoiceOrgDO(dataEntity);
      // A bill with no invoice org, or whose org has the invoice cloud disabled, is cached as
      // false and its invokeinvoicecloud field is left untouched.
      if (invoiceOrgDO == null || !KingdeeInvoiceCloudConfig.isEnabled((Long) invoiceOrgDO.getPkValue())) {
        invokeInvoiceCloudCache.put(dataEntity.getPkValue(), false);
        continue;
      }
      // 以申请公司查询影像推送及无纸化配置参数
      Long applyCompanyId = ErCommonUtils.getPk(getApplyCompany(dataEntity));

      // Image mapping counts only when the apply company also has paperless reporting on; both
      // parameters are read for the apply company, not the invoice org, and a bill without an
      // apply company has neither.
      boolean mapInvoiceCloudImage = SystemParamterUtil.isMapInvoiceCloudImage(applyCompanyId);
      mapInvoiceCloudImage = mapInvoiceCloudImage && SystemParamterUtil.isPaperlessReport(applyCompanyId);
      boolean containInvoiceFromCloud = false; // 是否包含了发票云接入的发票
      // Bill types without an invoice entry cannot hold cloud invoices, so the check stays false
      // for them.
      if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") != null) {
        DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
        containInvoiceFromCloud =
            invoiceEntries.stream()
                .anyMatch(
                    entry -> InvoiceFrom.InvoiceCloud.getValue().equals(entry.getString("invoicefrom")));
      }
      // Any invoice attachment counted on the bill is enough to require the cloud call.
      boolean containAttachFromCloud = AttachmentCountUtils.getInvoiceAttachmentCount(dataEntity) > 0L;

      // The flag as loaded is kept, so a bill that already talked to the cloud still does so even
      // when it no longer meets any condition.
      boolean invokeInvoiceCloudOld = dataEntity.getBoolean("invokeinvoicecloud");
      boolean invokeInvoiceCloud = mapInvoiceCloudImage || containInvoiceFromCloud || containAttachFromCloud;
      // The cache holds the old flag OR the new result, but the bill stores only the new result;
      // for example a bill flagged before whose cloud invoices were all removed gets cache true
      // and field false, so the cloud still receives this update.
      invokeInvoiceCloudCache.put(dataEntity.getPkValue(), invokeInvoiceCloudOld || invokeInvoiceCloud);
      dataEntity.set("invokeinvoicecloud", invokeInvoiceCloud);
    }
  }

  /**
   * Adds an error-level entry for the bill to the operation result without throwing, which lets a
   * batch go on with the remaining bills.
   */
  protected void showInView(DynamicObject dataEntity, String errorInfoStr, String title) {
    // 展示给用户
    OperationResult operationResult = getOperationResult();
    OperateErrorInfo errorInfo = new OperateErrorInfo(title, ErrorLevel.Error, dataEntity.getPkValue());
    errorInfo.setMessage(errorInfoStr);
    errorInfo.setTitle(title);
    operationResult.addErrorInfo(errorInfo);
  }

  /**
   * Sends one bill to the invoice cloud, or returns without doing anything when it has no invoice
   * org, its org has the cloud disabled, or the cached decision is not true. Every failure is
   * thrown as a RuntimeException for batchInvoiceOperation to handle.
   */
  private void invoiceOperation(DynamicObject dataEntity, boolean isRollback) throws RuntimeException {
    // 无承担公司时不处理
    if (getInvoiceOrgDO(dataEntity) == null) {
      return;
    }

    // 发票云未启用
    if (!KingdeeInvoiceCloudConfig.isEnabled((Long) getInvoiceOrgDO(dataEntity).getPkValue())) {
      return;
    }
    // getInvoiceOrgDO is evaluated again for each use here; it only reads the bill's field, so the
    // value is the same each time.
    logger.info("费用承担公司id: {}", getInvoiceOrgDO(dataEntity).getPkValue());
    // A missing cache entry counts as false, which happens when analyzeInvokeInvoiceCloud never
    // saw this primary key.
    Boolean invokeInvoiceCloud = invokeInvoiceCloudCache.get(dataEntity.getPkValue());
    if (invokeInvoiceCloud == null || !invokeInvoiceCloud) {
      return;
    }

    String billno = dataEntity.getString("billno");
    logger.info(String.format("单据 %s 执行 %s", billno, getOpDesc()));
    // The tax number is required by the cloud interface; null means the org has none configured,
    // and the bill fails before any request is built.
    String taxRegNum = getTaxRegNum(dataEntity);
    // 接口参数不允许为空
    if (taxRegNum == null) {
      throw new RuntimeException(
          ResManager.loadKDString("更新发票状态失败, 失败原因：企业税号为空。", "BillOpPlugin_9", "fi-er-opplugin"));
    }
    try {
      UpdateInvoiceStatusRespParam updateInvoiceStatus = null;
      // A rollback goes straight to the private builder with the rollback flag, bypassing the
      // protected overload that subclasses can replace.
      if (isRollback) {
        updateInvoiceStatus = updateInvoiceStatus(dataEntity, true);
      } else {
        updateInvoiceStatus = updateInvoiceStatus(dataEntity, taxRegNum);
      }
      // The private builder throws on an unsuccessful response, so a false result here can only
      // come from an overriding updateInvoiceStatus(DynamicObject, String).
      if (updateInvoiceStatus.isSuccess()) {
        // 非回滚时收集需要回写附件信息的单据
        if (!isRollback && ErStdConfig.isSyncUnboundAttach()) {
          // Bills are queued only after a successful forward call, and only while sync of unbound
          // attachments is on; afterExecuteOperationTransaction reads this queue after commit.
          pendingAttachWriteBack.put(dataEntity.getPkValue(), dataEntity);
        }
        return;
      }

      String tipsInfo = updateInvoiceStatus.getDescription();
      // A description containing DEAL_FAIL is replaced by a localized message saying the cloud
      // could not be reached.
      if (tipsInfo != null && tipsInfo.contains("DEAL_FAIL")) {
        tipsInfo =
            ResManager.loadKDString(
                "发票云系统无法访问。", "BillOpPlugin_10", "fi-er-opplugin");
      }
      logger.info(
          String.format(
              ResManager.loadKDString(
                  "更新发票状态失败，失败原因：%s。", "BillOpPlugin_13", "fi-er-opplugin"),
              tipsInfo));
      // Sets a marker in the thread cache for other code running in the same thread; the catch
      // block below sets it again.
      ThreadCache.put("invoiceCloudCustomTip", "1");
      // This exception is thrown inside the try, so the catch below also catches it and wraps it
      // once more in the BillOpPlugin_13 message, with this one as its cause.
      throw new RuntimeException(
          String.format(
              ResManager.loadKDString(
                  "更新发票状态失败，发票云反馈失败原因。%1$s",
                  "BillOpPlugin_11", "fi-er-opplugin"),
              tipsInfo));
    } catch (Exception e) {
      // Any failure, including a KDBizException from the builder, leaves here as a
      // RuntimeException whose message holds the original message.
      logger.info("更新发票状态失败:" + e.getMessage());
      ThreadCache.put("invoiceCloudCustomTip", "1");
      throw new RuntimeException(
          String.format(
              ResManager.loadKDString(
                  "更新发票状态失败，失败原因：%s。", "BillOpPlugin_13", "fi-er-opplugin"),
              e.getMessage()),
          e);
    }
  }

  /**
   * Sends each bill through invoiceOperation and returns, for a batch only, the bills that
   * succeeded. With a single bill a failure is thrown; with a batch it is added to the operation
   * result; in rollback mode it is only logged.
   */
  private List<DynamicObject> batchInvoiceOperation(DynamicObject[] dataEntities, boolean isRollback) {
    logger.info(String.format("isRollback: %s", isRollback));

    boolean isBatch = dataEntities.length > 1;
    // Operation settings are loaded only on forward calls; a rollback reuses the values kept in
    // the fields by an earlier call on the same instance, or their initial nulls if there was
    // none.
    if (!isRollback) {
      // 获取操作相关参数
      String plugin = this.getClass().getName();
      // The operation record is found by this plugin's concrete class name, so each subclass needs
      // its own er_operation row; without one operationId stays null and no billOperation is sent.
      DynamicObject operation =
          QueryServiceHelper.queryOne(
              "er_operation", "id,sync", new QFilter[] {new QFilter("plugin", "=", plugin)});
      if (operation != null) {
        // A workflow call is always treated as asynchronous; otherwise the sync flag of the
        // operation record decides.
        this.isAsyncOperation = this.isWorkflow || !operation.getBoolean("sync");
        this.operationId = operation.get("id");
      }
      // All bills of one call are taken to share the entity type of the first one.
      this.billEntityName = dataEntities[0].getDataEntityType().getName();
      // Reads the id of an enabled invoice cloud provider, null when none is enabled; it is copied
      // into BillOperationInfo only when an operation record was found.
      DynamicObject icp =
          QueryServiceHelper.queryOne(
              "er_invoicecloudprovider", "id", new QFilter("enable", "=", true).toArray());
      this.icpId = icp == null ? null : icp.get("id");
    }

    List<DynamicObject> successList = Lists.newArrayListWithExpectedSize(dataEntities.length);
    // Positional placeholders take bill number, operation description and reason, in that order.
    String errorInfoFormat =
        ResManager.loadKDString(
            "单据%1$s执行%2$s失败。原因：%3$s。", "BillOpPlugin_4", "fi-er-opplugin");
    for (DynamicObject dataEntity : dataEntities) {
      String billNo = dataEntity.getString("billno");
      // A bill with a blank number cannot be identified to the cloud, so it fails before any call:
      // thrown when alone, reported and skipped in a batch.
      if (StringUtils.isBlank(billNo)) {
        String errorInfo =
            String.format(
                errorInfoFormat,
                billNo,
                getOpDesc(),
                ResManager.loadKDString(
                    "单据编号不能为空。", "BillOpPlugin_5", "fi-er-opplugin"));
        if (!isBatch) {
          throw new KDBizException(errorInfo);
        }
        showInView(
            dataEntity,
            errorInfo,
            ResManager.loadKDString(
                "单据编号", "BillOpPlugin_6", "fi-er-opplugin"));
        continue;
      }
      // The success list is filled only for batches; for a single bill the caller ignores the
      // result.
      try {
        invoiceOperation(dataEntity, isRollback);
        if (isBatch) {
          successList.add(dataEntity);
        }
      } catch (Exception e) {
        String errorInfo = String.format(errorInfoFormat, billNo, getOpDesc(), e.getMessage());
        // A rollback failure is logged and stored in the invoice error log but never thrown, so
        // the remaining bills of the batch are still restored.
        if (isRollback) {
          logger.error("rollback invoice cloud status failed, billNo: {}", billNo, e);
          InvoiceLogUtils.insertErrorLog(billNo, e);
        } else {
          logger.error(e);
          // A single bill fails hard so the whole operation stops; a batch bill is reported and
          // left out of the success list, which drops it from the array at transaction start.
          if (!isBatch) {
            throw new KDBizException(
                e,
                new ErrorCode("BillOpPlugin,afterExecuteOperationTransaction", errorInfo));
          }
          showInView(
              dataEntity,
              errorInfo,
              ResManager.loadKDString(
                  "发票云", "BillOpPlugin_7", "fi-er-opplugin"));
        }
      }
    }

    // An empty list on a single bill or a rollback is normal and carries no error meaning.
    return successList;
  }

  /**
   * Returns the configured tax number for the bill's invoice org, or null when the bill has no org
   * or the org has no tax number; null makes invoiceOperation fail the bill.
   */
  protected String getTaxRegNum(DynamicObject dataEntity) {
    // Reads the org id through the path built from getInvoiceOrgName, so it follows whatever org
    // field a subclass chooses.
    Object orgPk = dataEntity.get(getInvoiceOrgName() + ".id");
    if (orgPk == null) {
      return null;
    }
    String taxRegNum = KingdeeInvoiceCloudConfig.getTaxRegNum((Long) orgPk);
    if (taxRegNum == null) {
      logger.info(
          String.format(
              "%s单据%s，企业税号为空", getOpDesc(), dataEntity.getString("billno")));
      return null;
    }
    return taxRegNum;
  }

  /**
   * Hook for the forward call; the base version ignores the tax number and delegates with the
   * rollback flag off, so a subclass can override it to change how the status is sent.
   */
  protected UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, String taxRegNum)
      throws Exception {
    return updateInvoiceStatus(dataEntity, false);
  }

  /**
   * Builds the status request for one bill, sends it through InvoiceSwitchService and returns the
   * response only when it succeeds; any other answer is thrown as KDBizException carrying the
   * cloud's description.
   */
  private UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, boolean isRollback)
      throws Exception {
    long billId = dataEntity.getLong("id");
    String billNo = dataEntity.getString("billno");
    DynamicObject invoiceOrgDO = getInvoiceOrgDO(dataEntity);
    Long invoiceOrgId = ErCommonUtils.getPk(invoiceOrgDO);

    // Starts empty so bill types without an invoice entry, or a rollback without a stored bill,
    // send an empty invoice list instead of failing.
    DynamicObjectCollection invoiceEntryDOs = new DynamicObjectCollection();
    if (isRollback) {
      // 回滚时使用更新前单据的发票
      DynamicObject oldBill = this.oldBillMap.get(dataEntity.getLong("id"));
      // Rollback sends the invoice rows stored before the operation, so the cloud sees the bill as
      // it was before the change.
      if (oldBill != null && oldBill.getDynamicObjectType().getProperty("invoiceentry") != null) {
        invoiceEntryDOs = oldBill.getDynamicObjectCollection("invoiceentry");
      }
    } else {
      if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") != null) {
        invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
      }
    }

    // Operation type and key come from the operation metadata the platform provides to this
    // plugin.
    String type = (String) this.operateMeta.get("type");
    String operationNo = (String) this.operateMeta.get("key");
    // A bill whose operation key is in this set, or whose type is submit or audit, gets the
    // cover-data request with the verify flag; all others get the plain request without it.
    Set<String> operationNos =
        Sets.newHashSet("saveinvoice", "checking", "converttoc", "audit", "fixcoverdata");
    Set<String> operationTypes = Sets.newHashSet("submit", "audit");
    // A rollback asks the subclass for a status based on the bill; a forward call uses the fixed
    // target status.
    InvoiceStatusEnum invoiceStatus =
        isRollback ? getRollbackStatus(dataEntity) : getTargetStatus();

    // 单据操作参数赋值
    BillOperationInfo billOperationInfo = new BillOperationInfo();
    // BillOperationInfo is filled and sent only when an operation record was found for this plugin
    // class.
    if (this.operationId != null) {
      billOperationInfo.setBillId(billId);
      billOperationInfo.setBillNumber(billNo);
      billOperationInfo.setBillMetadataNumber(billEntityName);
      billOperationInfo.setIcpId(icpId);
      billOperationInfo.setOperationId(this.operationId);
      billOperationInfo.setAsync(isAsyncOperation);
      billOperationInfo.setWorkflow(isWorkflow);
      billOperationInfo.setOrgId(invoiceOrgId);
    }

    Map<String, Object> param;
    if (operationNos.contains(operationNo) || operationTypes.contains(type)) {
      param =
          buildUpdateInvoiceStatusParamMapWithCovertData(
              dataEntity, invoiceOrgId, invoiceStatus, true, invoiceEntryDOs);
    } else {
      param =
          buildUpdateInvoiceStatusParamMap(
              dataEntity, invoiceOrgId, invoiceStatus, false, invoiceEntryDOs);
    }
    if (this.operationId != null) {
      param.put("billOperation", billOperationInfo);
    }

    // The call is delegated to whatever service implementation InvoiceSwitchService returns.
    UpdateInvoiceStatusRespParam response =
        InvoiceSwitchService.getInstanceService().updateInvoiceStatus(dataEntity, param);
    if (response.isSuccess()) {
      return response;
    }

    throw new KDBizException(
        String.format(
            ResManager.loadKDString(
                "更新发票状态失败，失败原因：%s。", "BillOpPlugin_13", "fi-er-opplugin"),
            response.getDescription()));
  }

  /**
   * Status the invoice cloud should record when the operation goes through.
   */
  protected abstract InvoiceStatusEnum getTargetStatus();

  /**
   * Status to send back when the operation rolls back; it may depend on the bill's data.
   */
  protected abstract InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity);

  /**
   * Short operation name put into log lines and user-facing error messages.
   */
  protected abstract String getOpDesc();

  /** 根据单据获取发票承担公司，承担公司所配置的参数和信息，都用来和发票云云端进行交互。 */
  protected DynamicObject getInvoiceOrgDO(DynamicObject dataEntity) {
    // Returns null when the bill has no invoice org; most callers treat that as "do nothing for
    // this bill".
    return dataEntity.getDynamicObject(getInvoiceOrgName());
  }

  /**
   * Default field key for the invoice org; a subclass can override it, and every load, prepare and
   * lookup in this class follows the override.
   */
  protected String getInvoiceOrgName() {
    return "costcompany";
  }

  /** 获取单据的申请公司 */
  protected DynamicObject getApplyCompany(DynamicObject dataEntity) {
    // Returns null for bill types without a company field or a bill without a company; callers
    // take that as no apply company.
    if (dataEntity.getDataEntityType().getProperties().containsKey("company")) {
      return dataEntity.getDynamicObject("company");
    }
    return null;
  }

  /**
   * Assembles the request map: plugin and trigger, company tax numbers and names, bill identity,
   * status, bill user, app id, invoice rows split into normal and pool rows, and the attachment
   * list.
   */
  private Map<String, Object> buildUpdateInvoiceStatusParamMap(
      DynamicObject dataEntity,
      Long invoiceOrgId,
      InvoiceStatusEnum status,
      boolean isVerify,
      DynamicObjectCollection invoiceEntrys) {
    Map<String, Object> paramMap = new HashMap<>();
    // The plugin name and operation type tell the receiving side which operation caused the
    // update.
    paramMap.put("pluginName", getPluginName());
    paramMap.put("fireKey", this.operateMeta.get("type"));

    // Tax numbers and firm names are stored as strings joined by the equals sign, one value per
    // company, and are paired by position.
    InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
    String taxRegnum = config.getTaxRegnum();
    String companyName = config.getFirmname();
    List<String> taxNoList = Arrays.stream(taxRegnum.split("=")).collect(Collectors.toList());
    List<String> companyNameList = Arrays.stream(companyName.split("=")).collect(Collectors.toList());

    // Only as many pairs as the shorter list are built; for example tax numbers A=B with the
    // single name X give one entry, taxNo A with name X, and B is dropped.
    int companyInfoCount =
        taxNoList.size() < companyNameList.size() ? taxNoList.size() : companyNameList.size();

    List<Map<String, Object>> companyInfos = Lists.newArrayListWithExpectedSize(companyInfoCount);
    for (int i = 0; i < companyInfoCount; i++) {
      Map<String, Object> companyMap = new HashMap<>();
      companyMap.put("taxNo", taxNoList.get(i));
      companyMap.put("name", companyNameList.get(i));
      companyInfos.add(companyMap);
    }

    // companyInfo is sent as a JSON string rather than as a list of maps.
    paramMap.put("companyInfo", JSON.toJSONString(companyInfos));

    String entityId = dataEntity.getDataEntityType().getName();
    paramMap.put("billType", entityId);
    paramMap.put("billNo", dataEntity.getString("billno"));
    paramMap.put("billId", dataEntity.getPkValue());
    paramMap.put("entityId", entityId);
    paramMap.put("viewPage", entityId);
    paramMap.put("invoiceOrgId", invoiceOrgId);
    // The status enum value is sent as text.
    paramMap.put("status", String.valueOf(status.getValue()));

    Long applierId = null;
    if (dataEntity.getDataEntityType().getProperties().containsKey("applier")) {
      applierId = ErCommonUtils.getPk(dataEntity.get("applier"));
    }
    logger.info("applierId: {}", applierId);
    // With no applier field, an empty applier or id 0, the bill user becomes the current user.
    if (applierId == null || applierId.compareTo(0L) == 0) {
      applierId = RequestContext.get().getCurrUserId();
    }
    paramMap.put("billUser", applierId);
    paramMap.put("appId", getAppId(entityId));
    // The verify flag is set only for requests built through the cover-data path.
    if (isVerify) {
      paramMap.put("verifyFlag", "1");
    }
    List<InvoiceData> invoiceDataList = new ArrayList<>();
    // A null or empty entry collection sends an empty invoice list.
    if (invoiceEntrys != null && !invoiceEntrys.isEmpty()) {
      invoiceDataList = new ArrayList<>(invoiceEntrys.size());
      // Without an ispool property every row is a normal invoice and the pool list stays null,
      // which buildPoolInvoiceData turns into an empty list.
      DynamicProperty isPool =
          invoiceEntrys.getDynamicObjectType().getProperty("ispool");
      // 检查是否包含资金池的发票
      List<DynamicObject> normalInvoiceDyObjs = null;
      List<DynamicObject> poolInvoiceDyObjs = null;
      // Each row goes to exactly one of the two lists by its ispool flag, so no invoice is sent
      // twice.
      if (isPool == null) {
        normalInvoiceDyObjs = invoiceEntrys;
      } else {
        normalInvoiceDyObjs =
            invoiceEntrys.stream()
                .filter(inv -> !inv.getBoolean("ispool"))
                .collect(Collectors.toList());
        poolInvoiceDyObjs =
            invoiceEntrys.stream()
                .filter(inv -> inv.getBoolean("ispool"))
                .collect(Collectors.toList());
      }
      // Normal rows come first in the list, followed by pool data.
      List<InvoiceData> normalInvoiceDataList = buildDefaultInvoiceData(invoiceOrgId, normalInvoiceDyObjs);
      invoiceDataList.addAll(normalInvoiceDataList);
      List<InvoiceData> poolInvoiceDataList = buildPoolInvoiceData(invoiceOrgId, poolInvoiceDyObjs);
      invoiceDataList.addAll(poolInvoiceDataList);
    }
    paramMap.put("invoiceData", invoiceDataList);

    // The option variable holds a JSON set of attachment numbers being deleted together with
    // invoices; those numbers are excluded from the attachment list sent.
    String delAttachment = getOption().getVariableValue("cache_attachno_bydelete_invoice", "");
    Set removeSet = new HashSet<>(0);
    if (StringUtils.isNotEmpty(delAttachment)) {
      // Parsed into a raw HashSet without element type checks; an empty or absent variable leaves
      // an empty set.
      removeSet = SerializationUtils.fromJsonString(delAttachment, HashSet.class);
    }

    // The same serial number set feeds both the comma-joined attachmentFids string and the
    // attachData list, so the two always agree.
    Set<String> attachmentSerialNos = AttachmentCountUtils.getInvoiceAttachmentSerialNos(dataEntity, removeSet);
    paramMap.put("attachmentFids", attachmentSerialNos.stream().collect(Collectors.joining(",")));

    List<Map<String, Object>> attachDataList = buildAttachData(dataEntity, attachmentSerialNos);
    paramMap.put("attachData", attachDataList);

    return paramMap;
  }

  /**
   * 构建推送的附件信息：发票附件编号，以及开启同步未绑定附件时，单据附件面板中未记录在发票附件信息里且类型受支持的附件
   *
   * @param dataEntity 单据
   * @param attachmentSerialNos 发票附件编号
   * @return 附件信息列表
   */
  private List<Map<String, Object>> buildAttachData(DynamicObject dataEntity, Set<String> attachmentSerialNos) {
    // Returns maps of two shapes: entries with only attachNo for invoice attachments, and entries
    // with name, url and type for attachments taken from the bill's attachment panel.
    List<Map<String, Object>> attachDataList = new ArrayList<>(attachmentSerialNos.size());
    // 构造attachmentSerialNos中的附件数据
    for (String attachNo : attachmentSerialNos) {
      // Blank numbers in the set are skipped, so they never become empty entries.
      if (StringUtils.isNotBlank(attachNo)) {
        Map<String, Object> attachMap = new HashMap<>(2);
        attachMap.put("attachNo", attachNo);
        attachDataList.add(attachMap);
      }
    }

    // 可配置是否同步直接关联到业务单的附件
    if (!ErStdConfig.isSyncUnboundAttach()) {
      // With sync of unbound attachments off only invoice attachment numbers are sent; this is the
      // same setting that decides the write-back after commit.
      return attachDataList;
    }

    // Bill types without the invoice attachment entry cannot tell which panel files are already
    // bound, so no panel files are sent for them.
    if (dataEntity.getDynamicObjectType().getProperty("invoiceattachinfo") == null) {
      return attachDataList;
    }

    String formId = dataEntity.getDataEntityType().getName();
    Long billId = (Long) dataEntity.getPkValue();
    // Lists the files attached to the bill's attachmentpanel; null or empty means no extra
    // entries.
    List<Map<String, Object>> attachmentData =
        AttachmentServiceHelper.getAttachments(formId, billId, "attachmentpanel");
    if (attachmentData == null || attachmentData.isEmpty()) {
      return attachDataList;
    }

    // 收集 invoiceattachinfo 字段中已记录的 attachurl，避免重复推送
    DynamicObjectCollection attachEntries =
        dataEntity.getDynamicObjectCollection("invoiceattachinfo");
    // Panel files whose relative URL is already recorded in the invoice attachment entry are
    // skipped, so they are not pushed twice.
    Set<String> boundUrls = new HashSet<>(attachEntries.size());
    for (DynamicObject entry : attachEntries) {
      String url = entry.getString("attachurl");
      if (StringUtils.isNotBlank(url)) {
        boundUrls.add(url);
      }
    }

    // Panel files whose uid starts with this prefix or with rc-invoice- are left out of the push.
    String uidPrefix = AttachmentCountUtils.getAttachmentUidPrefix();

    for (Map<String, Object> attachment : attachmentData) {
      String uid = (String) attachment.get("uid");
      // 排除带约定前缀的附件
      if (StringUtils.startsWith(uid, uidPrefix) || StringUtils.startsWith(uid, "rc-invoice-")) {
        continue;
      }

      // 排除已在 invoiceattachinfo 中关联的附件
      String relativeUrl = (String) attachment.get("relativeUrl");
      // A file without a relative URL cannot be pointed at, so it is skipped along with already
      // bound ones.
      if (StringUtils.isBlank(relativeUrl) || boundUrls.contains(relativeUrl)) {
        continue;
      }

      // 仅推送支持的文件类型
      String name = (String) attachment.get("name");
      // Files whose extension has no attachment type are only logged and skipped.
      String attachType = getAttachTypeByName(name);
      if (attachType == null) {
        logger.info("附件 {} 的扩展名不在支持范围内，跳过", name);
        continue;
      }

      // Unbound panel files carry name, URL and type but no attachNo, unlike the invoice
      // attachment entries above.
      Map<String, Object> attachMap = new HashMap<>(4);
      attachMap.put("attachName", name);
      attachMap.put("attachUrl", relativeUrl);
      attachMap.put("attachType", attachType);
      attachDataList.add(attachMap);
    }

    return attachDataList;
  }

  /**
   * 根据文件名获取附件类型
   *
   * @param fileName 文件名
   * @return type 或 null
   */
  private String getAttachTypeByName(String fileName) {
    // Returns the type of the AttType whose extension equals the file's extension, or null for a
    // blank name, no extension or an unknown extension.
    if (StringUtils.isBlank(fileName)) {
      return null;
    }
    // Only the last dot counts, so a name with several dots such as x.tar.gz yields gz.
    int dotIndex = fileName.lastIndexOf('.');
    // A name without a dot or ending in a dot, such as report., has no extension and yields null.
    if (dotIndex < 0 || dotIndex == fileName.length() - 1) {
      return null;
    }
    // Lowercased before comparing, so Invoice.PDF and invoice.pdf match the same AttType, assuming
    // the enum stores lowercase extensions.
    String extension = fileName.substring(dotIndex + 1).toLowerCase();
    for (AttachmentUtils.AttType attType : AttachmentUtils.AttType.values()) {
      if (attType.getExtension().equals(extension)) {
        return attType.getType();
      }
    }
    return null;
  }

  protected Map<String, Object> buildUpdateInvoiceStatusParamMapWithCovertData(
      DynamicObject dataEntity,
      Long invoiceOrgId,
      InvoiceStatusEnum status,
      boolean isVerify,
      DynamicObjectCollection invoiceEntrys) {

    // Starts from the plain request and only adds coverData, so both paths share every other key.
    Map<String, Object> param =
        buildUpdateInvoiceStatusParamMap(dataEntity, invoiceOrgId, status, isVerify, invoiceEntrys);

    String mainEntityId = dataEntity.getDataEntityType().getName();
    DynamicObject applyCompanyDO = null;
    // The apply company id, or 0 when the bill has no company or the company has no id, selects
    // the print template configuration.
    Long orgId = 0L;
    if ((applyCompanyDO = getApplyCompany(dataEntity)) != null) {
      orgId = ObjectUtils.defaultIfNull(ErCommonUtils.getPk(applyCompanyDO), 0L);
    }

    // A blank template number means no cover is configured, and the request goes out without
    // coverData.
    String configedPrintTemplateFormId =
        ImageServiceHelper.getConfigedPrintTplFormNumber(dataEntity, mainEntityId, orgId);
    logger.info(
        "updateInvoiceStatus: mainEntityId="
            + mainEntityId
            + ", orgId="
            + orgId
            + ", configedPrintTemplateFormId="
            + configedPrintTemplateFormId
            + ", pkId="
            + dataEntity.getPkValue());
    if (StringUtils.isNotBlank(configedPrintTemplateFormId)) {
      // 查询该单据的影像编码
      String imageNumber =
          ImageServiceHelper.getImageNumber(dataEntity.getDataEntityType().getName(), (Long) dataEntity.getPkValue());
      // The image number becomes the cover number; without one no PDF is rendered at all.
      if (StringUtils.isNotBlank(imageNumber)) {
        // A random page id for the PDF render, made of the prefix fake- and a UUID with its dashes
        // removed.
        String fakePageId = "fake-" + UUID.randomUUID().toString().replace("-", "");
        byte[] imagePdf =
            ImageServiceHelper.createSinglePdf(
                fakePageId, mainEntityId, configedPrintTemplateFormId, dataEntity.getPkValue());
        // A null or empty PDF only logs a warning; the request still goes out without coverData.
        if (imagePdf != null && imagePdf.length > 0) {
          // The PDF bytes travel as Base64 text inside the request map.
          String base64Str = ImageServiceHelper.convertBase64Str(imagePdf);
          Map<String, Object> coverDataMap = new HashMap<>(3);
          coverDataMap.put("base64", base64Str);
          coverDataMap.put("coveType", "pdf");
          coverDataMap.put("coveNo", imageNumber);
          param.put("coverData", coverDataMap);
          // The request is logged with the CoverData value filter applied during serialization.
          logger.info(
              "request Param: "
                  + JSON.toJSONString(
                      param, UpdateInvoiceStatusParam.CoverData.valueFilter));
        } else {
          logger.warn("未获取到pdf文件流");
        }
      } else {
        logger.info("影像编码为空，不传封面。");
      }
    } else {
      logger.info("未找到对应配置的打印模板");
    }
    return param;
  }

  /**
   * Default app id kdem; public, daily and expense-record bills map to exp, and trip bills to tra.
   * The trip check runs last, so it wins if a type matched both.
   */
  private String getAppId(String entityId) {
    String appId = "kdem";
    if (ErEntityTypeUtils.isPublicReimburseBill(entityId)
        || ErEntityTypeUtils.isDailyReimburseBill(entityId)
        || ErEntityTypeUtils.isExpenseRecordBill(entityId)) {
      appId = "exp";
    }
    if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
      appId = "tra";
    }
    return appId;
  }

  /** 构建发票对象 */
  private List<InvoiceData> buildDefaultInvoiceData(
      Long invoiceOrgId, Collection<DynamicObject> normalInvoiceDyObjs) {
    // One InvoiceData per entry row, with every optional field copied only when the row's type
    // declares it; a null or empty input gives an empty list.
    if (normalInvoiceDyObjs != null && !normalInvoiceDyObjs.isEmpty()) {
      // 普通发票
      List<InvoiceData> invoiceDataList = new ArrayList<>(normalInvoiceDyObjs.size());
      for (DynamicObject invoiceObj : normalInvoiceDyObjs) {
        InvoiceData invoiceData = new InvoiceData();
        String serialNo = invoiceObj.getString("serialno");
        invoiceData.setSerialNo(serialNo);

        DataEntityPropertyCollection invoiceEntityProperty = invoiceObj.getDataEntityType().getProperties();
        // Rows without the offset field leave isOffset unset instead of false.
        if (invoiceEntityProperty.get("offset_invoice") != null) {
          invoiceData.setIsOffset(invoiceObj.getBoolean("offset_invoice"));
        }
        // 按回写方式配置计算回写金额
        if (ErStdConfig.getPostBackTeype() == 2) {
          // Write-back type 2 sends offset plus transfer-out amount; for example offsetamount 100
          // and inoutamount 20 send 120. Both fields must exist, or no offset amount is set.
          if (invoiceEntityProperty.get("offsetamount") != null && invoiceEntityProperty.get("inoutamount") != null) {
            invoiceData.setOffsetAmount(
                invoiceObj
                    .getBigDecimal("offsetamount")
                    .add(invoiceObj.getBigDecimal("inoutamount")));
          }
        } else if (ErStdConfig.getPostBackTeype() == 3) {
          // Type 3 sends the invoice tax amount instead; any other type sends the plain offset
          // amount.
          if (invoiceEntityProperty.get("taxamount_invoice") != null) {
            invoiceData.setOffsetAmount(invoiceObj.getBigDecimal("taxamount_invoice"));
          }
        } else {
          // Each branch checks its own fields, so a row missing them sends no offset amount rather
          // than failing.
          if (invoiceEntityProperty.get("offsetamount") != null) {
            invoiceData.setOffsetAmount(invoiceObj.getBigDecimal("offsetamount"));
          }
        }
        // The stored transfer-out reason code is turned into the reason value the cloud expects by
        // ReasonForTransferOut.getReason.
        if (invoiceEntityProperty.get("reasonfortransferout") != null) {
          invoiceData.setInOutReson(
              ReasonForTransferOut.getReason(
                  invoiceObj.getString("reasonfortransferout")));
        }
        if (invoiceEntityProperty.get("nodeductionreason") != null) {
          invoiceData.setNoDeductionReason(invoiceObj.getString("nodeductionreason"));
        }
        if (invoiceEntityProperty.get("inoutamount") != null) {
          invoiceData.setOutAount(invoiceObj.getBigDecimal("inoutamount"));
        }
        if (invoiceEntityProperty.get("invoicefrom") != null) {
          invoiceData.setInvoiceFrom(invoiceObj.getString("invoicefrom"));
        }
        if (invoiceEntityProperty.get("invoicetype") != null) {
          invoiceData.setInvoiceType(invoiceObj.getString("invoicetype"));
        }

        // 重复校验信息
        invoiceData.setAllowRepeat(false);
        // Normal rows take the invoice org of the bill, while pool rows below take the cost
        // company of their pool.
        invoiceData.setInvoiceOrgId(invoiceOrgId);
        invoiceDataList.add(invoiceData);
      }
      return invoiceDataList;
    }
    // Null or empty input returns a fresh empty list, so callers can add it to theirs without null
    // checks.
    return new ArrayList<>();
  }

  /** 构建资金池分摊的发票 */
  private List<InvoiceData> buildPoolInvoiceData(
      Long invoiceOrgId, Collection<DynamicObject> poolInvoiceDyObjs) {
    // Turns pool rows into one InvoiceData per existing pool record, not per row; rows whose pool
    // no longer exists are sent as normal invoices instead.
    if (poolInvoiceDyObjs != null && !poolInvoiceDyObjs.isEmpty()) {
      List<InvoiceData> invoiceDataList = new ArrayList<>(poolInvoiceDyObjs.size());
      // 资金池发票
      List<Long> billingPoolIds =
          poolInvoiceDyObjs.stream()
              .map(inv -> inv.getLong("billingpoolid"))
              .collect(Collectors.toList());
      logger.info("billingPoolIds:" + billingPoolIds);
      List<Long> existsPoolIds;

      // Pools are looked up by the ids taken from the rows; only ids found here are treated as
      // pool invoices.
      DynamicObject[] billingPoolCollection = BillingPoolUtils.queryBillingPoolByIds(billingPoolIds);
      // A null or empty lookup result means no pool exists, so every pool row falls back to the
      // normal path.
      if (billingPoolCollection == null || billingPoolCollection.length == 0) {
        existsPoolIds = new ArrayList<>();
      } else {
        // Pool ids are boxed Longs, and the long from each row is boxed for contains, so equal ids
        // match by value.
        existsPoolIds =
            Arrays.stream(billingPoolCollection)
                .map(pool -> (Long) pool.getPkValue())
                .collect(Collectors.toList());
      }
      logger.info("existsPoolIds:" + existsPoolIds);
      // 对应资金池已不存在的发票按普通发票处理
      List<DynamicObject> notPoolInvoices =
          poolInvoiceDyObjs.stream()
              .filter(invoice -> !existsPoolIds.contains(invoice.getLong("billingpoolid")))
              .collect(Collectors.toList());
      // Rows for deleted pools are built with the normal rules, so they get allowRepeat false and
      // the bill's invoice org.
      if (notPoolInvoices != null && !notPoolInvoices.isEmpty()) {
        invoiceDataList.addAll(buildDefaultInvoiceData(invoiceOrgId, notPoolInvoices));
      }

      // With no pools found, only the fallback rows are returned.
      if (billingPoolCollection == null || billingPoolCollection.length == 0) {
        return invoiceDataList;
      }

      // Fields are read from the pool record, not from the bill's row, so the sent amounts follow
      // the pool.
      for (DynamicObject billingPool : billingPoolCollection) {
        InvoiceData invoiceData = new InvoiceData();
        Long poolId = (Long) billingPool.getPkValue();
        String serialNo = billingPool.getString("serialno");
        invoiceData.setSerialNo(serialNo);

        DataEntityPropertyCollection billingPoolProperties =
            billingPool.getDataEntityType().getProperties();
        if (billingPoolProperties.get("offset_invoice") != null) {
          invoiceData.setIsOffset(billingPool.getBoolean("offset_invoice"));
        }
        if (ErStdConfig.getPostBackTeype() == 2) {
          if (billingPoolProperties.get("offsetamount") != null
              && billingPoolProperties.get("inoutamount") != null) {
            invoiceData.setOffsetAmount(
                billingPool
                    .getBigDecimal("offsetamount")
                    .add(billingPool.getBigDecimal("inoutamount")));
          }
        } else if (ErStdConfig.getPostBackTeype() == 3) {
          if (billingPoolProperties.get("taxamount_invoice") != null) {
            invoiceData.setOffsetAmount(billingPool.getBigDecimal("taxamount_invoice"));
          }
        } else {
          if (billingPoolProperties.get("offsetamount") != null) {
            invoiceData.setOffsetAmount(billingPool.getBigDecimal("offsetamount"));
          }
        }

        if (billingPoolProperties.get("reasonfortransferout") != null) {
          invoiceData.setInOutReson(
              ReasonForTransferOut.getReason(
                  billingPool.getString("reasonfortransferout")));
        }
        if (billingPoolProperties.get("nodeductionreason") != null) {
          invoiceData.setNoDeductionReason(
              billingPool.getString("nodeductionreason"));
        }
        if (billingPoolProperties.get("inoutamount") != null) {
          invoiceData.setOutAount(billingPool.getBigDecimal("inoutamount"));
        }
        if (billingPoolProperties.get("invoicefrom") != null) {
          invoiceData.setInvoiceFrom(billingPool.getString("invoicefrom"));
        }
        if (billingPoolProperties.get("invoicetype") != null) {
          // On the pool, invoicetype is a reference, so its number is sent; a null reference
          // leaves the type unset.
          DynamicObject invoicetype = billingPool.getDynamicObject("invoicetype");
          if (invoicetype != null) {
            invoiceData.setInvoiceType(invoicetype.getString("number"));
          }
        }
        // The invoice org comes from the pool's cost company and stays unset when the pool has no
        // such field; the invoiceOrgId argument is not used for pool invoices.
        if (billingPoolProperties.get("costcompany") != null) {
          invoiceData.setInvoiceOrgId(ErCommonUtils.getPk(billingPool.get("costcompany")));
        }

        // 重复校验信息
        invoiceData.setAllowRepeat(true);
        // Pool invoices are allowed to repeat, but only within the scope built here: the pool
        // itself plus every bill linked to it.
        DynamicObjectCollection voucherEntity = billingPool.getDynamicObjectCollection("voucherentity");
        // Sized for the linked bills plus the pool entry; for example pool 5 with two voucher rows
        // gives three scopes, the pool first and then the bills in row order.
        List<RepeatScope> scopes = new ArrayList<>(voucherEntity.size() + 1);
        // 资金池自身加入重复校验范围
        RepeatScope poolScope = new RepeatScope();
        poolScope.setExpenseId(String.valueOf(poolId));
        poolScope.setEntityId(billingPool.getDataEntityType().getName());
        scopes.add(poolScope);
        // 资金池关联的单据加入重复校验范围
        for (DynamicObject relation : voucherEntity) {
          // Each linked bill is identified by its id as a string together with its entity id.
          long relBillId = relation.getLong("relbillid");
          String entityId = relation.getString("entityid");
          RepeatScope repeatScope = new RepeatScope();
          repeatScope.setExpenseId(String.valueOf(relBillId));
          repeatScope.setEntityId(entityId);
          scopes.add(repeatScope);
        }
        invoiceData.setRepeatBillsScope(scopes);

        invoiceDataList.add(invoiceData);
      }
      return invoiceDataList;
    }
    return new ArrayList<>();
  }

  /**
   * 记录操作前的单据费用明细和发票快照日志，仅在当前插件类允许记录发票日志时记录
   *
   * @param dataEntities 单据数组
   */
  private void logExpenseAndInvoiceSnapshot(DynamicObject[] dataEntities) {
    // Everything here is wrapped so a logging failure is only a warning and never stops the
    // operation.
    try {
      // Logging is switched on per plugin by simple class name, so each subclass is allowed or not
      // on its own.
      if (!ErStdConfig.isInvoiceLogClassAllowed(this.getClass().getSimpleName())) {
        return;
      }
      if (dataEntities == null || dataEntities.length == 0) {
        return;
      }

      // The mapping type is looked up once from the first bill's entity name and used for every
      // bill in the array.
      String entityName = dataEntities[0].getDataEntityType().getName();
      InvoiceBillMappingType mappingType = ErEntityTypeUtils.getInvoiceMappingType(entityName);

      // Each bill writes two log records, invoice rows first and expense rows second.
      for (DynamicObject dataEntity : dataEntities) {
        String billNo = dataEntity.getString("billno");

        // 记录发票快照
        logInvoiceEntrySnapshot(dataEntity, billNo);

        // 记录费用明细快照
        logExpenseEntrySnapshot(dataEntity, billNo, mappingType);
      }
    } catch (Exception e) {
      // Any exception, including one from a single bill's snapshot, ends logging for the rest of
      // the batch.
      logger.warn("记录操作前快照日志异常", e);
    }
  }

  /** 记录发票快照 */
  private void logInvoiceEntrySnapshot(DynamicObject dataEntity, String billNo) {
    // Bill types without an invoice entry, or bills whose entry is empty, write no invoice
    // snapshot.
    if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") == null) {
      return;
    }

    // Field presence is checked once against the entry type and applies to every row.
    DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
    if (invoiceEntrys == null || invoiceEntrys.isEmpty()) {
      return;
    }

    DataEntityPropertyCollection invoiceProps = invoiceEntrys.getDynamicObjectType().getProperties();
    List<Map<String, Object>> invoiceSnapshots = new ArrayList<>(invoiceEntrys.size());

    for (DynamicObject inv : invoiceEntrys) {
      // id, seq, serialno and invoiceno are always read; other fields are read only when the entry
      // type declares them.
      Map<String, Object> map = new HashMap<>(20);
      map.put("id", inv.get("id"));
      map.put("seq", inv.get("seq"));
      map.put("serialno", inv.getString("serialno"));
      if (invoiceProps.get("invoicetype") != null) {
        // invoicetype can be a reference or a plain value depending on the bill type; a reference
        // is logged by its number.
        Object invoiceTypeObj = inv.get("invoicetype");
        if (invoiceTypeObj instanceof DynamicObject) {
          map.put("invoicetype", ((DynamicObject) invoiceTypeObj).getString("number"));
        } else {
          map.put("invoicetype", invoiceTypeObj);
        }
      }
      map.put("invoiceno", inv.getString("invoiceno"));
      if (invoiceProps.get("totalamount") != null) {
        map.put("totalamount", inv.get("totalamount"));
      }
      if (invoiceProps.get("alltaxrate") != null) {
        map.put("alltaxrate", inv.getString("alltaxrate"));
      }
      if (invoiceProps.get("taxamount_invoice") != null) {
        map.put("taxamount_invoice", inv.get("taxamount_invoice"));
      }
      if (invoiceProps.get("sellerorg") != null) {
        // The seller org is logged by primary key, not as the whole object.
        map.put("sellerorg", ErCommonUtils.getPk(inv.get("sellerorg")));
      }
      if (invoiceProps.get("buyerorgname") != null) {
        map.put("buyerorgname", inv.getString("buyerorgname"));
      }
      if (invoiceProps.get("ismutilreimburse") != null) {
        map.put("ismutilreimburse", inv.get("ismutilreimburse"));
      }
      if (invoiceProps.get("ispool") != null) {
        map.put("ispool", inv.get("ispool"));
      }
      if (invoiceProps.get("oribalanceamount") != null) {
        map.put("oribalanceamount", inv.get("oribalanceamount"));
      }
      if (invoiceProps.get("poolreimburseamount") != null) {
        map.put("poolreimburseamount", inv.get("poolreimburseamount"));
      }
      if (invoiceProps.get("offset_invoice") != null) {
        map.put("offset_invoice", inv.get("offset_invoice"));
      }
      if (invoiceProps.get("offsetamount") != null) {
        map.put("offsetamount", inv.get("offsetamount"));
      }
      if (invoiceProps.get("inoutamount") != null) {
        map.put("inoutamount", inv.get("inoutamount"));
      }
      if (invoiceProps.get("billingpoolid") != null) {
        map.put("billingpoolid", inv.get("billingpoolid"));
      }

      invoiceSnapshots.add(map);
    }

    // Stored as a JSON array under the bill number with the tag beginOp_invoiceEntry.
    InvoiceLogUtils.insertLog(
        InvoiceLogUtils.InvoiceOpType.INVOICE_IMPORT_INFO,
        billNo,
        "beginOp_invoiceEntry",
        JSON.toJSONString(invoiceSnapshots));
  }

  /** 记录费用明细快照 */
  private void logExpenseEntrySnapshot(DynamicObject dataEntity, String billNo, InvoiceBillMappingType mappingType) {
    // Entity types without a mapping type have no known expense fields, so nothing is logged.
    if (mappingType == null) {
      return;
    }
    // The mapping type collects the expense rows, which may come from more than one entry of the
    // bill.
    List<DynamicObject> allExpenseEntries = mappingType.getAllExpenseEntityEntities(dataEntity);
    if (allExpenseEntries == null || allExpenseEntries.isEmpty()) {
      return;
    }

    // Field presence is checked against the first row's type and applied to all rows, so rows of a
    // different type with other fields are read with the first type's checks.
    DataEntityPropertyCollection entryProps = allExpenseEntries.get(0).getDataEntityType().getProperties();
    List<Map<String, Object>> expenseSnapshots = new ArrayList<>(allExpenseEntries.size());

    for (DynamicObject entry : allExpenseEntries) {
      Map<String, Object> map = new HashMap<>(16);
      map.put("id", entry.get("id"));
      map.put("seq", entry.get("seq"));

      // Each mapped key is used only when the mapping defines it and the row type has that field,
      // so missing mappings are left out instead of failing.
      if (StringUtils.isNotBlank(mappingType.itemKey) && entryProps.get(mappingType.itemKey) != null) {
        map.put("expenseitem", ErCommonUtils.getPk(entry.get(mappingType.itemKey)));
      }
      if (StringUtils.isNotBlank(mappingType.amountKey) && entryProps.get(mappingType.amountKey) != null) {
        map.put("amount", entry.get(mappingType.amountKey));
      }
      if (StringUtils.isNotBlank(mappingType.approveAmountKey) && entryProps.get(mappingType.approveAmountKey) != null) {
        map.put("approveAmount", entry.get(mappingType.approveAmountKey));
      }
      if (entryProps.get("taxrate") != null) {
        map.put("taxrate", entry.get("taxrate"));
      }
      if (StringUtils.isNotBlank(mappingType.taxAmountKey) && entryProps.get(mappingType.taxAmountKey) != null) {
        map.put("taxAmount", entry.get(mappingType.taxAmountKey));
      }
      if (StringUtils.isNotBlank(mappingType.noTaxAmountKey) && entryProps.get(mappingType.noTaxAmountKey) != null) {
        map.put("noTaxAmount", entry.get(mappingType.noTaxAmountKey));
      }
      if (StringUtils.isNotBlank(mappingType.offsetKey) && entryProps.get(mappingType.offsetKey) != null) {
        map.put("offset", entry.get(mappingType.offsetKey));
      }
      if (StringUtils.isNotBlank(mappingType.deductibleTaxKey) && entryProps.get(mappingType.deductibleTaxKey) != null) {
        map.put("deductibleTax", entry.get(mappingType.deductibleTaxKey));
      }
      if (StringUtils.isNotBlank(mappingType.inOutAmountKey) && entryProps.get(mappingType.inOutAmountKey) != null) {
        map.put("inOutAmount", entry.get(mappingType.inOutAmountKey));
      }
      if (StringUtils.isNotBlank(mappingType.priceKey) && entryProps.get(mappingType.priceKey) != null) {
        map.put("price", entry.get(mappingType.priceKey));
      }
      if (StringUtils.isNotBlank(mappingType.approveTaxKey) && entryProps.get(mappingType.approveTaxKey) != null) {
        map.put("approveTax", entry.get(mappingType.approveTaxKey));
      }

      expenseSnapshots.add(map);
    }

    // Stored as a JSON array under the bill number with the tag beginOp_expenseDetail, beside the
    // invoice snapshot of the same bill.
    InvoiceLogUtils.insertLog(
        InvoiceLogUtils.InvoiceOpType.INVOICE_IMPORT_INFO,
        billNo,
        "beginOp_expenseDetail",
        JSON.toJSONString(expenseSnapshots));
  }
}
