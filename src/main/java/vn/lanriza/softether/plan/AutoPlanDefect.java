/*
 * Fixed reason strings for automatic plan format errors, carried by AutoPlanFormatException;
 * AutoPlanKt raises missing for absent keys and invalid for wrong types or values.
 */
package vn.lanriza.softether.plan;

public final class AutoPlanDefect {
    public static final String DUPLICATE_STAGE = "duplicate_stage";
    public static final AutoPlanDefect INSTANCE = new AutoPlanDefect();
    public static final String INVALID = "invalid";
    public static final String MISSING = "missing";
    public static final String NOT_A_MAP = "not_a_map";
    public static final String SECRET_KEY = "secret_key";
    public static final String STAGE_ORDER = "stage_order";
    public static final String UNSUPPORTED_SCHEMA = "unsupported_schema";
}
