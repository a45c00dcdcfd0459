/*
 * Fills one change action of the new layout and one of the old layout with its change rule, drives
 * MappingContext.MappingContextBuilder on each and prints the three collections.
 * Run: mvn -q compile && java -cp target/classes example/MappingExample.java
 */
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hpfs.common.entity.MappingContext;

/**
 * MappingExample is a runnable demo with one main method. It builds a new-layout change action and
 * an old-layout change action with its rule, then prints what MappingContext collects from each.
 */
public class MappingExample {

    public static void main(String[] args) {
        // New layout: the action's own filemapping plan with _c keys
        DynamicObject newPlan = obj("entryentity_c", rows(
                obj("sourceentity_c", obj("number", "hcf_canbaseinfo"), "targetentity_c", obj("number", "hrpi_person"),
                        "subentryentity_c", rows(
                                obj("sourcefieldtag_c", "name", "targetfieldnew_c", obj("number", "name"), "writepersoninfo_c", true),
                                // not flagged writepersoninfo_c: left out
                                obj("sourcefieldtag_c", "gender", "targetfieldnew_c", obj("number", "gender"), "writepersoninfo_c", false))),
                obj("sourceentity_c", obj("number", "hcf_caneduexp"), "targetentity_c", obj("number", "hrpi_pereduexp"),
                        "subentryentity_c", rows(
                                obj("sourcefieldtag_c", "school", "targetfieldnew_c", obj("number", "schoolname"), "writepersoninfo_c", true)))));
        // Setting isnewchgaction to true selects the new layout, where the plan sits directly on
        // the action under filemapping. The rule is passed as null, as the tests also do for this
        // layout. By the fixed-pairs test, the hcf_caneduexp to hrpi_pereduexp row should also
        // gain an id to id pair beside school to schoolname.
        DynamicObject newAction = obj("id", 1001L, "isnewchgaction", true, "filemapping", newPlan);
        print("new layout", newAction, null);

        // Old layout: the change rule's rows grouped by tactic
        DynamicObject oldPlan = obj("entryentity", rows(
                obj("sourceentity", obj("number", "hcf_educertificate"), "targetentity", obj("number", "hrpi_pereduexpcert"),
                        "subentryentity", rows(obj("sourcefield", "certno", "targetfield", "certnumber")))));
        // The chgobject number becomes the target entity for the entitysource rows that share this
        // tactic. The tactic with no properties gives a row whose own entitysource pair is
        // expected to be dropped, keeping only its plan.
        DynamicObject tacticWithObject = obj("chgobject", obj("number", "hrpi_empposorgrel"));
        DynamicObject tacticWithoutObject = obj();
        // The first two rows share one tactic, so the tests lead one to expect both pairs under
        // hcf_candidate to hrpi_empposorgrel: position to position and org to adminorg. Only the
        // first row's plan is expected to be read for that tactic. The third row keeps its name
        // plan but not its phone pair.
        DynamicObject rule = obj("customentryentity", rows(
                obj("chgtactic", tacticWithObject, "filemapping", oldPlan,
                        "entitysource", "hcf_candidate", "fieldsource", "position", "chgfile", "position"),
                obj("chgtactic", tacticWithObject, "entitysource", "hcf_candidate", "fieldsource", "org", "chgfile", "adminorg"),
                obj("chgtactic", tacticWithoutObject, "filemapping", obj("entryentity", rows(
                        obj("sourceentity", obj("number", "hcf_canbaseinfo"), "targetentity", obj("number", "hrpi_person"),
                                "subentryentity", rows(obj("sourcefield", "name", "targetfield", "name"))))),
                        "entitysource", "hcf_canbaseinfo", "fieldsource", "phone", "chgfile", "phone")));
        // There is no filemapping here: with isnewchgaction false, the plans come from the rule
        // passed beside the action.
        DynamicObject oldAction = obj("id", 1002L, "isnewchgaction", false);
        print("old layout", oldAction, rule);
    }

    private static void print(String title, DynamicObject action, DynamicObject rule) {
        // The steps must run in this order. The tests expect intRule or analyseMapping called
        // before initContext to throw KDBizException and log a SEVERE record. The rule argument
        // may be null for the new layout.
        MappingContext context = MappingContext.MappingContextBuilder.create()
                .initContext(action).intRule(rule).analyseMapping().build();
        System.out.println(title + " (action " + context.getChgActionId() + ")");
        System.out.println("  personEntityNumbers:  " + context.getPersonEntityNumbers());
        System.out.println("  entityNumberMap:      " + context.getEntityNumberMap());
        System.out.println("  entityNumberFieldMap: " + context.getEntityNumberFieldMap());
    }

    /**
     * Arguments alternate name and value. An odd count throws ArrayIndexOutOfBoundsException on
     * the missing value, and a non-String name throws ClassCastException. A nested obj("number",
     * ...) acts as a referenced entity.
     */
    private static DynamicObject obj(Object... namesAndValues) {
        DynamicObject dy = new DynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            dy.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return dy;
    }

    /**
     * Rows keep the order in which they are given.
     */
    private static DynamicObjectCollection rows(DynamicObject... dys) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        Collections.addAll(rows, dys);
        return rows;
    }
}
