/*
 * Holds the priority levels and retry limit. Each callback level sits just below its base: input 5
 * gives 4, holding 20 gives 19, and the default callback is 20 - 4 = 16.
 */
package sample;

public class priority_t {
    public static int LOW_PRIORITY=5;
    public static int NORMAL_PRIOPITY=10;
    public static int HIGH_PRIORITY=20;
    public static int INPUT_PRIORITY=LOW_PRIORITY;
    public static int INPUT_PRIORITY_CB=INPUT_PRIORITY-1;
    public static int HOLDING_PRIORITY=HIGH_PRIORITY;
    public static int HOLDING_PRIORITY_CB=HOLDING_PRIORITY-1;
    public static int DEFAULT_PRIORITY_CB=HOLDING_PRIORITY-4;
    public static int MAX_RETRIES=3;
}
