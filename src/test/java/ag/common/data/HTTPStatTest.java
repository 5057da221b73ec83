package ag.common.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HTTPStatTest {
    @Test
    public void showAveragesSuccessesAndErrorsApart() {
        HTTPStat.add(4);
        HTTPStat.add(7);
        HTTPStat.addError(9);
        assertEquals("Success: 2(5) Error: 1 (9)", HTTPStat.show());
    }
}
