/*
 * Shared string keys and fixed values for the change-action code: entity identifiers, dotted
 * property paths, keys for mapping payloads, operation-type and scene markers, and one event id
 * stored as a Long. Every field of an interface is implicitly public static final, so these values
 * never change at runtime.
 */
package kd.hr.hpfs.common.constants;

public interface ChgActionConstants {
    String L4_NUMBER         = "l4Number";
    String HCF_CANDIDATE = "hcf_candidate";
    String HCF_CANBASEINFO = "hcf_canbaseinfo";
    String CHGCATEGORY_EVENT_ID = "chgcategory.chgevent.id";
    String MULBILLSOURCE_BASEDATAID = "mulbillsource.fbasedataid";
    // 入职事件
    Long EVENT_ONBRD = 1010L;
    String ENTITY_NUMBER = "entityNumber";
    String EXT_META_NUM = "extMetaNum";
    String SOURCE_FIELD = "sourceField";
    String TARGET_FIELD = "targetField";
    String TARGET_ENTITY = "targetEntity";
    String SOURCE_ENTRY = "sourceEntry";
    String EMPTY = "";
    String FILE_MAP_LIST = "fileMapList";
    /**
     * Dotted forms reach the id inside a referenced object; the _c variant matches the target
     * entity key used by the new change-action mapping layout.
     */
    String SOURCEENTITY_ID = "sourceentity.id";
    String TARGETENTITY_ID = "targetentity.id";
    String TARGETENTITY_C_ID = "targetentity_c.id";
    // 操作类型
    String OPERATETYPE = "operateType";
    String OPERATETYPE_NEW = "new";
    String OPERATETYPE_DEL = "del";

    /**
     * 场景
     */
    String IS_HCF = "isHcf";
    String SCENE = "scene";
    String SCENE_HCF = "hcf";
    String SCENE_EXTBILL = "extBill";
}
