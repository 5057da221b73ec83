/*
 * Keeps synchronized static counters for successful and failed requests with their summed times.
 * show reports each count with an integer mean, so 3 successes totalling 100 give "Success:
 * 3(33)", and a zero count shows a mean of 0.
 */
package ag.common.data;

public class HTTPStat {
    static long count = 0;
    static long error = 0;
    static long errorTime = 0;
    static long totalTime = 0;

    public synchronized static void add(long value){
        count ++;
        totalTime += value;
    }

    public synchronized static void addError(long value){
        error ++;
        errorTime += value;
    }

    public synchronized static String show(){
        return String.format("Success: %d(%d) Error: %d (%d)", count, count > 0 ? totalTime / count : 0, error, error > 0 ? errorTime / error: 0);
    }

}
