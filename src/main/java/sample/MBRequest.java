/*
 * Wraps a packet queued for sending with its priority, callback, answered flag and caller data.
 * compareTo puts higher priority first and, at equal priority, the lower order first, so a sorted
 * queue serves urgent requests before older ones.
 */
package sample;

public class MBRequest implements Comparable<MBRequest> {
    Integer priority;
    MBPacket packet;
    MBCallback callback;
    Boolean answered;
    Object user_data;
    long order;     // номер постановки в очередь: при равном приоритете запросы уходят в порядке постановки

    @Override
    public int compareTo(MBRequest o) {
        // A lower priority sorts after, e.g. with priorities 5 and 2 the 5 request comes first.
        if (this.priority < o.priority) return 1;
        else
            return this.priority == o.priority?Long.compare(this.order, o.order):-1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        MBRequest n = (MBRequest) obj;
        // Equality ignores order, callback and user data, so two queued copies of the same packet
        // at one priority are equal.
        return priority == n.priority &&
                answered == n.answered &&
                packet.equals(n.packet);
    }

    @Override
    public int hashCode() {
        int result = 31 * priority + (answered?37:41) + packet.hashCode() * 43;
        return result;
    }

    MBRequest()
    {
        priority = priority_t.LOW_PRIORITY;
        callback = null;
        answered = false;
        user_data = null;
        packet = new MBPacket();
    }

    MBRequest(MBPacket pack, int prior, MBCallback cb)
    {
        packet = pack;
        priority = prior;
        callback = cb;
        answered = false;
        user_data = null;
    }

    /**
     * Builds a request to address addr with the C_HELLO command and no payload.
     */
    public static MBRequest PingRequest(byte addr, int prior, MBCallback cb)
    {
        MBPacket pack = new MBPacket();
        pack.Addr = addr;
        pack.CommandNo = ModbusConsts.C_HELLO;
        pack.data.clear();
        return new MBRequest(pack, prior, cb);
    }

}
