/*
 * Wraps an access-group bitmask: four single-bit level flags and a mask of all 16 low bits, with
 * the default constructor starting at level 0.
 */
package sample;

public class access_group_t {
    public static int ag_lvl_0 = 0x0001;
    public static int ag_lvl_1 = 0x0002;
    public static int ag_lvl_2 = 0x0004;
    public static int ag_lvl_3 = 0x0008;
    public static int ag_everyone = 0xFFFF;
    int value;

    access_group_t (){
        value = ag_lvl_0;
    }
    access_group_t(Integer val) {
        value = val;
    }
}
