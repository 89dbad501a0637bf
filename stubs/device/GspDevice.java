/*
 * Заглушка прибора ГСП-01 (корректор объема газа) для ГСП-Конфигуратора.
 * Это НЕ часть программы-конфигуратора: отдельная вспомогательная программа для отладки и тестов,
 * когда настоящего прибора нет. Она работает на своей стороне пары псевдотерминалов (socat) и
 * отвечает программе по Modbus RTU (адрес 1) так же, как прибор (договор - ../shared/device-protocol.md).
 *
 * Запуск:  java stubs/device/GspDevice.java <pty> [опции]   (обычно через bash stubs/device/start.sh)
 *   --fw 0x04000320      версия ПО прибора (mbr_full_version); 0x04000321 = 4.0.3.33 - с MQTT
 *   --fw-date 20250310   дата версии ПО ггггммдд (mbr_version_date)
 *   --net none|ok        связь модема: none (по умолчанию) - сети нет, отправки завершаются ошибкой
 *                        регистрации в сети; ok - отправки проходят успешно
 *   --level 0..3         уровень доступа после запуска (по умолчанию 0)
 *   --delay 20           задержка ответа, мс (как у прибора на 9600 бод)
 *   -v                   печатать каждый запрос
 *
 * Все ответы вычисляются из состояния заглушки, заготовленных ответов нет:
 *  - одно пространство 64K регистров (func 3/4 читают, func 16 пишет, 32/64 бит - младшее слово
 *    первым); запись в mb_X сразу отражается в зеркало mbr_X (пары - в MIRRORS);
 *  - часы = время машины + смещение (установка 9700..9707, коррекция 40048 + катушка 4014);
 *  - модель газа: давление и K из настроек, температура и расход - гладкие функции времени;
 *    из нее считаются мгновенные значения, итоги периодов (ch/lh/cd/ld/cm/lm), счетчики и архивы
 *    (часовой - 45 суток, суточный - 186 суток с контрактного часа, месячный - 24 месяца; история
 *    "прожита" моделью от момента за 760 суток до запуска); vst = v*(P/101.325)*(293.15/(t+273.15))/K;
 *  - в истории есть воздействие магнита (10 суток назад, объем считается возмущенным) и превышение
 *    расхода (~21 сутки назад); их флаги защелкнуты в mbr_storeErrorsSaved до сброса 4020-4025;
 *  - пароли уровней доступа: 1 - 1111, 2 - 2222, 3 - 3333 (меняются командой смены пароля);
 *    на уровне 0 запись настроек (9700.., 4xxxx), катушки, строки, прошивка и сертификаты
 *    не выполняются (ответ обычный, у 0x72/115 - код 1);
 *  - лицензии (1000/1001) никогда не принимаются: mbr_licRegistered = mbr_licRegisteredMog = 1
 *    (программа показывает «не зарегистрировано»); поэтому GasCloud всегда завершается ошибкой
 *    «лицензия не зарегистрирована» (или «отправка не включена», если GasCloud выключен);
 *  - отправки модема (4016, 4027-4029, 4034, 4039, 4043, отмена 4045) - последовательности
 *    состояний в регистрах на 5-20 с, строки "модема" - в строке 62;
 *  - калибровка температуры: 4017 запоминает показание датчика как -30 °C, 4018 - как +60 °C и
 *    пересчитывает коэффициенты (точки ближе 10 °C - ошибка калибровки 0x2000, коэффициенты прежние).
 * Сохранения между запусками нет.
 */

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GspDevice {

    // ---------------- параметры запуска ----------------
    static String portPath;
    static int fwVersion = 0x04000320, fwDate = 20250310, answerDelayMs = 20;
    static boolean netOk = false, verbose = false;

    static final int ADDR = 1;
    static final double P_ST = 101.325, T_ST = 293.15;
    static final int HOUR_CAP = 45 * 24, DAY_CAP = 186, MONTH_CAP = 24, HISTORY_DAYS = 760;

    // ---------------- регистры ----------------
    static final short[] regs = new short[65536];
    static final int[] mirror = new int[65536];
    // пары mb_X -> mbr_X: {адрес 4xxxx, адрес зеркала, число слов}
    static final int[][] MIRRORS = {
            {40000, 30006, 40}, {40049, 30049, 7}, {40058, 30063, 1}, {40059, 30070, 1},
            {40060, 30077, 2}, {40062, 30083, 1}, {40063, 30084, 2}, {40065, 30086, 2},
            {40070, 30098, 1}, {40071, 30103, 10}, {40081, 30119, 8}, {40089, 30134, 1},
            {40094, 30135, 3}, {40097, 31057, 9}, {40109, 30145, 3}, {40112, 30175, 4},
            {40116, 30193, 3}, {40400, 10008, 8}, {40408, 10024, 8}};

    // адреса, с которыми работает логика заглушки (имена - по тегам MBRegManager)
    static final int REG_CODE = 10000, REG_CODE_MOG = 10016, FW_UPDATE_ERROR = 10500;
    static final int CD_DAY = 30000, SET_P = 30006, SET_K = 30008, SET_T = 30010, SET_TMIN = 30012,
            SET_TMAX = 30014, CONTRACT_HOUR = 30020, GPRS_SCHED = 30025, LCD_ON = 30031, FLOW_MAX = 30035,
            SN_COUNTER = 30040, SN_COMPLEX = 30042, SET_VALL = 30044, AUTH_GROUP = 30046, AUTH_LEVEL = 30047,
            BAT_STATUS = 30048, GPRS_SIGNAL = 30056, FULL_VERSION = 30057, VERSION_DATE = 30059,
            GPRS_STATE = 30061, LAST_CMD = 30062, ARCH_COUNTS = 30064, GPRS_LAST_STATUS = 30067,
            LIC_REG = 30068, GPRS_ERRORS = 30069, TEMP_INTERNAL = 30071, TEMP_UNCALIB = 30073,
            TEMP_INT_SAVED = 30075, TEMP_INT_OFFSET = 30077, VDDA = 30079, BAT_VOLT = 30081, CTR_TYPE = 30083,
            GPRS_DATA_TYPE = 30087, STORE_ERRORS = 30088, TERR_MIN = 30090, TERR_MAX = 30092,
            TEMP_UNLIMITED = 30094, GPRS_SEND_COUNT = 30096, LAST_GPRS_DATE = 30099, LAST_GPRS_TIME = 30101,
            SERVER_DATA_TYPE = 30106, HTTP_ERROR = 30113, HTTP_PROGRESS = 30114, HTTP_STATE = 30115,
            HTTP_TASK = 30116, HTTP_TASKS = 30117, POV_SET = 30119, MENU_MODE = 30127, V_POV = 30128,
            VST_POV = 30130, ELECTRO_PLOMBA = 30132, GASCLOUD_EN = 30137, LIC_REG_MOG = 30138,
            MOG_STATE = 30139, MOG_RETRY = 30140, MOG_NEXTTS = 30141, VBAT_OST = 30143, TOTAL_TIME = 30148,
            IV = 30150, TOTAL_VSTERR_TIME = 30170, TOTAL_GPRS_TIMER = 30172, SYNC_NUM = 30174, MQTT = 30179,
            CH = 30200, LH = 30300, CD = 30400, LD = 30500, CM = 30600, LM = 30700, COUNTERS = 30760,
            LAST_SRV_STATUS = 31018, LAST_SRV_ERROR = 31019, SENT_CNT = 31020, OST_CNT = 31022,
            HTTP_TIMEOUT = 31024, HTTP_TIMELEFT = 31025, GPRS_RETRY_CNT = 31026, GPRS_MAX_RETRY = 31027,
            GSBPROCID = 31032, STATS = 31033, STATS_SETUP = 31057, GPRS_WORKING = 31066, BALANCE_TASK = 31068,
            IS_LTE = 31069, FLOW_ST = 31070, FLOW_RAB = 31072, LAST_EMAIL_TS = 31074, LAST_SRV_TS = 31076;
    // регистры-команды (4xxxx и служебные без зеркала)
    static final int AUTH_TYPE = 8000, AUTH_PASSW = 8001, AUTH_CH_TYPE = 8003, AUTH_CH_PASSW = 8004,
            AUTH_APPLY = 8006, AUTH_APPLY_CH = 8007, AUTH_USER_GROUP = 8008, AUTH_ACCESS_LEVEL = 8009,
            DT_CHANGE = 9700, DT_APPLY = 9707, DT_ERROR = 9708, CALIBTEMP_0 = 40040, CALIBTEMP_1 = 40042,
            UNCALIB_TEMP = 40044, CALIB_TEMP = 40046, TIME_CORRECTION = 40048, FORCE_DATE = 40056,
            FW_SIZE = 40067, FW_STATE = 40069, CERT_SIZE = 40106;

    static int u16(int a) { return regs[a] & 0xFFFF; }
    static void set16(int a, int v) { regs[a] = (short) v; }
    static int get32(int a) { return (regs[a] & 0xFFFF) | (regs[a + 1] << 16); }
    static void set32(int a, long v) { regs[a] = (short) v; regs[a + 1] = (short) (v >>> 16); }
    static float getF(int a) { return Float.intBitsToFloat(get32(a)); }
    static void setF(int a, double v) { set32(a, Float.floatToIntBits((float) v)); }
    static void setD(int a, double v) {
        long b = Double.doubleToLongBits(v);
        for (int i = 0; i < 4; i++) regs[a + i] = (short) (b >>> (16 * i));
    }

    // ---------------- состояние прибора ----------------
    static long clockOffsetMs = 0, lastRequestMs, lastRefreshMs;
    static int[] passwords = {0, 1111, 2222, 3333};
    static final byte[][] strings = new byte[64][];
    static final StringBuilder trace = new StringBuilder();
    static double vall = 10000.0, vstall = 10000.0, vsterrall = 0.0;
    static double totalTime, vstErrTime, gprsTimer;         // время работы, счета возмущенного объема, модема, с
    static double calA = 1 / 0.985, calB = -0.42 / 0.985;   // калибровка датчика температуры
    static double povVolume;                                // объем, насчитанный в режиме поверки
    static int magnetKey, maxFlowKey;                       // часы происшествий в истории

    // статистика батареи и связи (с момента замены батареи - *New)
    static double tNewBat = 240 * 86400.0, tDispNew = 40 * 3600.0, tUsbNew = 12 * 3600.0, tGprsNew = 240 * 50.0;
    static double tDispTotal = 60 * 3600.0, tUsbTotal = 20 * 3600.0, tGprsTotal = 412 * 50.0;
    static long sendCount = 412, sendOkNew = 236, sendErrNew = 4;

    // прошивка и сертификаты
    static byte[] fwBuf;
    static BitSet fwGot;
    static boolean fwChecked;
    static final byte[][] certBuf = new byte[3][];
    static final BitSet[] certGot = new BitSet[3];

    // ---------------- архив ----------------
    static final class Rec {
        int key;
        float bt, p, t, k, v, vst, vsterr;
        long events, totalTime;
        double vall, vstall, vsterrall;
    }

    static final TreeMap<Integer, Rec> hours = new TreeMap<>();
    static List<Rec> hourList = new ArrayList<>(), dayList = new ArrayList<>(), monthList = new ArrayList<>();
    static List<Rec> dayAll = new ArrayList<>(), monthAll = new ArrayList<>();
    static boolean archDirty = true;
    static int archContractHour = -1;
    static LocalDate archGasDay;

    // текущий час (накопление)
    static LocalDateTime curHour;
    static double lastT;                        // до какого момента (эпоха прибора, с) насчитано
    static double accV, accVst, accVsterr, accT, accP, accK, accDt;
    static long accEvents;

    // ---------------- время ----------------
    static LocalDateTime devNow() { return LocalDateTime.now().plus(clockOffsetMs, ChronoUnit.MILLIS); }
    static double epoch(LocalDateTime t) { return t.toEpochSecond(ZoneOffset.UTC) + t.getNano() / 1e9; }
    static long unixNow() { return Instant.now().plusMillis(clockOffsetMs).getEpochSecond(); }
    static LocalDate gasDay(LocalDateTime t) { return t.minusHours(u16(CONTRACT_HOUR) % 24).toLocalDate(); }

    static int keyOf(LocalDateTime t) {
        return t.getYear() * 1000000 + t.getMonthValue() * 10000 + t.getDayOfMonth() * 100 + t.getHour();
    }

    static LocalDateTime fromKey(int key) {
        return LocalDateTime.of(key / 1000000, key / 10000 % 100, key / 100 % 100, key % 100, 0);
    }

    // ---------------- модель газа ----------------
    static double hash01(long i, int salt) {
        long h = i * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 29;
        return (h >>> 11) / (double) (1L << 53);
    }

    static double noise(double x, int salt) {
        long i = (long) Math.floor(x);
        return hash01(i, salt) * (1 - (x - i)) + hash01(i + 1, salt) * (x - i);
    }

    // расход при р.у., м³/ч (t - секунды эпохи прибора): суточный и сезонный ход
    static double flow(double t) {
        double hod = (t % 86400) / 3600, doy = (t / 86400) % 365.2425;
        double daily = 0.55 + 0.45 * Math.sin(2 * Math.PI * (hod - 6) / 24);
        double season = 1.0 + 0.6 * Math.cos(2 * Math.PI * (doy - 15) / 365.2425);
        return 0.6 * daily * season * (0.85 + 0.3 * noise(t / 600, 1));
    }

    // истинная температура газа, °C; датчик до калибровки показывает rawTemp
    static double gasTemp(double t) {
        double hod = (t % 86400) / 3600, doy = (t / 86400) % 365.2425;
        return 8 - 10 * Math.cos(2 * Math.PI * (doy - 15) / 365.2425)
                + 3 * Math.sin(2 * Math.PI * (hod - 9) / 24) + 0.6 * (noise(t / 900, 2) - 0.5);
    }

    static double rawTemp(double t) { return gasTemp(t) * 0.985 + 0.42; }

    static double measuredTemp(double t) {
        return Math.max(getF(TERR_MIN), Math.min(getF(TERR_MAX), calA * rawTemp(t) + calB));
    }

    static double safeK() {
        double k = getF(SET_K);
        return (k > 0.5 && k < 1.5) ? k : 1.0;
    }

    static double toSt(double v, double p, double t, double k) { return v * (p / P_ST) * (T_ST / (t + 273.15)) / k; }

    static void event(long bits) { accEvents |= bits; }

    // насчитать интервал [a, b) эпохи прибора в текущий час
    static void integrate(double a, double b) {
        int hourKey = keyOf(curHour);
        while (a < b) {
            double dt = Math.min(300, b - a), m = a + dt / 2;
            double q = flow(m), t = measuredTemp(m), p = getF(SET_P), k = safeK();
            if (hourKey == maxFlowKey) q = Math.max(getF(FLOW_MAX), 1) * 1.15;
            long ev = q > 0.001 ? 0x20 : 0;
            boolean disturbed = hourKey == magnetKey;
            if (disturbed) ev |= 0x200;
            if (q > getF(FLOW_MAX)) ev |= 0x2;
            if (t < getF(SET_TMIN) || t > getF(SET_TMAX)) {
                ev |= 0x8;
                t = getF(SET_T);                // вне границ контроля - по условно-постоянной температуре
                disturbed = true;
            }
            double dv = q * dt / 3600, dvst = toSt(dv, p, t, k);
            accV += dv; accVst += dvst; accT += t * dt; accP += p * dt; accK += k * dt; accDt += dt;
            vall += dv; vstall += dvst;
            if (disturbed) { accVsterr += dvst; vsterrall += dvst; vstErrTime += dt; }
            if (u16(MENU_MODE) == 3) povVolume += dv;
            accEvents |= ev;
            set32(STORE_ERRORS, get32(STORE_ERRORS) | (ev & 0x1220A));
            totalTime += dt;
            a += dt;
        }
    }

    static Rec currentHourRec() {
        Rec r = new Rec();
        r.key = keyOf(curHour);
        r.bt = (float) accDt;
        r.t = (float) (accDt > 0 ? accT / accDt : measuredTemp(epoch(devNow())));
        r.p = (float) (accDt > 0 ? accP / accDt : getF(SET_P));
        r.k = (float) (accDt > 0 ? accK / accDt : safeK());
        r.v = (float) accV; r.vst = (float) accVst; r.vsterr = (float) accVsterr;
        r.events = accEvents; r.totalTime = (long) totalTime;
        r.vall = vall; r.vstall = vstall; r.vsterrall = vsterrall;
        return r;
    }

    // записи архива только дописываются (ключи по возрастанию)
    static void closeHour() {
        if ((accDt > 0 || accEvents != 0) && (hours.isEmpty() || keyOf(curHour) > hours.lastKey())) {
            hours.put(keyOf(curHour), currentHourRec());
            archDirty = true;
        }
        accV = accVst = accVsterr = accT = accP = accK = accDt = 0;
        accEvents = 0;
    }

    // довести модель до момента now прибора (закрывая прошедшие часы)
    static void advanceTo(LocalDateTime now) {
        double t = epoch(now);
        if (t < lastT) lastT = t;
        while (t > lastT) {
            double hourEnd = epoch(curHour.plusHours(1)), end = Math.min(t, hourEnd);
            integrate(lastT, end);
            lastT = end;
            if (lastT >= hourEnd) {
                closeHour();
                curHour = curHour.plusHours(1);
            }
        }
    }

    // скачок часов прибора (установка времени, коррекция): вперед - текущий час закрывается;
    // назад - накопление идет в тот же час, пока время прибора не пройдет его конец
    static void setDeviceTime(LocalDateTime target) {
        advanceTo(devNow());
        clockOffsetMs = ChronoUnit.MILLIS.between(LocalDateTime.now(), target);
        LocalDateTime h = target.truncatedTo(ChronoUnit.HOURS);
        if (h.isAfter(curHour)) {
            closeHour();
            curHour = h;
        }
        lastT = epoch(target);
    }

    static Rec aggregate(int key, List<Rec> parts) {
        Rec r = new Rec();
        r.key = key;
        for (Rec x : parts) {
            r.bt += x.bt; r.v += x.v; r.vst += x.vst; r.vsterr += x.vsterr;
            r.p += x.p; r.t += x.t; r.k += x.k;
            r.events |= x.events;
            r.totalTime = x.totalTime; r.vall = x.vall; r.vstall = x.vstall; r.vsterrall = x.vsterrall;
        }
        if (!parts.isEmpty()) { r.p /= parts.size(); r.t /= parts.size(); r.k /= parts.size(); }
        return r;
    }

    // суточный и месячный архивы - из часовых записей завершенных газовых суток (с контрактного часа)
    static void rebuildArchives(LocalDateTime now) {
        LocalDate curDay = gasDay(now), curMonth = curDay.withDayOfMonth(1);
        Map<LocalDate, List<Rec>> byDay = new LinkedHashMap<>(), byMonth = new LinkedHashMap<>();
        for (Rec h : hours.values()) {
            LocalDate d = gasDay(fromKey(h.key));
            if (d.isBefore(curDay)) byDay.computeIfAbsent(d, x -> new ArrayList<>()).add(h);
        }
        dayAll = new ArrayList<>();
        for (Map.Entry<LocalDate, List<Rec>> e : byDay.entrySet()) {
            LocalDate d = e.getKey();
            Rec r = aggregate(d.getYear() * 1000000 + d.getMonthValue() * 10000 + d.getDayOfMonth() * 100, e.getValue());
            dayAll.add(r);
            if (d.withDayOfMonth(1).isBefore(curMonth))
                byMonth.computeIfAbsent(d.withDayOfMonth(1), x -> new ArrayList<>()).add(r);
        }
        monthAll = new ArrayList<>();
        for (Map.Entry<LocalDate, List<Rec>> e : byMonth.entrySet())
            monthAll.add(aggregate(e.getKey().getYear() * 1000000 + e.getKey().getMonthValue() * 10000 + 100, e.getValue()));
        List<Rec> all = new ArrayList<>(hours.values());
        hourList = all.subList(Math.max(0, all.size() - HOUR_CAP), all.size());
        dayList = dayAll.subList(Math.max(0, dayAll.size() - DAY_CAP), dayAll.size());
        monthList = monthAll.subList(Math.max(0, monthAll.size() - MONTH_CAP), monthAll.size());
        set16(ARCH_COUNTS, hourList.size());
        set16(ARCH_COUNTS + 1, dayList.size());
        set16(ARCH_COUNTS + 2, monthList.size());
        archDirty = false;
        archContractHour = u16(CONTRACT_HOUR);
        archGasDay = curDay;
    }

    static List<Rec> archive(int type) { return type == 0 ? hourList : type == 1 ? dayList : type == 2 ? monthList : null; }
    static Rec last(List<Rec> l) { return l.isEmpty() ? null : l.get(l.size() - 1); }
    static int firstKey(List<Rec> l) { return l.isEmpty() ? 0 : l.get(0).key; }
    static int lastKey(List<Rec> l) { return l.isEmpty() ? 0 : last(l).key; }

    static void putPeriod(int base, Rec r) {
        if (r == null) r = new Rec();
        setF(base, r.t); setF(base + 2, r.p); setF(base + 4, r.k);
        setF(base + 6, r.v); setF(base + 8, r.vst); setF(base + 10, r.vsterr);
        set32(base + 12, r.events);
    }

    // запись архива (storedata_t): little-endian, CRC16 байтов 0..63, остальное - нули
    static byte[] recordBytes(Rec r, int size) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(r.key).putFloat(r.bt).putInt((int) r.events).putInt((int) r.totalTime);
        b.putFloat(r.p).putFloat(r.t).putFloat(r.k).putFloat(r.v).putFloat(r.vst).putFloat(r.vsterr);
        b.putDouble(r.vall).putDouble(r.vstall).putDouble(r.vsterrall);
        b.putShort(64, (short) crc16(b.array(), 0, 64));
        return b.array();
    }

    // ---------------- начальное состояние ----------------
    static void initState(int startLevel) {
        for (int[] m : MIRRORS)
            for (int i = 0; i < m[2]; i++) mirror[m[0] + i] = m[1] + i;

        // настройки пишутся в mb_X и копируются в зеркала
        setF(40000, 103.325); setF(40002, 0.9975); setF(40004, 15.0);      // mb_setP (кПа), mb_setK, mb_setT
        setF(40006, -30.0); setF(40008, 50.0); setF(40010, 80.0); setF(40012, 130.0);  // Tmin, Tmax, Pmin, Pmax
        set16(40014, 10); set16(40015, 1); set16(40016, 2);    // контрактный час, адрес и скорость RS-232 (9600)
        set16(40018, 1); set16(40020, 900); set16(40021, 1);   // GPRS: включен, 09:00, 1-е число
        set16(40022, 465); set16(40023, 1); set16(40024, 60);  // порт, SSL, таймаут
        set16(40025, 1); set16(40031, 32);                     // дисплей, период калибровки RTC
        setF(40027, 0.01); setF(40029, 4.0); set16(40062, 2);  // Kimp, Qmax, тип счетчика G4
        set32(40034, 12345678); set32(40036, 2401017);         // заводские номера счетчика и комплекса
        setF(40038, 10000.0); setF(40049, 1000.0);             // показание механизма при установке, R калибр.
        set16(40051, 10); set16(40052, 5); set16(40053, 60); set16(40054, 5); set16(40055, 3);
        setF(40063, 1.5); set16(40065, 1); set16(40066, 3); set16(40070, 5);   // qcTerm, пн, час+сут, мин. сигнал
        set16(40071, 1); set16(40072, 1); set16(40074, 7); set16(40075, 1000);   // e-mail, сервер: 10:00
        set16(40076, 1); set16(40077, 1); set16(40078, 77); set32(40079, 20240115); // регион, дата поверки
        setF(40081, 101.325); setF(40083, 20.0); setF(40085, 1.0); setF(40087, 0.0);  // mb_povSet_*
        set16(40089, 1); set16(40095, 1);                      // контрактный день, удаленная настройка
        set16(40097, 1500); setF(40098, 8500.0); setF(40100, 0.025); setF(40102, 1.2); setF(40104, 0.5);
        set16(40110, 1); set16(40111, 1); set16(40113, 1100); set16(40114, 1); set16(40115, 1);  // MQTT
        setF(40117, 16.0);                                     // mb_rtc_calib2_realfreq
        for (int a = 0; a < 65536; a++)
            if (mirror[a] != 0) regs[mirror[a]] = regs[a];

        setF(TERR_MIN, -40.0); setF(TERR_MAX, 60.0);
        set32(FULL_VERSION, fwVersion); set32(VERSION_DATE, fwDate);
        set16(LIC_REG, 1); set16(LIC_REG_MOG, 1);
        set32(ELECTRO_PLOMBA, 104729);
        set16(IS_LTE, 1); set16(GPRS_MAX_RETRY, 3); set16(HTTP_TIMEOUT, 120); set16(MQTT + 9, 60);
        setF(VDDA, 3.3); setF(TEMP_INT_SAVED, 21.8);
        setF(CALIBTEMP_0, -30 * 0.985 + 0.42); setF(CALIBTEMP_1, 60 * 0.985 + 0.42);
        set16(GPRS_SIGNAL, netOk ? 18 : 0);
        setLevel(startLevel);

        String[] s = {"", "internet.mts.ru", "mts", "mts", "smtp.example", "gsp01@example", "secret",
                "gsp01@example", "gsp01@example", "gas@example", "Газовая служба", "ГСП-01: архив",
                "ООО \"Ромашка\"", "", "+79000000000", "", "", "г. Москва, ул. Примерная, д. 1",
                withLuhn("86123405012345"), "gsp.example", "", "GSP01", withLuhn("897010123456789012"),
                "gascloud.example", "", "", "#100#", "", "mqtt.example", "gsp01-" + get32(SN_COMPLEX), "", ""};
        for (int i = 0; i < s.length; i++) putString(i, s[i]);

        // история: модель "прожита" от момента за HISTORY_DAYS суток до запуска
        LocalDateTime now = devNow(), nowHour = now.truncatedTo(ChronoUnit.HOURS);
        magnetKey = keyOf(nowHour.minusHours(241));
        maxFlowKey = keyOf(nowHour.minusHours(500));
        curHour = nowHour.minusDays(HISTORY_DAYS);
        lastT = epoch(curHour);
        totalTime = 5 * 86400;
        event(1);                                   // перезапуск при вводе в эксплуатацию
        advanceTo(now);
        LocalDateTime sent = now.minusDays(1);      // последние отправки - сутки назад
        set32(LAST_EMAIL_TS, unixNow() - 86400); set32(LAST_SRV_TS, unixNow() - 86400);
        set32(LAST_GPRS_DATE, sent.getYear() * 10000 + sent.getMonthValue() * 100 + sent.getDayOfMonth());
        set32(LAST_GPRS_TIME, sent.getHour() * 10000 + sent.getMinute() * 100);
        set32(MOG_NEXTTS, unixNow() + 86400);
        lastRequestMs = System.currentTimeMillis();
        updateRegCodes();
        refresh();
    }

    static String withLuhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 0) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
        }
        return digits + (10 - sum % 10) % 10;
    }

    static void putString(int id, String s) { strings[id] = s.getBytes(StandardCharsets.UTF_8); }
    static String str(int id) { return strings[id] == null ? "" : new String(strings[id], StandardCharsets.UTF_8); }

    // регистрационные коды - от заводского номера комплекса
    static void updateRegCodes() {
        long sn = get32(SN_COMPLEX) & 0xFFFFFFFFL;
        for (int i = 0; i < 4; i++) {
            set32(REG_CODE + 2 * i, (long) (hash01(sn * 8 + i, 0x5E6) * 4294967295.0));
            set32(REG_CODE_MOG + 2 * i, (long) (hash01(sn * 8 + i, 0x0C6) * 4294967295.0));
        }
    }

    static void setLevel(int level) {
        set16(AUTH_GROUP, 1 << level); set16(AUTH_USER_GROUP, 1 << level);
        set16(AUTH_LEVEL, level); set16(AUTH_ACCESS_LEVEL, level);
    }

    static int level() { return Integer.numberOfTrailingZeros(u16(AUTH_GROUP)); }

    // ---------------- обновление регистров ----------------
    static void refresh() {
        long ms = System.currentTimeMillis();
        double dtReal = lastRefreshMs == 0 ? 0 : (ms - lastRefreshMs) / 1000.0;
        lastRefreshMs = ms;
        LocalDateTime now = devNow();
        advanceTo(now);
        runTask(ms);
        int[] clock = {now.getDayOfMonth(), now.getMonthValue(), now.getYear(), now.getHour(), now.getMinute(), now.getSecond()};
        for (int i = 0; i < 6; i++) set16(CD_DAY + i, clock[i]);

        // батарея: расход по токам mbr_statsSetup_* (мА) и времени работы; модем - 150 мА
        tNewBat += dtReal;
        if (u16(LCD_ON) != 0) { tDispNew += dtReal * 0.05; tDispTotal += dtReal * 0.05; }
        if (ms - lastRequestMs < 5000) { tUsbNew += dtReal; tUsbTotal += dtReal; }
        if (u16(GPRS_WORKING) != 0) { tGprsNew += dtReal; tGprsTotal += dtReal; gprsTimer += dtReal; }
        double cap = Math.max(getF(STATS_SETUP + 1), 100);
        double used = (getF(STATS_SETUP + 3) * tNewBat + getF(STATS_SETUP + 5) * tDispNew
                + getF(STATS_SETUP + 7) * tUsbNew + 150 * tGprsNew) / 3600;
        double ost = Math.max(0, Math.min(100, 100 * (1 - used / cap)));
        setF(VBAT_OST, ost);
        setF(BAT_VOLT, 3.3 + 0.35 * ost / 100);
        set16(BAT_STATUS, ost < 10 ? 1 : 0);
        long[] st = {sendCount, (long) tDispNew, (long) tGprsNew, (long) tUsbNew, sendErrNew, sendOkNew,
                (long) tDispTotal, (long) tGprsTotal, 0, (long) tNewBat, (long) tUsbTotal, (long) totalTime};
        for (int i = 0; i < st.length; i++) set32(STATS + 2 * i, st[i]);
        double avg = tNewBat > 0 ? used / (tNewBat / 3600) : 0.05;
        setF(STATS + 16, avg > 0 ? (cap - used) / avg : 0);          // mbr_stats_timeLeft, ч
        set32(GPRS_SEND_COUNT, sendCount);

        // мгновенные значения
        double t = epoch(now), q = flow(t), temp = measuredTemp(t), p = getF(SET_P), k = safeK(), raw = rawTemp(t);
        long ivEvents = (q > 0.001 ? 0x20 : 0) | (ost < 10 ? 0x400 : 0);
        if (temp < getF(SET_TMIN) || temp > getF(SET_TMAX)) ivEvents |= 0x8;
        if (ost < 10) event(0x400);
        setF(IV, temp); setF(IV + 2, p); setF(IV + 4, k);
        setD(IV + 6, vall); setD(IV + 10, vstall); set32(IV + 14, ivEvents); setD(IV + 16, vsterrall);
        set32(TOTAL_TIME, (long) totalTime); set32(TOTAL_VSTERR_TIME, (long) vstErrTime);
        set32(TOTAL_GPRS_TIMER, (long) gprsTimer);
        setF(FLOW_RAB, q / 3600); setF(FLOW_ST, toSt(q, p, temp, k) / 3600);   // м³/с: программа умножает на 3600000
        setD(COUNTERS, vall); setD(COUNTERS + 4, vstall); setD(COUNTERS + 8, vsterrall);
        setF(TEMP_UNCALIB, raw); setF(UNCALIB_TEMP, raw);
        setF(TEMP_UNLIMITED, calA * raw + calB); setF(CALIB_TEMP, temp);
        setF(TEMP_INTERNAL, 21.5 + 1.5 * Math.sin(2 * Math.PI * ((t % 86400) / 3600 - 14) / 24) + getF(TEMP_INT_OFFSET));

        // итоги периодов: текущие - из накопленного, прошлые - последние записи архивов
        if (archDirty || archContractHour != u16(CONTRACT_HOUR) || !gasDay(now).equals(archGasDay))
            rebuildArchives(now);
        Rec ch = currentHourRec();
        putPeriod(CH, ch);
        putPeriod(LH, hours.isEmpty() ? null : hours.lastEntry().getValue());
        LocalDate gd = gasDay(now);
        LocalDateTime gdStart = gd.atTime(u16(CONTRACT_HOUR) % 24, 0);
        int from = keyOf(gdStart), to = Math.min(keyOf(curHour), keyOf(gdStart.plusDays(1)));
        List<Rec> parts = from > to ? new ArrayList<>() : new ArrayList<>(hours.subMap(from, true, to, false).values());
        parts.add(ch);
        Rec cd = aggregate(0, parts);
        putPeriod(CD, cd);
        putPeriod(LD, last(dayAll));
        parts = new ArrayList<>();
        for (Rec r : dayAll) if (r.key / 1000000 == gd.getYear() && r.key / 10000 % 100 == gd.getMonthValue()) parts.add(r);
        parts.add(cd);
        putPeriod(CM, aggregate(0, parts));
        putPeriod(LM, last(monthAll));
    }

    // ---------------- запросы ----------------
    static byte[] handle(byte[] f, int n) {
        int func = f[1] & 0xFF;
        byte[] d = Arrays.copyOfRange(f, 2, n - 2);
        refresh();
        lastRequestMs = System.currentTimeMillis();
        set16(SYNC_NUM, u16(SYNC_NUM) + 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            dispatch(func, d, out);
        } catch (RuntimeException e) {             // неполный или странный запрос: ответ [0]
            log("запрос func " + func + " (" + d.length + " байт) не разобран: " + e);
            // A malformed request gets a single zero byte under its own function code. In standard
            // Modbus a device answers with the function code plus 0x80 and an exception code.
            out.reset();
            out.write(0);
        }
        refresh();
        byte[] body = out.toByteArray(), ans = new byte[body.length + 4];
        ans[0] = (byte) ADDR;
        ans[1] = (byte) func;
        System.arraycopy(body, 0, ans, 2, body.length);
        int crc = crc16(ans, 0, body.length + 2);
        ans[body.length + 2] = (byte) crc;
        ans[body.length + 3] = (byte) (crc >> 8);
        return ans;
    }

    static void dispatch(int func, byte[] d, ByteArrayOutputStream out) {
        switch (func) {
            case 3: case 4: {
                int start = be16(d, 0), cnt = be16(d, 2);
                // There is no check against the 125-register limit, which standard Modbus enforces
                // with exception 03, and the byte count is written as a single byte.
                out.write(cnt * 2);
                for (int i = 0; i < cnt; i++) {
                    int v = regs[(start + i) & 0xFFFF];
                    out.write(v >> 8);
                    out.write(v);
                }
                if (verbose || func == 3) log("func " + func + " " + start + " x" + cnt);
                break;
            }
            case 5:                                 // катушка: действие по FF00
                out.write(d, 0, 4);
                // Only FF00 triggers an action, and every value is echoed back. Standard Modbus
                // treats 0000 as switching the coil off and answers any other value with exception
                // 03.
                if (be16(d, 2) == 0xFF00) coil(be16(d, 0));
                break;
            case 16: {
                int start = be16(d, 0), cnt = be16(d, 2);
                int[] vals = new int[cnt];
                for (int i = 0; i < cnt; i++) vals[i] = be16(d, 5 + 2 * i);
                out.write(d, 0, 4);
                writeRegs(start, vals);
                break;
            }
            case 0x41:                              // приветствие
                out.writeBytes("GSP-01".getBytes(StandardCharsets.US_ASCII));
                break;
            case 101:                               // выход: уровень 0
                setLevel(0);
                event(0x40000);
                out.write(0x80);
                log("выход, уровень доступа 0");
                break;
            case 0x68:                              // архив "читать все", записи по 80 байт
                pageAnswer(out, archive(d[0]), 0, Integer.MAX_VALUE, le16(d, 1), le16(d, 3), 80);
                break;
            case 111:                               // страница архива по ключам
                pageAnswer(out, archive(d[0]), le32(d, 1), le32(d, 5), le16(d, 9), le16(d, 11), 72);
                break;
            case 112: readString(out, d[0] & 0xFF); break;
            case 113:
                writeString(d[0] & 0xFF, Arrays.copyOfRange(d, 1, d.length));
                out.write(0);
                break;
            case 0x72: out.write(firmwareChunk(d)); break;
            case 115: out.write(certChunk(d)); break;
            default:
                // Standard Modbus answers an unknown function with exception 01, with 0x80 added
                // to the function code. This stub answers with a plain zero byte instead.
                log("неизвестная функция " + func + ", ответ [0]");
                out.write(0);
        }
    }

    // ответ [0][cnt LE][cnt записей]: записи с ключами stk..enk, пропустить shift, не больше 24
    static void pageAnswer(ByteArrayOutputStream out, List<Rec> a, int stk, int enk, int shift, int cnt, int size) {
        if (a == null) { out.write(7); return; }
        List<Rec> sel = new ArrayList<>();
        int skipped = 0;
        for (Rec r : a) {
            if (r.key < stk || r.key > enk || skipped++ < shift) continue;
            if (sel.size() >= Math.min(cnt, 24)) break;
            sel.add(r);
        }
        out.write(0);
        out.write(sel.size());
        out.write(sel.size() >> 8);
        for (Rec r : sel) out.writeBytes(recordBytes(r, size));
        if (verbose) log("архив: " + sel.size() + " записей со сдвигом " + shift);
    }

    // ответ [id][len][байты]; для 13 и 62 длина - 2 байта (программа пропускает 3 байта)
    static void readString(ByteArrayOutputStream out, int id) {
        byte[] s;
        if (id == 13) s = metaBlock();
        else if (id == 62) {                        // трассировка модема: отдается и стирается
            byte[] all = trace.toString().getBytes(StandardCharsets.UTF_8);
            int n = Math.min(all.length, 1000);
            while (n < all.length && n > 0 && (all[n] & 0xC0) == 0x80) n--;   // не рвать символ UTF-8
            s = Arrays.copyOf(all, n);
            trace.delete(0, new String(s, StandardCharsets.UTF_8).length());
        } else {
            byte[] v = id < strings.length && strings[id] != null ? strings[id] : new byte[0];
            s = Arrays.copyOf(v, Math.min(v.length, 255));
        }
        out.write(id);
        out.write(s.length);
        if (id == 13 || id == 62) out.write(s.length >> 8);
        out.writeBytes(s);
    }

    static void writeString(int id, byte[] s) {
        if (level() == 0 || id >= strings.length || Arrays.asList(13, 18, 21, 22, 25, 27, 62).contains(id)) {
            log("строка " + id + " не записана (только чтение или уровень 0)");
            return;
        }
        strings[id] = Arrays.copyOf(s, Math.min(s.length, 255));
        if (id == 7) strings[8] = strings[7];
        log("строка " + id + " = \"" + str(id) + "\"");
    }

    // блок метаинформации архива (строка 13), раскладка как в GprsArchCreator.ToByteBuffer, версия 4
    static byte[] metaBlock() {
        ByteBuffer b = ByteBuffer.allocate(414).order(ByteOrder.LITTLE_ENDIAN);
        b.put("MTS".getBytes(StandardCharsets.US_ASCII)).putInt(4).put(fixed("GSP01".getBytes(StandardCharsets.US_ASCII), 10));
        b.putInt(get32(SN_COUNTER)).putInt(get32(SN_COMPLEX));
        b.put(fixed(strings[12], 129)).put(fixed(strings[17], 129)).put((byte) 0).put((byte) 0);
        LocalDate today = devNow().toLocalDate();
        b.put((byte) today.getDayOfMonth()).put((byte) today.getMonthValue()).putShort((short) today.getYear());
        b.put((byte) u16(CONTRACT_HOUR)).put((byte) 7).put((byte) u16(GPRS_SCHED)).put((byte) 2);  // все типы, по проводу
        b.putInt(firstKey(hourList)).putInt(lastKey(hourList));
        long sn = get32(SN_COMPLEX) & 0xFFFFFFFFL;
        for (int i = 0; i < 16; i++) {              // ключ шифрования - от заводского номера
            int v = (int) (hash01(sn * 16 + i, 0xAE5) * 256);
            b.put((byte) (v == 'M' ? v + 1 : v));   // в ключе не должно получиться "MTE"
        }
        b.put((byte) 0).put(fixed(strings[18], 32)).putShort((short) u16(CTR_TYPE)).putInt(get32(FULL_VERSION));
        b.putShort((short) 72).put((byte) 0);       // размер записи, без принудительной отправки
        b.putInt(firstKey(dayList)).putInt(lastKey(dayList)).putInt(firstKey(monthList)).putInt(lastKey(monthList));
        b.putInt(0).put(fixed(strings[22], 32));
        b.put("MTE".getBytes(StandardCharsets.US_ASCII));   // 411 байт кратны 3 - выравнивание не нужно
        return b.array();
    }

    static byte[] fixed(byte[] s, int len) {
        byte[] r = new byte[len];
        if (s != null) System.arraycopy(s, 0, r, 0, Math.min(s.length, len - 1));
        return r;
    }

    // ---------------- запись регистров ----------------
    static boolean writable(int a) {
        return (a >= 8000 && a <= 8007) || (a >= 9700 && a <= 9707) || (a >= 40000 && a <= 40118) || (a >= 40400 && a <= 40415);
    }

    static boolean in(int a, int start, int end) { return a >= start && a < end; }

    static void writeRegs(int start, int[] vals) {
        boolean denied = start >= 9700 && level() == 0;
        log("запись " + start + " x" + vals.length + (denied ? " отклонена: уровень доступа 0" : ""));
        if (denied) return;
        for (int i = 0; i < vals.length; i++) {
            int a = start + i;
            // Addresses outside writable are skipped silently, and the reply still echoes the full
            // range. Standard Modbus reports such an address with exception 02.
            if (!writable(a)) continue;
            regs[a] = (short) vals[i];
            if (mirror[a] != 0) regs[mirror[a]] = (short) vals[i];
        }
        int end = start + vals.length;
        if (in(AUTH_APPLY, start, end) && u16(AUTH_APPLY) == 1) login();
        if (in(AUTH_APPLY_CH, start, end) && u16(AUTH_APPLY_CH) == 1) changePassword();
        if (in(DT_APPLY, start, end) && u16(DT_APPLY) == 1) applyDateTime();
        if (in(FW_SIZE, start, end) || in(FW_SIZE + 1, start, end)) {
            long size = get32(FW_SIZE) & 0xFFFFFFFFL;
            fwBuf = size > 0 && size <= 4 << 20 ? new byte[(int) size] : null;
            fwGot = new BitSet();
            fwChecked = false;
            set16(FW_UPDATE_ERROR, 0);
            log("прошивка: ожидается " + size + " байт");
        }
        if (in(FW_STATE, start, end) && u16(FW_STATE) == 1) checkFirmware();
        for (int t = 0; t < 3; t++)
            if (in(CERT_SIZE + t, start, end)) {
                certBuf[t] = new byte[u16(CERT_SIZE + t)];
                certGot[t] = new BitSet();
                log("сертификат " + t + ": ожидается " + certBuf[t].length + " байт");
            }
    }

    // вход: 8000 = 1 << уровень, 8001-8002 = пароль, 8006 = 1; принят - 8001-8002 = FFFF FFFF
    static void login() {
        int type = u16(AUTH_TYPE), lvl = Integer.numberOfTrailingZeros(type);
        long pass = get32(AUTH_PASSW) & 0xFFFFFFFFL;
        boolean ok = Integer.bitCount(type) == 1 && lvl <= 3 && (lvl == 0 || pass == passwords[lvl]);
        if (ok) {
            setLevel(lvl);
            event(0x40000L << lvl);
        }
        set32(AUTH_PASSW, ok ? -1 : 0);
        set16(AUTH_APPLY, 0);
        log("вход на уровень " + lvl + (ok ? ": принят" : ": неверный пароль"));
    }

    // смена пароля уровня не выше текущего: 8003 = тип, 8004-8005 = пароль, 8007 = 1
    static void changePassword() {
        int type = u16(AUTH_CH_TYPE), lvl = Integer.numberOfTrailingZeros(type);
        long pass = get32(AUTH_CH_PASSW) & 0xFFFFFFFFL;
        boolean ok = Integer.bitCount(type) == 1 && lvl >= 1 && lvl <= 3 && level() >= lvl && pass <= 999999999;
        if (ok) {
            passwords[lvl] = (int) pass;
            event(64);
        }
        set32(AUTH_CH_PASSW, ok ? -1 : 0);
        set16(AUTH_APPLY_CH, 0);
        log("смена пароля уровня " + lvl + (ok ? ": выполнена" : ": нет доступа"));
    }

    static void applyDateTime() {
        try {
            LocalDateTime t = LocalDateTime.of(u16(DT_CHANGE + 1), u16(DT_CHANGE + 2), u16(DT_CHANGE + 3),
                    u16(DT_CHANGE + 4), u16(DT_CHANGE + 5), u16(DT_CHANGE + 6));
            setDeviceTime(t);
            event(128);
            set16(DT_ERROR, 0);
            log("дата и время установлены: " + t);
        } catch (Exception e) {
            set16(DT_ERROR, 1);
            log("дата и время заданы неверно");
        }
        set16(DT_APPLY, 0);
    }

    // ---------------- катушки ----------------
    static void coil(int c) {
        log("катушка " + c + (level() == 0 ? " отклонена: уровень доступа 0" : ""));
        if (level() == 0) return;
        switch (c) {
            case 1000: case 1001:                   // ключ лицензии не принимается никогда
                set16(c == 1000 ? LIC_REG : LIC_REG_MOG, 1);
                traceLine("Лицензия" + (c == 1001 ? " GasCloud" : "") + ": ключ не подходит к регистрационному коду");
                break;
            case 4006: case 4026: event(4); break;  // настройки, потребитель
            case 4007: updateRegCodes(); event(4096); break;
            case 4000: case 4002: case 4011: case 4044: event(4096); break;   // калибровка RTC, системные
            case 4008: vall = getF(SET_VALL); event(16); break;               // новое показание механизма
            case 4009: case 4010:                   // очистка памяти: архивы
                hours.clear();
                accV = accVst = accVsterr = accT = accP = accK = accDt = 0;
                accEvents = 0;
                archDirty = true;
                break;
            case 4014: {
                int sec = regs[TIME_CORRECTION];
                if (Math.abs(sec) <= 3599) {
                    setDeviceTime(devNow().plusSeconds(sec));
                    event(32768);
                }
                break;
            }
            case 4016: case 4027: case 4028: case 4029: case 4034: startSend(c); break;
            case 4017: case 4018: calibrateTemp(c == 4017 ? 0 : 1); break;
            case 4020: clearErrors(0x200); break;   // магнит
            case 4021: clearErrors(0x4000); break;  // корпус
            case 4022: clearErrors(0x2); break;     // расход
            case 4023: clearErrors(0x8); break;     // граница температуры
            case 4024: clearErrors(0x10000); break; // датчик температуры
            case 4025: clearErrors(0x2000); break;  // калибровка
            case 4030: set16(MENU_MODE, 3); povVolume = 0; break;
            case 4031: set16(MENU_MODE, 0); break;
            case 4032: {                            // поверка: V = Vраб.старт + насчитанный в режиме поверки
                double v = getF(POV_SET + 6) + povVolume, k = getF(POV_SET + 4);
                setF(V_POV, v);
                setF(VST_POV, toSt(v, getF(POV_SET), getF(POV_SET + 2), k > 0 ? k : 1));
                break;
            }
            case 4033:                              // программный перезапуск
                cancelTask();
                setLevel(0);
                set16(MENU_MODE, 0);
                event(1);
                traceLine("Перезапуск ГСП-01");
                break;
            case 4037:                              // батарея заменена
                tNewBat = tDispNew = tUsbNew = tGprsNew = 0;
                sendOkNew = sendErrNew = 0;
                break;
            case 4038: startGasCloud(); break;
            case 4039: startBalance(); break;
            case 4040: case 4041: case 4042: applyCert(c - 4040); break;
            case 4043: startMqtt(); break;
            case 4045: cancelTask(); break;
            default: break;
        }
    }

    static void clearErrors(int bits) { set32(STORE_ERRORS, get32(STORE_ERRORS) & ~bits); }

    // 4017 запоминает показание датчика как -30 °C, 4018 - как +60 °C и пересчитывает коэффициенты
    static void calibrateTemp(int point) {
        double raw = rawTemp(epoch(devNow()));
        setF(point == 0 ? CALIBTEMP_0 : CALIBTEMP_1, raw);
        traceLine("Калибровка температуры: точка " + (point == 0 ? "-30" : "+60") + ", Tнекалиб = "
                + String.format(Locale.ROOT, "%.2f", raw));
        if (point == 0) return;
        double c0 = getF(CALIBTEMP_0), c1 = getF(CALIBTEMP_1);
        if (c1 - c0 > 10) {
            calA = 90 / (c1 - c0);
            calB = -30 - calA * c0;
            setF(TEMP_INT_SAVED, getF(TEMP_INTERNAL));
        } else {
            event(0x2000);
            set32(STORE_ERRORS, get32(STORE_ERRORS) | 0x2000);
            traceLine("Калибровка температуры: ошибка калибровочных коэффициентов");
        }
    }

    // ---------------- прошивка и сертификаты ----------------
    static int firmwareChunk(byte[] d) {
        if (level() < 1 || fwBuf == null || d.length < 4) return 1;
        long off = le32(d, 0) & 0xFFFFFFFFL;
        int len = d.length - 4;
        if (off + len > fwBuf.length) return 2;
        System.arraycopy(d, 4, fwBuf, (int) off, len);
        fwGot.set((int) off, (int) off + len);
        if (verbose) log("прошивка: " + off + " + " + len);
        return 0;
    }

    // 40069 = 1: проверить принятое; 10500 = 100 - успешно, 1 - принято не все, 2 - нет BTHDRS/BTHDRE,
    // 3 - версия заголовка не для этого процессора, 4 - неверная версия или дата ПО
    static void checkFirmware() {
        set16(FW_STATE, 0);
        if (fwChecked) return;                      // повторная команда не меняет результат
        fwChecked = true;
        int code;
        if (fwBuf == null || fwGot.nextClearBit(0) < fwBuf.length) code = 1;
        else {
            String s = new String(fwBuf, StandardCharsets.US_ASCII);
            ByteBuffer b = ByteBuffer.wrap(fwBuf).order(ByteOrder.LITTLE_ENDIAN);
            if (!s.startsWith("BTHDRS") || s.indexOf("BTHDRE") < 0 || fwBuf.length < 18) code = 2;
            else if (b.getInt(6) != (u16(GSBPROCID) == 0 ? 1 : 0x28)) code = 3;
            else if (b.getInt(10) == 0 || !validDate(b.getInt(14))) code = 4;
            else {
                code = 100;
                set32(FULL_VERSION, b.getInt(10));
                set32(VERSION_DATE, b.getInt(14));
                event(0x800000 | 0x1000000 | 1);    // прибор перезапустился с новой прошивкой
            }
        }
        set16(FW_UPDATE_ERROR, code);
        log("прошивка: результат " + code + (code == 100 ? ", версия " + verStr(get32(FULL_VERSION)) : ""));
    }

    static boolean validDate(int ymd) {
        try { return LocalDate.of(ymd / 10000, ymd / 100 % 100, ymd % 100).getYear() >= 2000; }
        catch (Exception e) { return false; }
    }

    static int certChunk(byte[] d) {
        int t = d.length > 0 ? d[0] : -1;
        if (level() < 1 || t < 0 || t > 2 || certBuf[t] == null || d.length < 3) return 1;
        int pos = le16(d, 1), len = d.length - 3;
        if (pos + len > certBuf[t].length) return 2;
        System.arraycopy(d, 3, certBuf[t], pos, len);
        certGot[t].set(pos, pos + len);
        return 0;
    }

    static void applyCert(int t) {
        String[] names = {"server.crt", "client.crt", "client.key"};
        boolean ok = certBuf[t] != null && certBuf[t].length > 0 && certGot[t].nextClearBit(0) >= certBuf[t].length;
        traceLine("Сертификат " + names[t] + (ok ? " установлен (" + certBuf[t].length + " байт)" : ": ошибка - загружен не полностью"));
    }

    // ---------------- модем: последовательности состояний ----------------
    record Step(long at, Runnable act) { }         // действие через at мс от начала задачи

    static final class Seq {
        final List<Step> steps = new ArrayList<>();
        long t;
        Seq then(long delay, Runnable r) { t += delay; steps.add(new Step(t, r)); return this; }
        // выставить mbr_gprs_state / mbr_httpState (-1 - не менять) и напечатать команду модема с ответами
        Seq st(long delay, int gprs, int http, String... at) {
            return then(delay, () -> {
                if (gprs >= 0) set16(GPRS_STATE, gprs);
                if (http >= 0) set16(HTTP_STATE, http);
                if (at.length > 0) at(at);
            });
        }
    }

    static List<Step> task;
    static String taskName;
    static long taskStart;
    static int taskIdx;

    static void runTask(long ms) {
        while (task != null && taskIdx < task.size() && ms - taskStart >= task.get(taskIdx).at()) {
            List<Step> cur = task;
            cur.get(taskIdx++).act().run();
            if (task == cur && taskIdx >= cur.size()) task = null;
        }
    }

    static void startTask(String name, Seq q) {
        if (task != null) { traceLine("Модем занят (" + taskName + "), команда \"" + name + "\" не выполнена"); return; }
        task = q.steps;
        taskName = name;
        taskStart = System.currentTimeMillis();
        taskIdx = 0;
        runTask(taskStart);
    }

    static void traceLine(String s) {
        LocalDateTime t = devNow();
        trace.append(String.format("%02d:%02d:%02d %s\r\n", t.getHour(), t.getMinute(), t.getSecond(), s));
        if (trace.length() > 8000) trace.delete(0, trace.length() - 8000);
    }

    static void at(String... lines) {
        for (int i = 0; i < lines.length; i++) traceLine((i == 0 ? ">> " : "<< ") + lines[i]);
        set16(LAST_CMD, u16(LAST_CMD) + 1);
    }

    // включение модема, SIM, сигнал, регистрация в сети; false - сети нет (шаги ожидания уже добавлены)
    static boolean modemUp(Seq q, String name, boolean http) {
        q.then(0, () -> {
            traceLine("Задача: " + name);
            set16(GPRS_WORKING, 1); set16(GPRS_ERRORS, 0); set16(HTTP_ERROR, 0);
        }).st(0, 1, http ? 1 : -1, "AT", "OK").st(1000, 2, -1, "AT+CPIN?", "+CPIN: READY", "OK")
          .then(1500, () -> set16(GPRS_SIGNAL, netOk ? 18 : 0))
          .st(0, 3, -1, "AT+CSQ", netOk ? "+CSQ: 18,99" : "+CSQ: 99,99", "OK")
          .st(1500, 4, http ? 2 : -1, "AT+CREG?", netOk ? "+CREG: 0,1" : "+CREG: 0,2", "OK");
        if (netOk) q.st(1500, 4, http ? 3 : -1, "AT+CGATT?", "+CGATT: 1", "OK");
        else for (int i = 0; i < 3; i++) q.st(3000, -1, -1, "AT+CREG?", "+CREG: 0,2", "OK");
        return netOk;
    }

    static void modemDown() {
        at("AT+QPOWD", "POWERED DOWN");
        set16(GPRS_WORKING, 0);
        set16(GPRS_STATE, 0);
    }

    // итог отправки; mbr_gprsLastSendStatus: 1 - успешно, 2 - ошибка, 3 - отменена
    static void finishOk(boolean email, int records) {
        sendCount++; sendOkNew++;
        event(0x4000000);
        LocalDateTime t = devNow();
        set32(LAST_GPRS_DATE, t.getYear() * 10000 + t.getMonthValue() * 100 + t.getDayOfMonth());
        set32(LAST_GPRS_TIME, t.getHour() * 10000 + t.getMinute() * 100 + t.getSecond());
        set32(email ? LAST_EMAIL_TS : LAST_SRV_TS, unixNow());
        set16(GPRS_LAST_STATUS, 1); set16(LAST_SRV_STATUS, 1); set16(LAST_SRV_ERROR, 0);
        set16(GPRS_RETRY_CNT, 0); set16(HTTP_TASK, 0); set16(HTTP_TASKS, 0);
        traceLine("Отправка завершена успешно, записей: " + records);
        modemDown();
    }

    static void finishFail() {
        sendCount++; sendErrNew++;
        event(0x20000 | 0x2000000);
        set16(GPRS_ERRORS, 0x40 | 0x80);            // нет регистрации в сети, низкий сигнал
        set16(GPRS_LAST_STATUS, 2); set16(LAST_SRV_STATUS, 0); set16(LAST_SRV_ERROR, 0x40);
        set16(HTTP_STATE, 0); set16(HTTP_ERROR, 0x40); set16(HTTP_PROGRESS, 0);
        set16(HTTP_TASK, 0); set16(HTTP_TASKS, 0); set16(GPRS_RETRY_CNT, u16(GPRS_MAX_RETRY));
        traceLine("Ошибка: нет регистрации в сети");
        modemDown();
    }

    // число записей к отправке: часовые/суточные/месячные по битам типов, с ключа since
    static int recordsToSend(int types, int since) {
        int n = 0;
        for (int t = 0; t < 3; t++)
            if ((types & (1 << t)) != 0)
                for (Rec r : archive(t)) if (r.key >= since) n++;
        return n;
    }

    // отправки через сервер: 4016 - e-mail с даты 40056, 4034 - тестовый e-mail (все записи),
    // 4027 - на сервер (с последней отправки), 4028 - запрос задания, 4029 - на сервер все записи
    static void startSend(int coil) {
        boolean email = coil == 4016 || coil == 4034, getTask = coil == 4028;
        long lastSrv = get32(LAST_SRV_TS) & 0xFFFFFFFFL;
        int since = coil == 4016 ? get32(FORCE_DATE) : coil == 4027 && lastSrv > 0
                ? keyOf(LocalDateTime.ofEpochSecond(lastSrv, 0, ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS)) : 0;
        int n = getTask ? 0 : recordsToSend(Math.max(1, u16(email ? GPRS_DATA_TYPE : SERVER_DATA_TYPE)), since);
        String name = (email ? "отправка на e-mail" : getTask ? "запрос задания с сервера" : "отправка на сервер")
                + (since > 0 ? " с " + since : "");
        String host = str(19).isEmpty() ? "gsp.example" : str(19);
        int g = email ? -1 : 4, size = 414 + n * 72;
        Seq q = new Seq().then(0, () -> { set16(HTTP_TASK, 1); set16(HTTP_TASKS, 1); set16(HTTP_PROGRESS, 0); });
        if (!modemUp(q, name, true)) {
            startTask(name, q.then(1000, GspDevice::finishFail));
            return;
        }
        q.st(1000, g, 5, "AT+QHTTPCFG=\"contextid\",1", "OK").st(1000, g, 6, "AT+QIACT=1", "OK").st(1000, g, 7)
         .st(800, g, 8, "AT+QHTTPURL=" + (host.length() + 8), "CONNECT", "https://" + host, "OK");
        if (getTask) {
            q.st(1000, g, 11, "AT+QHTTPGET=60", "OK", "+QHTTPGET: 0,200,2")
             .st(1500, g, 13, "AT+QHTTPREAD=80", "CONNECT", "[]", "OK")
             .then(800, () -> traceLine("Заданий на сервере нет"));
        } else {
            q.then(0, () -> { set32(SENT_CNT, 0); set32(OST_CNT, n); })
             .st(1000, email ? 8 : g, 9, "AT+QFUPL=\"RAM:arch.gsp\"," + size, "CONNECT", "+QFUPL: " + size, "OK")
             .st(1500, email ? 9 : g, 10, "AT+QHTTPPOSTFILE=\"RAM:arch.gsp\"", "OK");
            for (int i = 1; i <= 4; i++) {
                final int part = i;
                q.st(800, g, 11).then(0, () -> {
                    set32(SENT_CNT, n * part / 4); set32(OST_CNT, n - n * part / 4);
                    set16(HTTP_PROGRESS, 10000 * part / 4); set16(HTTP_TIMELEFT, u16(HTTP_TIMEOUT) - 2 * part);
                });
            }
            q.st(1200, g, 12).st(1200, email ? 10 : g, 13).then(0, () -> traceLine("<< +QHTTPPOSTFILE: 0,200,16"));
        }
        q.then(1000, () -> {
            set16(HTTP_STATE, 14); set16(HTTP_PROGRESS, 10000);
            finishOk(email, n);
            if (email) set16(GPRS_STATE, 20);        // "отправка завершена", затем простой
        });
        if (email) q.then(4000, () -> set16(GPRS_STATE, 0));
        startTask(name, q);
    }

    // MQTT (ПО от 4.0.3.33): подключение, подписка, публикация записей за сутки
    static void startMqtt() {
        if ((get32(FULL_VERSION) & 0xFFFFFFFFL) < 0x04000321L || u16(IS_LTE) == 0) {
            traceLine("MQTT не поддерживается данной версией ПО " + verStr(get32(FULL_VERSION)));
            return;
        }
        int n = recordsToSend(7, keyOf(devNow().minusDays(1)));
        String topic = "gsp/" + get32(SN_COMPLEX), host = str(28).isEmpty() ? "mqtt.example" : str(28);
        Seq q = new Seq();
        if (!modemUp(q, "отправка MQTT", false)) {
            q.then(1000, () -> {
                set32(MQTT + 6, 3);                 // mbr_mqttError: нет сети
                set16(MQTT + 2, u16(MQTT + 2) + 1); // mbr_mqttRetry
                finishFail();
            });
        } else {
            q.st(1000, 21, -1, "AT+QMTOPEN=0,\"" + host + "\",8883", "OK", "+QMTOPEN: 0,0")
             .st(1500, -1, -1, "AT+QMTCONN=0,\"" + str(29) + "\"", "OK", "+QMTCONN: 0,0,0")
             .st(1500, -1, -1, "AT+QMTSUB=0,1,\"" + topic + "/cmd\",1", "OK", "+QMTSUB: 0,1,0,1")
             .then(0, () -> { set16(MQTT, 1); set16(MQTT + 13, 3); })                  // подписка, статус сервера
             .st(2000, -1, -1, "AT+QMTPUBEX=0,1,1,0,\"" + topic + "/arch\"," + n * 72, "OK", "+QMTPUB: 0,1,0")
             .then(0, () -> { set16(MQTT + 5, n); set16(MQTT + 8, u16(MQTT + 8) + 1); })   // записей, пакетов
             .st(1500, -1, -1, "AT+QMTDISC=0", "OK", "+QMTDISC: 0,0")
             .then(0, () -> {
                 set16(MQTT + 1, 1); set16(MQTT + 13, 7); set32(MQTT + 6, 0); set16(MQTT + 2, 0);
                 set32(MQTT + 3, unixNow());         // mbr_mqttLastScheduledTs
             })
             .then(1000, () -> finishOk(false, n));
        }
        startTask("отправка MQTT", q);
    }

    // GasCloud: лицензия GasCloud не зарегистрирована - отправка всегда завершается ошибкой
    static void startGasCloud() {
        startTask("GasCloud", new Seq()
                .then(0, () -> { set16(MOG_STATE, 4); mogLog(11, 1); traceLine("GasCloud: старт задачи отправки"); })
                .then(1500, () -> {
                    boolean on = u16(GASCLOUD_EN) != 0;
                    set16(MOG_STATE, 5);
                    mogLog(on ? 20 : 12, 3);
                    traceLine(on ? "GasCloud: лицензия не зарегистрирована" : "GasCloud: отправка не включена в настройках");
                })
                .then(1500, () -> { set16(MOG_STATE, 2); set16(MOG_RETRY, u16(MOG_RETRY) + 1); set32(MOG_NEXTTS, unixNow() + 3600); }));
    }

    // строка 25: этап, код, состояние, позиция, всего
    static void mogLog(int stage, int state) {
        strings[25] = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) stage).put((byte) stage).put((byte) state).putInt(-1).putInt(-1).array();
    }

    // баланс SIM-карты по USSD-запросу из строки 26, ответ - в строку 27
    static void startBalance() {
        String ussd = str(26);
        if (ussd.isEmpty()) { putString(27, "USSD-запрос не задан"); return; }
        Seq q = new Seq().then(0, () -> set16(BALANCE_TASK, 1));
        String text = netOk ? "Баланс " + String.format(Locale.ROOT, "%.2f", 50 + hash01(ussd.hashCode(), 7) * 450)
                .replace('.', ',') + " р." : "нет регистрации в сети";
        if (modemUp(q, "запрос баланса " + ussd, false))
            q.st(2000, -1, -1, "AT+CUSD=1,\"" + ussd + "\",15", "OK", "+CUSD: 0,\"" + text + "\",72");
        startTask("запрос баланса", q.then(1000, () -> { putString(27, text); set16(BALANCE_TASK, 0); modemDown(); }));
    }

    static void cancelTask() {
        if (task == null) return;
        traceLine("Задача \"" + taskName + "\" отменена");
        task = null;
        set16(GPRS_WORKING, 0); set16(GPRS_STATE, 0); set16(HTTP_STATE, 0); set16(HTTP_PROGRESS, 0);
        set16(HTTP_TASK, 0); set16(HTTP_TASKS, 0); set16(BALANCE_TASK, 0);
        set16(GPRS_LAST_STATUS, 3); set16(LAST_SRV_STATUS, 0);
        if (u16(MOG_STATE) == 4 || u16(MOG_STATE) == 5) set16(MOG_STATE, 2);
    }

    // ---------------- Modbus RTU: кадры ----------------
    static int crc16(byte[] b, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= b[i] & 0xFF;
            for (int j = 0; j < 8; j++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    static boolean crcOk(byte[] b, int len) {
        return len >= 4 && crc16(b, 0, len - 2) == ((b[len - 2] & 0xFF) | (b[len - 1] & 0xFF) << 8);
    }

    static int be16(byte[] d, int i) { return i + 1 < d.length ? (d[i] & 0xFF) << 8 | (d[i + 1] & 0xFF) : 0; }
    static int le16(byte[] d, int i) { return i + 1 < d.length ? (d[i] & 0xFF) | (d[i + 1] & 0xFF) << 8 : 0; }
    static int le32(byte[] d, int i) { return i + 3 < d.length ? le16(d, i) | le16(d, i + 2) << 16 : 0; }

    // длина кадра в начале буфера: >0 - кадр готов, 0 - ждать данных, -1 - выбросить байт
    static int frameLength(byte[] b, int n, boolean idle) {
        if (n < 1) return 0;
        if ((b[0] & 0xFF) != ADDR) return -1;
        if (n < 4) return idle ? -1 : 0;
        int func = b[1] & 0xFF, len;
        switch (func) {
            case 3: case 4: case 5: len = 8; break;
            case 16: if (n < 7) return idle ? -1 : 0; len = 9 + (b[6] & 0xFF); break;
            case 0x41: case 101: len = 4; break;
            case 0x68: len = 9; break;
            case 111: len = 17; break;
            case 112: len = 5; break;
            default: len = -1;
        }
        if (len > 0) {
            if (n < len) return idle ? -1 : 0;
            return crcOk(b, len) ? len : -1;
        }
        // без длины (113, 0x72, 115): CRC всего принятого (для частей прошивки и сертификата - не раньше
        // ожидаемой длины), после паузы - самый короткий кадр с верным CRC
        int expected = 0;
        if (func == 0x72 && fwBuf != null && n >= 6) {
            long off = le32(b, 2) & 0xFFFFFFFFL;
            if (off < fwBuf.length) expected = 8 + (int) Math.min(1024, fwBuf.length - off);
        } else if (func == 115 && n >= 5 && b[2] >= 0 && b[2] <= 2 && certBuf[b[2]] != null) {
            int pos = (b[3] & 0xFF) | (b[4] & 0xFF) << 8;
            if (pos < certBuf[b[2]].length) expected = 7 + Math.min(1024, certBuf[b[2]].length - pos);
        }
        if (n >= expected && crcOk(b, n)) return n;
        if (!idle) return 0;
        for (int l = 4; l <= n; l++) if (crcOk(b, l)) return l;
        return -1;
    }

    // ---------------- ввод-вывод ----------------
    static final LinkedBlockingQueue<byte[]> input = new LinkedBlockingQueue<>();
    static volatile OutputStream output;

    // читает сторону прибора; при EOF или ошибке открывает ее заново
    static void readerLoop() {
        while (true) {
            try (InputStream in = new FileInputStream(portPath); OutputStream out = new FileOutputStream(portPath)) {
                output = out;
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) input.add(Arrays.copyOf(buf, n));
                log("порт: конец данных, открываю заново");
            } catch (IOException e) {
                log("порт: " + e.getMessage() + ", открываю заново");
            }
            output = null;
            try { Thread.sleep(500); } catch (InterruptedException e) { return; }
        }
    }

    static void serve() throws InterruptedException {
        byte[] buf = new byte[16384];
        int n = 0;
        long lastByte = System.currentTimeMillis();
        while (true) {
            byte[] chunk = input.poll(20, TimeUnit.MILLISECONDS);
            if (chunk != null) {
                if (n + chunk.length > buf.length) n = 0;   // мусор - начать заново
                System.arraycopy(chunk, 0, buf, n, chunk.length);
                n += chunk.length;
                lastByte = System.currentTimeMillis();
                if (!input.isEmpty()) continue;
            }
            // A frame counts as complete after 60 ms without new bytes. Modbus RTU uses a silence
            // of 3.5 character times, about 4 ms at 9600 baud.
            boolean idle = System.currentTimeMillis() - lastByte > 60;
            while (n > 0) {
                int len = frameLength(buf, n, idle);
                if (len == 0) break;
                if (len < 0) {
                    System.arraycopy(buf, 1, buf, 0, --n);
                    continue;
                }
                byte[] ans;
                synchronized (GspDevice.class) {
                    ans = handle(buf, len);
                }
                System.arraycopy(buf, len, buf, 0, n - len);
                n -= len;
                Thread.sleep(answerDelayMs);        // ответ не раньше, чем программа начнет его ждать
                OutputStream out = output;
                try {
                    if (out != null) { out.write(ans); out.flush(); }
                } catch (IOException e) {
                    log("запись в порт: " + e.getMessage());
                }
            }
            if (chunk == null && System.currentTimeMillis() - lastRefreshMs > 200) {
                synchronized (GspDevice.class) {
                    refresh();                      // часы и отправки идут и без запросов
                }
            }
        }
    }

    static void log(String s) {
        LocalDateTime t = LocalDateTime.now();
        System.out.printf("%02d:%02d:%02d.%03d %s%n", t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 1000000, s);
    }

    static String verStr(int v) { return (v >>> 24) + "." + (v >> 16 & 0xFF) + "." + (v >> 8 & 0xFF) + "." + (v & 0xFF); }

    public static void main(String[] args) throws Exception {
        int startLevel = 0;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--fw": fwVersion = (int) Long.decode(args[++i]).longValue(); break;
                case "--fw-date": fwDate = Integer.parseInt(args[++i]); break;
                case "--net": netOk = args[++i].equals("ok"); break;
                case "--level": startLevel = Math.max(0, Math.min(3, Integer.parseInt(args[++i]))); break;
                case "--delay": answerDelayMs = Integer.parseInt(args[++i]); break;
                case "-v": verbose = true; break;
                default:
                    if (args[i].startsWith("-") || portPath != null) {
                        System.err.println("Использование: java GspDevice.java <pty> [--fw 0x04000320] [--fw-date ггггммдд]"
                                + " [--net none|ok] [--level 0..3] [--delay мс] [-v]");
                        System.exit(2);
                    }
                    portPath = args[i];
            }
        }
        if (portPath == null) { System.err.println("Не задан псевдотерминал стороны прибора"); System.exit(2); }
        initState(startLevel);
        Thread reader = new Thread(GspDevice::readerLoop, "reader");
        reader.setDaemon(true);
        reader.start();
        log("Заглушка ГСП-01 на " + portPath + ": ПО " + verStr(fwVersion) + " от " + fwDate
                + ", связь модема: " + (netOk ? "есть" : "нет") + ", уровень доступа " + startLevel
                + ", архив: " + hourList.size() + " ч / " + dayList.size() + " сут / " + monthList.size() + " мес");
        serve();
    }
}
