package ag.counters.metrics;

import java.util.HashMap;

/**
 * The counters the metrics events carry as their value: how often each page was opened (its
 * index), and how often each event happened on a page or in the whole session. A new instance
 * (Metrics.initState) starts all counts again.
 */
public class MetricsCounter {

    /** page -> times opened */
    private final HashMap<String, Long> pageOpened = new HashMap<>();
    /** page -> index it was last opened with */
    private final HashMap<String, Long> pageIndex = new HashMap<>();
    /** page -> (event -> count) */
    private final HashMap<String, HashMap<String, Long>> pageEvents = new HashMap<>();
    /** event -> count over all pages */
    private final HashMap<String, Long> globalEvents = new HashMap<>();

    /**
     * A page is opened. With index 0 it gets the next index of that page (1 on the first
     * opening); any other index is kept as given. Returns the page's index.
     */
    public synchronized long page(String page, long index) {
        long opened = count(pageOpened, page) + 1;
        pageOpened.put(page, opened);
        long value = index == 0 ? opened : index;
        pageIndex.put(page, value);
        return value;
    }

    /**
     * The index of a page the user returns to: the one it was last opened with, 0 if never.
     */
    public synchronized long pageBack(String page) {
        return count(pageIndex, page);
    }

    /**
     * Counts the event on the page and returns how often it happened there (1 the first time).
     */
    public synchronized long event(String page, String event) {
        HashMap<String, Long> events = pageEvents.get(page);
        if (events == null) {
            events = new HashMap<>();
            pageEvents.put(page, events);
        }
        long value = count(events, event) + 1;
        events.put(event, value);
        return value;
    }

    /**
     * How often the event happened on the page; null when it never did.
     */
    public synchronized Long eventExist(String page, String event) {
        HashMap<String, Long> events = pageEvents.get(page);
        return events == null ? null : events.get(event);
    }

    /**
     * Counts the event for the whole session, whatever the page.
     */
    public synchronized long globalEvent(String event) {
        long value = count(globalEvents, event) + 1;
        globalEvents.put(event, value);
        return value;
    }

    private static long count(HashMap<String, Long> map, String key) {
        Long value = map.get(key);
        return value == null ? 0 : value;
    }
}
