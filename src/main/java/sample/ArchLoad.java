/*
 * Plain holder of package-visible fields with no methods: a time range, a current time, a list of
 * archdata_t records, flags, counters and positions, all starting at zero, false or empty.
 */
package sample;

import java.time.LocalDateTime;
import java.util.ArrayList;

 public class ArchLoad {
        LocalDateTime start;
        LocalDateTime stop;
        LocalDateTime current;
        ArrayList<archdata_t> data = new ArrayList<>();
        boolean loading = false;
        int arch_type = 0;
        int currentPos = 0;
        int stkh = 0, enkh = 0, stkd = 0, enkd = 0, stkm = 0, enkm = 0;
        short shift = 0;
        int totalRecordsCnt = 0;
        boolean loadAll = false;
    }
