/*
 * These tests drive MappingContextBuilder through create, initContext, intRule, analyseMapping and
 * build. They check the three collections it yields: person entity numbers, target sets per source
 * entity, and field pairs per source and target. New-layout cases put a plan with _c keys on the
 * action and pass a null rule; old-layout cases mark the action not new and pass a rule whose
 * customentryentity rows carry tactics. A handler on the builder's java.util.logging logger
 * records each record's level, so tests can assert which warnings and errors occurred. Expected
 * values are built with HashMap and HashSet, so comparisons ignore order.
 */
package kd.hr.hpfs.common.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;

public class MappingContextTest {
    /**
     * The logger name is the builder's class name, matching how LogFactory names loggers here. The
     * handler therefore receives the builder's records if the builder gets its log for its own
     * class.
     */
    private static final Logger LOGGER = Logger.getLogger(MappingContext.MappingContextBuilder.class.getName());

    /**
     * Levels are kept in publishing order. JUnit 4 creates a new instance per test, so each test
     * starts with an empty list.
     */
    private final List<Level> logged = new ArrayList<>();
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            logged.add(record.getLevel());
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @Before
    public void captureLog() {
        // Logger.getLogger hands back one shared logger, so the handler must be removed after each
        // test. Otherwise, handlers from earlier tests would pile up on it.
        LOGGER.addHandler(handler);
    }

    @After
    public void releaseLog() {
        LOGGER.removeHandler(handler);
    }

    // new layout

    @Test
    public void newLayoutMapsActionPlan() {
        // Two rows share the source hcf_a, so both targets are expected grouped under that one
        // source, in the set and in the field map.
        MappingContext context = mapNew(newRow("hcf_a", "hrpi_b", newField("name", "fullname", true)),
                newRow("hcf_a", "hrpi_c", newField("phone", "mobile", true)));
        assertTrue(context.isNewChgAction());
        assertEquals(set("hrpi_b", "hrpi_c"), context.getPersonEntityNumbers());
        assertEquals(map("hcf_a", set("hrpi_b", "hrpi_c")), context.getEntityNumberMap());
        assertEquals(map("hcf_a", map("hrpi_b", map("name", "fullname"), "hrpi_c", map("phone", "mobile"))),
                context.getEntityNumberFieldMap());
    }

    @Test
    public void newLayoutSkipsUnflaggedFieldsAndFieldsWithoutTarget() {
        // Gender is expected to be dropped because its flag is false. Phone is expected to be
        // dropped because newField gives it a null target reference.
        MappingContext context = mapNew(newRow("hcf_a", "hrpi_b", newField("name", "fullname", true),
                newField("gender", "sex", false), newField("phone", null, true)));
        assertEquals(map("hcf_a", map("hrpi_b", map("name", "fullname"))), context.getEntityNumberFieldMap());
    }

    // old layout

    @Test
    public void oldLayoutMapsTacticPlanAndRowPairs() {
        // One tactic serves both rows. Its chgobject hrpi_p collects the fieldsource to chgfile
        // pairs from both rows under hcf_c, while the first row's plan adds hcf_a to hrpi_b.
        DynamicObject tactic = obj("chgobject", num("hrpi_p"));
        MappingContext context = mapOld(
                obj("chgtactic", tactic, "filemapping", oldPlan("hcf_a", "hrpi_b", "name", "fullname"),
                        "entitysource", "hcf_c", "fieldsource", "position", "chgfile", "post"),
                obj("chgtactic", tactic, "entitysource", "hcf_c", "fieldsource", "org", "chgfile", "adminorg"));
        assertEquals(set("hrpi_b", "hrpi_p"), context.getPersonEntityNumbers());
        assertEquals(map("hcf_a", set("hrpi_b"), "hcf_c", set("hrpi_p")), context.getEntityNumberMap());
        assertEquals(map("hcf_a", map("hrpi_b", map("name", "fullname")),
                "hcf_c", map("hrpi_p", map("position", "post", "org", "adminorg"))), context.getEntityNumberFieldMap());
    }

    @Test
    public void oldLayoutUsesFirstPlanOfTacticAndSkipsEmptyEntitySource() {
        DynamicObject tactic = obj("chgobject", num("hrpi_p"));
        // The second plan, hcf_x, is not expected because only the first plan seen for a tactic
        // counts. The first row's empty entitysource drops position to post, but its plan still
        // loads.
        MappingContext context = mapOld(
                obj("chgtactic", tactic, "filemapping", oldPlan("hcf_a", "hrpi_b", "name", "fullname"),
                        "entitysource", "", "fieldsource", "position", "chgfile", "post"),
                obj("chgtactic", tactic, "filemapping", oldPlan("hcf_x", "hrpi_y", "age", "age"),
                        "entitysource", "hcf_c", "fieldsource", "org", "chgfile", "adminorg"));
        assertEquals(map("hcf_a", map("hrpi_b", map("name", "fullname")),
                "hcf_c", map("hrpi_p", map("org", "adminorg"))), context.getEntityNumberFieldMap());
    }

    @Test
    public void oldLayoutTacticWithoutChgObjectGivesOnlyItsPlan() {
        // Row one's tactic has no chgobject, so only its plan is expected. Row two has a distinct
        // tactic with hrpi_p and yields hcf_d's id pair. Row three has no tactic, so even its plan
        // hcf_x is absent.
        MappingContext context = mapOld(
                obj("chgtactic", obj(), "filemapping", oldPlan("hcf_a", "hrpi_b", "name", "fullname"),
                        "entitysource", "hcf_c", "fieldsource", "org", "chgfile", "adminorg"),
                obj("chgtactic", obj("chgobject", num("hrpi_p")), "entitysource", "hcf_d", "fieldsource", "id", "chgfile", "id"),
                // a row without a tactic is skipped
                obj("filemapping", oldPlan("hcf_x", "hrpi_y", "age", "age"), "entitysource", "hcf_e", "fieldsource", "no", "chgfile", "no"));
        assertEquals(set("hrpi_b", "hrpi_p"), context.getPersonEntityNumbers());
        assertEquals(map("hcf_a", map("hrpi_b", map("name", "fullname")), "hcf_d", map("hrpi_p", map("id", "id"))),
                context.getEntityNumberFieldMap());
    }

    // fixed pairs

    @Test
    public void fixedPairsAddedOnlyToTheirMappedTargets() {
        // The expectation shows that the extra pairs depend on the exact source and target.
        // hcf_educertificate to hrpi_pereduexpcert gains id and edu pairs beside no to certno, and
        // hcf_caneduexp to hrpi_pereduexp gains only id. hcf_caneduexp to hrpi_person gets an
        // empty map, because a row without fields still leaves an entry.
        MappingContext context = mapNew(newRow("hcf_educertificate", "hrpi_pereduexpcert", newField("no", "certno", true)),
                newRow("hcf_caneduexp", "hrpi_pereduexp"), newRow("hcf_caneduexp", "hrpi_person"));
        assertEquals(map("hcf_educertificate", map("hrpi_pereduexpcert", map("no", "certno", "id", "id", "edu", "pereduexp_id")),
                "hcf_caneduexp", map("hrpi_pereduexp", map("id", "id"), "hrpi_person", map())),
                context.getEntityNumberFieldMap());
    }

    // checked mistakes

    @Test
    public void builderStepsBeforeInitContextThrow() {
        assertThrows(KDBizException.class, () -> MappingContext.MappingContextBuilder.create().intRule(obj()));
        assertThrows(KDBizException.class, () -> MappingContext.MappingContextBuilder.create().analyseMapping());
        // One SEVERE record is expected per refused step, so two in total.
        assertEquals(Arrays.asList(Level.SEVERE, Level.SEVERE), logged);
    }

    @Test
    public void missingOrEmptyPlanChangesNothing() {
        // One action lacks filemapping and the other has a plan with no entryentity_c. Each is
        // expected to give empty collections and exactly one WARNING.
        for (DynamicObject action : Arrays.asList(obj("isnewchgaction", true), obj("isnewchgaction", true, "filemapping", obj()))) {
            MappingContext context = build(action, null);
            assertEquals(set(), context.getPersonEntityNumbers());
            assertEquals(map(), context.getEntityNumberMap());
            assertEquals(map(), context.getEntityNumberFieldMap());
        }
        assertEquals(Arrays.asList(Level.WARNING, Level.WARNING), logged);
    }

    @Test
    public void planRowsWithoutSourceOrTargetAreDropped() {
        // A row without a target and a row without a source are expected to vanish with no log
        // record at all, unlike the failing row in the next test.
        MappingContext context = mapNew(newRow("hcf_a", "hrpi_b", newField("name", "fullname", true)),
                obj("sourceentity_c", num("hcf_x"), "subentryentity_c", rows()),
                obj("targetentity_c", num("hrpi_y"), "subentryentity_c", rows()));
        assertEquals(Collections.emptyList(), logged);
        assertEquals(set("hrpi_b"), context.getPersonEntityNumbers());
        assertEquals(map("hcf_a", set("hrpi_b")), context.getEntityNumberMap());
        assertEquals(map("hcf_a", map("hrpi_b", map("name", "fullname"))), context.getEntityNumberFieldMap());
    }

    @Test
    public void failingRowIsLoggedAndOtherRowsStillLoad() {
        // The first row has a source and target but no subentryentity_c. One SEVERE is expected,
        // yet hrpi_y still appears in the first two collections, and the second row loads
        // normally.
        MappingContext context = mapNew(obj("sourceentity_c", num("hcf_x"), "targetentity_c", num("hrpi_y")),
                newRow("hcf_a", "hrpi_b", newField("name", "fullname", true)));
        assertEquals(Collections.singletonList(Level.SEVERE), logged);
        // what the failing row wrote before its fields were read remains
        assertEquals(set("hrpi_b", "hrpi_y"), context.getPersonEntityNumbers());
        assertEquals(map("hcf_a", set("hrpi_b"), "hcf_x", set("hrpi_y")), context.getEntityNumberMap());
        assertEquals(map("hcf_a", map("hrpi_b", map("name", "fullname"))), context.getEntityNumberFieldMap());
    }

    private static MappingContext build(DynamicObject action, DynamicObject rule) {
        return MappingContext.MappingContextBuilder.create().initContext(action).intRule(rule).analyseMapping().build();
    }

    /**
     * This helper uses action id 1 with the new layout. The plan rows go under entryentity_c, and
     * the rule is null.
     */
    private static MappingContext mapNew(DynamicObject... planRows) {
        return build(obj("id", 1L, "isnewchgaction", true, "filemapping", obj("entryentity_c", rows(planRows))), null);
    }

    private static MappingContext mapOld(DynamicObject... ruleRows) {
        // This helper uses action id 2 with no filemapping, so the rule's customentryentity rows
        // supply everything.
        return build(obj("id", 2L, "isnewchgaction", false), obj("customentryentity", rows(ruleRows)));
    }

    private static DynamicObject newRow(String source, String target, DynamicObject... fields) {
        return obj("sourceentity_c", num(source), "targetentity_c", num(target), "subentryentity_c", rows(fields));
    }

    private static DynamicObject newField(String source, String target, boolean writePersonInfo) {
        // A null target yields a null reference rather than num(null), which is how the test
        // expresses a field without a target.
        return obj("sourcefieldtag_c", source, "targetfieldnew_c", target == null ? null : num(target),
                "writepersoninfo_c", writePersonInfo);
    }

    private static DynamicObject oldPlan(String source, String target, String sourceField, String targetField) {
        // The old layout keeps field names as plain text under sourcefield and targetfield. The
        // new layout reads the target field as a referenced object with a number.
        return obj("entryentity", rows(obj("sourceentity", num(source), "targetentity", num(target),
                "subentryentity", rows(obj("sourcefield", sourceField, "targetfield", targetField)))));
    }

    private static DynamicObject num(String number) {
        return obj("number", number);
    }

    private static DynamicObject obj(Object... namesAndValues) {
        DynamicObject dy = new DynamicObject();
        // Names and values go through map, so a repeated name keeps its last value and a null
        // value is allowed.
        map(namesAndValues).forEach(dy::set);
        return dy;
    }

    private static DynamicObjectCollection rows(DynamicObject... dys) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        Collections.addAll(rows, dys);
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(Object... keysAndValues) {
        Map<String, V> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    private static Set<String> set(String... values) {
        // Duplicate values collapse, so set("a", "a") equals set("a").
        return new HashSet<>(Arrays.asList(values));
    }
}
