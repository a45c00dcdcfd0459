/*
 * Builds a snapshot of how source entities and their fields map onto person-entry entities for one
 * change action. The nested builder must be driven in order: initContext creates the context and
 * picks a key layout from the action's isnewchgaction flag, intRule attaches the change rule,
 * analyseMapping fills the three collections, and build hands back the same instance. The new
 * model reads the action's own filemapping plan, while the old model walks the rule's entries
 * grouped by tactic. Getters return the live collections, so whatever a caller changes is seen by
 * every other holder of the context.
 */
package kd.hr.hpfs.common.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.common.utils.HRDynamicObjectUtil;

public class MappingContext {
    /**
     * Taken from the action's id property in initContext.
     */
    private Long chgActionId;
    private DynamicObject chgActionDy;
    private DynamicObject chgRuleDy;

    /**
     * 是否使用新变动动作模型
     */
    private Boolean isNewChgAction;

    /**
     * 变动规则中涉及到的人员分录实体列表
     */
    private Set<String> personEntityNumbers;
    /**
     * 变动规则中实体的映射关系 <来源实体,<人员分录实体>>
     */
    private Map<String, Set<String>> entityNumberMap;
    /**
     * 实体字段映射关系
     */
    private Map<String, Map<String, Map<String, String>>> entityNumberFieldMap;


    public Long getChgActionId() {
        return chgActionId;
    }

    public DynamicObject getChgRuleDy() {
        return chgRuleDy;
    }

    public Set<String> getPersonEntityNumbers() {
        return personEntityNumbers;
    }

    public Map<String, Set<String>> getEntityNumberMap() {
        return entityNumberMap;
    }

    public Map<String, Map<String, Map<String, String>>> getEntityNumberFieldMap() {
        return entityNumberFieldMap;
    }

    public DynamicObject getChgActionDy() {
        return chgActionDy;
    }

    /**
     * Always set by initContext, so a context obtained after initContext never returns null here.
     */
    public Boolean isNewChgAction() {
        return isNewChgAction;
    }

    // MappingContext 的构建器
    public static class MappingContextBuilder {
        private static final Log LOGGER = LogFactory.getLog(MappingContextBuilder.class);

        /**
         * Null until initContext runs; intRule and analyseMapping throw KDBizException while it is
         * null.
         */
        MappingContext mappingContext;
        /**
         * Chosen once in initContext; decides which property names doInitFieldMapping reads.
         */
        MappingKeyEnum mappingKeyEnum;

        public static MappingContextBuilder create() {
            return new MappingContextBuilder();
        }

        /**
         * Each call replaces any earlier context with a fresh one whose collections start empty,
         * so the later merges can add entries without null checks on the top-level containers.
         */
        public MappingContextBuilder initContext(DynamicObject chgActionDy) {
            boolean isNewChgAction = HRDynamicObjectUtil.booleanValueIsTrue(chgActionDy.getString("isnewchgaction"));
            mappingContext = new MappingContext();
            mappingContext.chgActionDy = chgActionDy;
            mappingContext.chgActionId = chgActionDy.getLong("id");
            mappingContext.isNewChgAction = isNewChgAction;
            mappingContext.personEntityNumbers = new HashSet<>();
            mappingContext.entityNumberMap = new HashMap<>();
            mappingContext.entityNumberFieldMap = new HashMap<>();

            mappingKeyEnum = isNewChgAction ? MappingKeyEnum.NEW_CHGACTION : MappingKeyEnum.OLD_CHGACTION;
            return this;
        }

        /**
         * On the old model this must be called before analyseMapping, because doInitRuleMapping
         * reads chgRuleDy; on the new model the rule is only stored.
         */
        public MappingContextBuilder intRule(DynamicObject chgRule) {
            if (null == mappingContext) {
                LOGGER.error("MappingContextBuilder#intRule mappingContext not initialized");
                throw new KDBizException("mappingContext not initialized");
            }
            mappingContext.chgRuleDy = chgRule;
            return this;
        }

        public MappingContextBuilder analyseMapping() {
            if (null == mappingContext) {
                LOGGER.error("MappingContextBuilder#analyseMapping mappingContext not initialized");
                throw new KDBizException("mappingContext not initialized");
            }
            // Unboxing is safe here because initContext always assigns a primitive-derived value.
            if (mappingContext.isNewChgAction) {
                DynamicObject mappingPlan = mappingContext.getChgActionDy().getDynamicObject("filemapping");
                doInitFieldMapping(mappingPlan);
            } else {
                doInitRuleMapping();
            }
            // 特殊处理
            specialSupplementMapping();
            return this;
        }


        /**
         * Returns the builder's own instance, null if initContext was never called; calling
         * analyseMapping again re-merges into the same collections.
         */
        public MappingContext build() {
            return mappingContext;
        }


        /**
         * Adds fixed field pairs that configuration does not supply. Example: if hcf_caneduexp
         * already maps to hrpi_pereduexp with {name: name}, the result becomes {name: name, id:
         * id}; if that pair is absent nothing is added.
         */
        private void specialSupplementMapping() {

            // 补充学历证书的 id 及所属教育经历映射
            Map<String, Map<String, String>> educetificateFieldMap = mappingContext.entityNumberFieldMap.get("hcf_educertificate");
            if (null != educetificateFieldMap && null != educetificateFieldMap.get("hrpi_pereduexpcert")) {
                Map<String, String> fieldMap = educetificateFieldMap.get("hrpi_pereduexpcert");
                // put overwrites any configured mapping for the same source field, so these fixed
                // targets always win.
                fieldMap.put("id", "id");
                fieldMap.put("edu", "pereduexp_id");
            }


            // 补充教育经历的 id 映射
            Map<String, Map<String, String>> caneduexpFieldMap = mappingContext.entityNumberFieldMap.get("hcf_caneduexp");
            if (null != caneduexpFieldMap && null != caneduexpFieldMap.get("hrpi_pereduexp")) {
                Map<String, String> fieldMap = caneduexpFieldMap.get("hrpi_pereduexp");
                fieldMap.put("id", "id");
            }

        }

        /**
         * Merges two sources per tactic: the first attached field-mapping plan, read with the
         * OLD_CHGACTION keys, and each row's own fieldsource to chgfile pair.
         */
        private void doInitRuleMapping() {
            DynamicObjectCollection ruleConfigs = mappingContext.chgRuleDy.getDynamicObjectCollection("customentryentity");

            // Rows without a chgtactic reference are skipped; the rest are grouped by it, so each
            // tactic is handled once with all of its rows together.
            Map<DynamicObject, List<DynamicObject>> ruleConfigMap = ruleConfigs.stream().filter(row -> null != row.getDynamicObject("chgtactic")).collect(Collectors.groupingBy(row -> {
                return row.getDynamicObject("chgtactic");
            }));

            ruleConfigMap.keySet().forEach(tactic -> {
                List<DynamicObject> configList = ruleConfigMap.get(tactic);
                // Only the first row carrying a filemapping plan is used; plans on later rows of
                // the same tactic are ignored.
                Optional<DynamicObject> mappingConfig = configList.stream().filter(dy -> !Objects.isNull(dy.getDynamicObject("filemapping"))).findFirst();
                if (mappingConfig.isPresent()) {
                    doInitFieldMapping(mappingConfig.get().getDynamicObject("filemapping"));
                }

                DynamicObject chgObject = tactic.getDynamicObject("chgobject");
                // A tactic without chgobject still contributes its plan's mappings but none of its
                // per-row pairs.
                if (chgObject != null) {

                    // <人员分录实体>
                    String personEntityNumber = chgObject.getString("number");
                    mappingContext.personEntityNumbers.add(personEntityNumber);

                    for (DynamicObject dynamicObject : configList) {

                        // 来源实体
                        String sourceEntityNumber = dynamicObject.getString("entitysource");
                        // Rows with an empty entitysource are skipped entirely, including their
                        // field pair.
                        if (HRStringUtils.isNotEmpty(sourceEntityNumber)) {
                            Set<String> targetEntityNumberSet = mappingContext.entityNumberMap.get(sourceEntityNumber);
                            if (targetEntityNumberSet == null) {
                                targetEntityNumberSet = new HashSet<>();
                            }
                            targetEntityNumberSet.add(personEntityNumber);
                            mappingContext.entityNumberMap.put(sourceEntityNumber, targetEntityNumberSet);

                            Map<String, Map<String, String>> targetEntityNumberMap = mappingContext.entityNumberFieldMap.get(sourceEntityNumber);
                            if (targetEntityNumberMap == null) {
                                targetEntityNumberMap = new HashMap<>();
                            }
                            Map<String, String> fieldMap = targetEntityNumberMap.get(personEntityNumber);
                            if (fieldMap == null) {
                                fieldMap = new HashMap<>();
                            }
                            // A later row with the same fieldsource for the same source/target
                            // pair overwrites the earlier target field.
                            fieldMap.put(dynamicObject.getString("fieldsource"),
                                    dynamicObject.getString("chgfile"));
                            // The outer map holds the same inner map reference, so putting
                            // fieldMap into it on the next line is still visible through
                            // entityNumberFieldMap.
                            mappingContext.entityNumberFieldMap.put(sourceEntityNumber, targetEntityNumberMap);

                            targetEntityNumberMap.put(personEntityNumber, fieldMap);

                        }

                    }
                }
            });
        }


        /**
         * Merges one plan's rows into the context; it is shared by both models, and the key layout
         * comes from mappingKeyEnum.
         */
        private void doInitFieldMapping(DynamicObject mappingPlan) {

            // A null plan, or one with no rows, leaves the context unchanged apart from a warning.
            DynamicObjectCollection mappingTable = null == mappingPlan ? null : mappingPlan.getDynamicObjectCollection(mappingKeyEnum.mappingEntityKey);

            if (null == mappingTable || mappingTable.size() == 0) {
                LOGGER.warn("MappingContextBuilder#doInitFieldMapping mappingPlan is null");
                return;
            }
            // Rows missing either the source or the target entity are dropped before any state is
            // touched.
            mappingTable.stream().filter(map -> null != map.getDynamicObject(mappingKeyEnum.sourceEntityKey) && null != map.get(mappingKeyEnum.targetEntityKey)).forEach(mapping -> {
                // Failures are caught per row, so one bad row is logged and the rest still load;
                // entries written for that row before the failure remain.
                try {
                    String sourceEntityNumber = mapping.getDynamicObject(mappingKeyEnum.sourceEntityKey).getString("number");
                    String personEntityNumber = mapping.getDynamicObject(mappingKeyEnum.targetEntityKey).getString("number");

                    mappingContext.personEntityNumbers.add(personEntityNumber);
                    Set<String> targetEntityNumberSet = mappingContext.entityNumberMap.get(sourceEntityNumber);
                    if (targetEntityNumberSet == null) {
                        targetEntityNumberSet = new HashSet<>();
                    }
                    targetEntityNumberSet.add(personEntityNumber);
                    mappingContext.entityNumberMap.put(sourceEntityNumber, targetEntityNumberSet);

                    // Holds the field-level pairs for this source/target entity row.
                    DynamicObjectCollection fieldmapping = mapping.getDynamicObjectCollection(mappingKeyEnum.subEntryEntityKey);

                    Map<String, Map<String, String>> targetEntityNumberMap = mappingContext.entityNumberFieldMap.get(sourceEntityNumber);

                    if (targetEntityNumberMap == null) {
                        targetEntityNumberMap = new HashMap<>();
                    }
                    Map<String, String> fieldMap = targetEntityNumberMap.get(personEntityNumber);

                    if (fieldMap == null) {
                        fieldMap = new HashMap<>();
                    }
                    for (DynamicObject field : fieldmapping) {

                        // In the new model only fields flagged writepersoninfo_c are copied; the
                        // old model copies every field.
                        if (mappingContext.isNewChgAction && !HRDynamicObjectUtil.booleanValueIsTrue(field.getString("writepersoninfo_c"))) {
                            continue;
                        }

                        // In the new model the target field is a dotted path through
                        // targetfieldnew_c, so rows without that reference are skipped rather than
                        // stored with an empty target.
                        if (HRStringUtils.equals(mappingKeyEnum.targetFieldKey, "targetfieldnew_c.number") && null == field.get("targetfieldnew_c")) {
                            continue;
                        }
                        String sourceField = field.getString(mappingKeyEnum.sourceFieldKey);
                        String targetField = field.getString(mappingKeyEnum.targetFieldKey);
                        // Same-named source fields overwrite earlier ones, whether they come from
                        // this plan or an earlier merge.
                        fieldMap.put(sourceField, targetField);
                    }

                    targetEntityNumberMap.put(personEntityNumber, fieldMap);
                    mappingContext.entityNumberFieldMap.put(sourceEntityNumber, targetEntityNumberMap);

                } catch (Exception ex) {
                    LOGGER.error("MappingContextBuilder#analyseMapping error", ex);
                }
            });
        }


        /**
         * Property names for the two mapping layouts: the new model uses _c suffixed names and a
         * dotted target path, the old model uses plain names.
         */
        public enum MappingKeyEnum {

            NEW_CHGACTION("entryentity_c", "sourceentity_c", "targetentity_c", "subentryentity_c", "sourcefieldtag_c", "targetfieldnew_c.number"),
            OLD_CHGACTION("entryentity", "sourceentity", "targetentity", "subentryentity", "sourcefield", "targetfield");

            private String mappingEntityKey;

            private String sourceEntityKey;

            private String targetEntityKey;

            private String subEntryEntityKey;

            private String sourceFieldKey;

            private String targetFieldKey;

            MappingKeyEnum(String mappingEntityKey, String sourceEntityKey, String targetEntityKey, String subEntryEntityKey, String sourceFieldKey, String targetFieldKey) {
                this.mappingEntityKey = mappingEntityKey;
                this.sourceEntityKey = sourceEntityKey;
                this.targetEntityKey = targetEntityKey;
                this.subEntryEntityKey = subEntryEntityKey;
                this.sourceFieldKey = sourceFieldKey;
                this.targetFieldKey = targetFieldKey;
            }

            /**
             * The builder reads the fields directly; these getters only expose the same values
             * outside the enum.
             */
            public String getMappingEntityKey() {
                return mappingEntityKey;
            }

            public String getSourceEntityKey() {
                return sourceEntityKey;
            }

            public String getTargetEntityKey() {
                return targetEntityKey;
            }

            public String getSubEntryEntityKey() {
                return subEntryEntityKey;
            }

            public String getSourceFieldKey() {
                return sourceFieldKey;
            }

            public String getTargetFieldKey() {
                return targetFieldKey;
            }
        }
    }
}
